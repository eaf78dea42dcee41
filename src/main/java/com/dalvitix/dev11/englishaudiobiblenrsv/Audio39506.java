/*
 * Runs one audio playlist screen: it shows the tracks in a RecyclerView, starts and controls
 * playback through a bound AudioService, and keeps the seek bar, time labels, title and play/pause
 * buttons in step with the service's local broadcasts. The playlist is either built at once from
 * resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio39506_PlaylistManager, which hands the result back through a static current playlist and a
 * broadcast. onCreate builds the views and starts the playlist load, onStart binds the audio and
 * cache services and registers the receivers, and onStop saves, unbinds and unregisters in turn.
 * The fields playlist, audioService and statusText are shared by nearly every path, and a bound
 * service is reconciled with the local playlist whenever either side changes. Context menu actions
 * cover track info dialogs, sharing, cache downloads and setting a track as ringtone, notification
 * or alarm sound behind a runtime permission flow.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the control buttons through onClick, and track clicks and per-row context
 * menu requests from PlaylistAdapter through the two adapter listener interfaces.
 */
public class Audio39506 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {

    // === Activity save/restore state keys ===

    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * While a track info dialog is open this flag is saved, so that onCreate can ask for a fresh
     * playlist load and the dialog state survives recreation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds the uri of the last live stream whose metadata query gave no data, so a recreated
     * activity does not query that stream again.
     */
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Stores refreshPending under this key: a refresh animation that was asked for before the
     * refresh menu item existed.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // === Context menu groups, dialogs and request codes ===

    private static final int GROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids are also passed as permission request codes,
     * and onRequestPermissionsResult switches on the same values, so they must stay distinct from
     * other request codes.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_PLAY_LOCAL = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_DELETE_FROM_CACHE = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending set-as-sound action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // === ActivityHelper ===

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one helper; isAdEnabled asks it whether
     * ads apply.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    // === Activity simple model variables ===

    int selectedTrack = -1;
    /**
     * The action group and track index that wait for a permission answer; -1 in both means nothing
     * is pending, and every deny, cancel or result path resets them to -1.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    // === Activity general UI variables ===

    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; savePosition reads the first fully visible row from it and
     * refreshPlaylistView scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Read from PodcastPreferences in onStart on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Set only when applyThemeColors gets a list color other than white; it then paints the
     * controls background.
     */
    private int controlsColor;
    /**
     * Starting tint for active controls; applyColors replaces it from the theme or from the
     * controls color, and inactiveColor is derived from it.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;

    /**
     * These flags decide which context menu entries appear, and the matching handlers check the
     * same flag again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // === Activity control/display variables ===

    private SeekBar seekBar;
    /**
     * Views are looked up lazily and cached; onStop nulls titleView and seekBar so that the next
     * call finds the views again.
     */
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // === Activity BroadcastReceiver callbacks ===

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from AudioService broadcasts; every action is ignored unless the
         * service is playing this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist must not move this screen's seek bar, buttons or
            // title.
            if (!isPlayingPlaylist())
                return;
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                int playerType = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name, so
                // the service must always send one.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Stopped:
                        // seekBar can be null after onStop, so it is looked up again before being
                        // reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stopped player shows an empty title unless the title already says no
                        // track; that text is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused track makes the current-time view blink until another state
                        // calls stopTitleBlink.
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their per-track state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and the time text together; the value is
                // the same unit TimeFormatter.format takes.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track label; non-empty text during a stopped state is
                // blanked unless the title currently shows the no-track label, which mirrors the
                // Stopped case above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                // Error messages without text are dropped, so the previous title stays.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
    /**
     * Created and registered in onStart only when null, and unregistered and nulled in onStop, so
     * one instance is registered at a time.
     */
    private Audio39506.AudioServiceReceiver audioServiceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here
            }
        }
    }
    /**
     * Registered for the ringtone-set and error actions in onStart and removed in onStop like the
     * other receivers.
     */
    private Audio39506.SetRingtoneReceiver ringtoneReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister all three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;

    // === Activity service-related variables ===

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder; its reference may yield null, so each
            // later use of audioService is checked.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            // Reconnecting to a service that is paused on this playlist restarts the blinking time
            // display.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Ensure that title blink is on
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }
            // If the service has no playlist it gets this one; if it holds the same playlist, the
            // activity adopts the service's instance so index and state are shared; a different
            // playlist in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here the adapter must show the service's instance, otherwise row
                        // states would come from a stale copy.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track requested through the AutoPlayTrack extra starts once the service is
                // known, if refreshPlaylistView's rule allows: the service is stopped, or paused on
                // another playlist. It is then cleared so a later rebind does not start it again.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingScroll = false;
                } else if (pendingScroll) {
                    playTrack(0);
                    pendingScroll = false;
                }
            }
            // Icons are redrawn from the stored preferences, which take priority over the service
            // modes.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * bindRequested stops onStart from calling bindService a second time while a bind is still
     * waiting for onServiceConnected; onStop resets both flags.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Keeps the cache service for CacheSyncTask and for the download, delete and reset
            // context actions, which fall back to startService intents while it is null.
            Audio39506.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio39506.this.cacheServiceBound = true;
            // Initialize service
            Audio39506.this.audioCacheService.mergeAndDelete("audio_cache.dat");
            Audio39506.this.audioCacheService.setCurrentFile("Audio39506_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Audio39506.this.cacheServiceBound = false;
            // Losing the cache service also drops the metadata loader reference.
            Audio39506.this.infoLoader = null;
        }
    };
    private boolean cacheServiceBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    // === Playlist variables ===

    private Playlist playlist;

    /**
     * refreshPending means a refresh spinner is owed once the menu exists; needRefreshAction means
     * the refresh menu item is kept at all, which is true only for expandable playlists.
     */
    private boolean refreshPending;
    private boolean needRefreshAction;

    /**
     * True when the track arrays describe a playlist the manager must expand; it decides between
     * manager loading and direct building, and is saved with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Cancelled and nulled in onStop so a running sync does not outlive the bound services.
     */
    private CacheSyncTask playlistTask;

    /**
     * Track index from the AutoPlayTrack intent extra on a fresh launch; -1 means none, and it is
     * reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    // === Runnables and timer and timertask ===

    final class CacheSyncTask extends AsyncTask {
        /**
         * Syncs cache records with files on disk and with playback in the background; the caller
         * must set activity before execute, because doInBackground reads that activity's playlist
         * and services from a worker thread.
         */
        Audio39506 activity;

        /**
         * Runs on the main thread; rows are redrawn only when the scan changed something and the
         * task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean made at the end of doInBackground and is unboxed here.
            Boolean changes = (Boolean) result;
            if (!isCancelled() && changes && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Returns false unless both a playlist and a bound cache service exist; with an audio
         * service it also syncs playback states, without one only the file checks run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changes = false;
            if (playlist != null && activity.audioCacheService != null) {
                // When the second flag is true, queued downloadable items that are not live
                // streams are handed to downloadUrl again during the scan.
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean stopCaching = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With the service on another playlist, AudioItem.empty() stands as the
                    // now-playing item and isPlayingList is false, so the current-track branch
                    // below is skipped.
                    boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass so onStop can end a long scan
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlaying);
                            // Set cache item state as needed
                            if (activity.audioCacheService.containsItem(audioUri)) {
                                CacheItem audioCacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                // A pinned item is unpinned when caching is disabled or its file
                                // is gone; for example, with caching off a still existing file is
                                // unpinned as well.
                                if (audioCacheItem.cached) {
                                    // Pinned item: make sure its cache file still exists
                                    if (!(enabled && activity.cacheFileExists(audioCacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(audioUri, false);
                                        changes = true;
                                    }
                                } else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && activity.cacheFileExists(audioCacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(audioUri, true);
                                    } else {
                                        // File no longer exists, so nothing is downloaded
                                        activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                                // Check for other transitory states that need resetting
                                CacheItem.CacheState state = audioCacheItem.state;
                                // Only QUEUED entries are re-sent to the downloader, and only
                                // while the auto-download flag is on.
                                if (stopCaching && state == CacheItem.CacheState.QUEUED) {
                                    boolean isStream = item.isDownloadable() && !item.type.isLiveStream();
                                    if (isStream) {
                                        activity.audioCacheService.downloadUrl(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingList || !isNowPlaying)) {
                                    // No longer the current track
                                    activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                                    // An entry left in PLAYING or STREAMING is set to STOPPED once
                                    // it is no longer the service's current track of this
                                    // playlist.
                                    changes = true;
                                }
                            }
                            // Update state for the current track
                            if (isPlayingList && isNowPlaying) {
                                // The current track gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; a stopped current track keeps its earlier
                                // state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setState(audioUri, CacheItem.CacheState.PLAYING);
                                    changes = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the pin and downloaded checks run, since
                    // playback states cannot be known.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            // Set cache item state as needed
                            if (activity.audioCacheService.containsItem(audioUri)) {
                                CacheItem audioCacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                if (audioCacheItem.cached) {
                                    // Pinned item: make sure its cache file still exists
                                    if (!(enabled && activity.cacheFileExists(audioCacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(audioUri, false);
                                        changes = true;
                                    }
                                } else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && activity.cacheFileExists(audioCacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(audioUri, true);
                                    } else {
                                        // File no longer exists, so nothing is downloaded
                                        activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Wraps the flag for onPostExecute, which unboxes it.
            return new Boolean(changes);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The blinker's runnable flips the current-time view, not the title view, between visible and
     * invisible on each tick, using this flag as the phase.
     */
    private boolean titleBlinkOn = false;
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks before the time view has been found are skipped without flipping the phase.
            if (currentTimeView != null) {
                if (titleBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Created on the main thread with the activity; background callbacks post dialog work through
     * it.
     */
    private final Handler handler = new Handler();
    /**
     * Reschedules itself every 1000 ms while the service is playing and stops by itself once
     * playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means no position is known, and the time text then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    // === Activity global variables ===

    private String statusText;
    /**
     * Track whose info is being fetched; non-null means the progress dialog must start a fetch,
     * and it is saved so a recreated activity starts it again.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    private MetadataLoader infoLoader;
    /**
     * Volatile because metadata listeners may write it from a worker thread while the main thread
     * reads it in isNewSource.
     */
    volatile String lastBadHtml;
    /**
     * Set when the activity retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;

    // === Activity track info variables ===

    boolean showingTrackInfo;
    /**
     * Texts for the track info dialog; they are saved and restored with the instance state so an
     * open dialog can be refilled after rotation.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view, saved while the dialog shows and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * When true and no auto-play track is set, track 0 starts once the service is known to be
     * stopped, or paused on another playlist; onCreate sets it false.
     */
    private boolean pendingScroll;


    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39506_activity_title);
    }

    /**
     * Ads are enabled according to the shared helper's answer for the "none" key.
     */
    @Override
    protected final boolean isAdEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list, restores saved state, then either starts a playlist load
     * through the manager or builds the playlist directly.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39506_activity_title);
        // The controls bar lives in a ViewStub that is inflated here with the music controls
        // layout; if inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated view's own ids, so findViewById can still find the play,
            // pause and other buttons below.
            stub.setInflatedId(View.NO_ID); // allow inflate() to work
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The layout must contain this RecyclerView; later methods call getAdapter on it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Handle any data that was saved from a previous instance
        boolean showTrackInfo = false;
        // Restored state refills the track info fields, the title text and the refresh flags
        // before any load starts.
        if (state != null) {
            // Activity UI state restoration:
            showTrackInfo = state.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showTrackInfo;
            lastBadHtml = state.getString(KEY_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) state.getParcelable(KEY_GETTING_TRACK_INFO);
            // A fetch that was running when the old instance ended forces showTrackInfo true, so
            // the playlist is loaded with a zero max age.
            if (pendingItem != null)
                showTrackInfo = true;
            trackInfoTitle = state.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = state.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = state.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = state.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = state.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = state.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = state.getString(KEY_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = state.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = state.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = state.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        // Check for passed-in intent values
        Intent intent = getIntent();
        // Extras are read only on a fresh launch, so a recreated activity does not auto-play the
        // same track again.
        if (intent != null && state == null) {
            // Check for intent requesting immediate play
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        boolean scrollToCurrent = false;
        pendingScroll = scrollToCurrent;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no second request is made.
        if (!Audio39506_PlaylistManager.isLoadingOrExpanding(this)) { // only load playlist if it's not already been loaded by our manager instance
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39506_track_types, R.array.Audio39506_track_files);
            if (playlistExpandable) {
                // Load and display playlist from manager
                needRefreshAction = true;
                // A max age of 0 when the info dialog is involved; otherwise 86400000 ms, one day,
                // the same value onRestart uses through DateUtils.DAY_IN_MILLIS.
                long maxAgeMillisecs = showTrackInfo ? 0 : 86400000;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Load and display playlist from code
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with modes from preferences, then shown at once.
                expander.path = "Audio39506/playlist_342287_214224_39506";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio39506_track_files,
                        R.array.Audio39506_track_titles, R.array.Audio39506_track_descriptions,
                        R.array.Audio39506_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView(); // show view now from code initialization
            }
        } else {
            // After recreation the saved flags are kept; a fresh start recomputes expandability
            // and the refresh-item flag together.
            if (state == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39506_track_types,
                        R.array.Audio39506_track_files);
            // Shows the refresh spinner while the manager is still expanding; startRefresh defers
            // it if the menu does not exist yet.
            if (Audio39506_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        // Set stream volume and ad listener
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad into the content ad layout; reloadAds repeats this.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Get initial rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // White means derive the accent from the toolbar theme rather than use a fixed color.
        applyColors(Color.WHITE);
    }

    /**
     * A list color other than white becomes the controls background; the controls color always
     * goes to applyColors.
     */
    @Override
    protected final void applyThemeColors(int listColor, int controlsColor) {
        if (listColor != Color.WHITE) {
            this.controlsColor = listColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null)
                controlsView.setBackgroundColor(this.controlsColor);
        }
        applyColors(controlsColor);
    }

    /**
     * White selects the toolbar theme's text color as accent, any other value is used as accent
     * directly; inactiveColor is the theme's secondary text color relative to the accent, or the
     * accent when no toolbar theme is set.
     */
    private void applyColors(int controlsColor) {
        if (controlsColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
        } else
            accentColor = controlsColor;
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, toolbarTheme), accentColor);
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the accent when the mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    /**
     * Returns "audio_event", the lower-cased type name with a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds both services, registers the three receivers, then refreshes
     * the controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Load podcast settings
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to local service
        if (!serviceBound && !bindRequested) {
            // Set before bindService so a second onStart before the connection callback does not
            // bind again.
            bindRequested = true;
            Intent startIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is the same value that the play, local play and click paths put in
            // their intents.
            startIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache service is bound each time it is not bound; its connection callback picks
            // the cache file.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Set up receivers
        if (audioServiceReceiver == null) {
            // TRACK_CHANGED is registered here but the receiver only acts on state, position, text
            // and error actions.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        // Receives load, save, expand and error results from the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Called before the service may be connected, so controls first show the no-track state
        // until onServiceConnected calls it again.
        updateControls();
    }

    /**
     * Only expandable playlists are refreshed on restart: an expanded playlist is expanded again,
     * a saved one is reloaded if younger than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Audio39506_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list scroll position and player state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the playlist unless the manager is busy, cancels the sync task, unbinds both services,
     * unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding so the activity does not overwrite its
        // work.
        if (playlistExpandable && !Audio39506_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling these forces fresh lookups, and a null titleView makes the next updateControls
        // rewrite the title from the service.
        titleView = null;
        seekBar = null;
        // Collapses the spinner and clears refreshPending, so a stopped activity does not owe a
        // refresh animation.
        stopRefresh();
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled so its callback does not show a dialog on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blinker is stopped here; stopTitleBlink only stops it when the time view exists.
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves enough state to reopen the info dialog, rerun a pending fetch and restore titles and
     * refresh flags after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Save enough information to restore the track info state after recreation
        if (pendingItem != null) {
            state.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        state.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read only while the dialog shows; otherwise no offset is saved and
        // onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                state.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        state.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Builds a source playlist with only path and modes, hands it to the manager as its current
     * playlist, and asks the manager to expand it from the resource arrays and save it to the JSON
     * file; the result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        // Hand the source playlist to the playlist manager and have it expanded and saved
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39506_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio39506/playlist_342287_214224_39506";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager reads this static current playlist when it handles the EXPAND intent, so it
        // must be set before startService.
        Audio39506_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39506_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39506_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39506_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39506_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39506_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner starts after the request; stopRefresh in the receiver ends it.
        startService(intent);
        startRefresh();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved row and runs the pending auto-play rule.
     */
    private void refreshPlaylistView() {
        // onCreate may call this before the list exists only if the order of its steps changes;
        // without a view nothing is shown.
        if (recyclerView == null)
            return; // ignore this call if we do not have a view yet
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39506);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // Scroll to position we saved earlier
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Restores the row saved by savePosition; 0 when nothing was saved.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            // Example: AutoPlayTrack 3 while the service is paused on another playlist plays track
            // 3; while it plays this or any playlist, the request is dropped.
            if (autoPlayTrack >= 0) {
                boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without a pending scroll the method returns here and leaves pendingScroll as it
                // is.
                if (!pendingScroll)
                    return;
                boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList))
                    playTrack(0);
            }
            // Cleared only after the service was known, so an earlier call leaves the request for
            // onServiceConnected.
            pendingScroll = false;
        }
    }

    /**
     * Negative positions are ignored; valid ones start the track and record a Play event.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio39506_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39506");
    }

    /**
     * Needs both an adapter item at the index and a connected service; it then gives the service
     * this playlist, starts the play action with the track index, and rebinds if the binding was
     * lost.
     */
    private void playTrack(int index) {
        // The local index is set even when playback cannot start, so the row selection still
        // moves.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(index);
        }
        // The service is given this playlist before the play intent, so the track index refers to
        // this list.
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
            startService(audioIntent);
            // Nulling the title view makes updateControls write the service's now-playing text.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
                updateControls();
        }
    }

    /**
     * A fixed preference file shared by the whole app, unlike the activity's own getPreferences
     * file that savePosition uses.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon, stores the mode
     * name under REPEAT_MODE, and shows the toast when the message is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode state, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(state);
        if (playlist != null)
            playlist.repeatMode = state;
        updateRepeatIcon(state);
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                String key = "REPEAT_MODE";
                editor.putString(key, state.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Shuffles the local playlist, then reshuffles the service playlist only when it does not
     * report the same order as the local one, so a list both already share is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode state, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = state;
            if (state == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = state;
            if (state == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
                    servicePlaylist.shuffle();
            }
        }
        // The mode name is stored under PLAYLIST_MODE and read back by getPlaylistMode.
        updateShuffleIcon(state);
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                String key = "PLAYLIST_MODE";
                editor.putString(key, state.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The stored name wins, defaulting to OFF; valueOf throws on a stored name that is not a
     * RepeatMode, and the playlist and service fallbacks run only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode state = null;
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            state = Playlist.RepeatMode.valueOf(
                    appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (state == null) {
            if (playlist != null)
                state = playlist.repeatMode;
            else if (audioService != null)
                state = audioService.getRepeatMode();
            else
                state = Playlist.RepeatMode.OFF;
        }
        return state;
    }

    /**
     * Same rule as getRepeatMode with SEQUENTIAL as default and PLAYLIST_MODE as key.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode state = null;
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null)
            state = Playlist.ShuffleMode.valueOf(
                    appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (state == null) {
            if (playlist != null)
                state = playlist.shuffleMode;
            else if (audioService != null)
                state = audioService.getShuffleMode();
            else
                state = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return state;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
     * and current track when a playlist exists; commit writes synchronously.
     */
    private void savePosition() {
        // Save current position in list
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    // === Action bar UI support ===

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the share action always visible when enabled and removes the refresh item unless
        // the playlist is expandable; a refresh owed from earlier starts as soon as its item
        // exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the superclass's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Select the active shuffle menu item
        MenuItem shuffleGroupItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroupItem != null) {
            SubMenu shuffleMenu = shuffleGroupItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                int itemId;
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_off;
                else
                    itemId = R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        // Select the active repeat menu item
        MenuItem repeatGroupItem = menu.findItem(R.id.repeat_mode);
        if (repeatGroupItem != null) {
            SubMenu repeatMenu = repeatGroupItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; the shuffle entries leave handled false, so the superclass
     * also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // String to share
                String description = "";
                // Sharing prefers the service's now-playing text plus the uri of a remote item,
                // then the local current item, then a label for selectedTrack.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem liveItem = audioService.getCurrentItem();
                    if (liveItem != null && liveItem.isRemote()) {
                        if (description.length() > 0)
                            description += " ";
                        description += liveItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1)
                        description = describeItem(playlist.getCurrentItem());
                }
                // Example: a service with a local track and no now-playing text gives an empty
                // string here, so the label of selectedTrack is shared instead.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AudioLabels.getLabel(this, selectedTrack));
                }
                // Launch system share intent to emit string
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                handled = true;
                break;
            // Saves the list position, then asks the manager to expand the playlist again.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio39506_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39506");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat modes change only when a playlist exists; without one the item falls
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist reports as this activity's
     * playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // === recyclerView handling ===

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int groupId) {
        // The adapter passes the track index as groupId; each entry uses its action as menu group
        // and the track index as item id, which onContextItemSelected reads back.
        if (playlist != null) {
            if (playlist.isValidIndex(groupId)) {
                AudioItem item = playlist.getItem(groupId);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(GROUP_TRACK_INFO, groupId, 0, R.string.audio_context_menu_track_info);
                } else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                // The ringtone entry also needs a phone radio, since hasPhoneService is checked
                // here.
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(GROUP_RINGTONE, groupId, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) menu.add(GROUP_NOTIFICATION, groupId, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled) menu.add(GROUP_ALARM, groupId, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled) menu.add(GROUP_SHARE, groupId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index from the item id and the action from the group; id -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            // Show progress indicator immediately as an async task
                            boolean isStream = trackItem.type.isLiveStream();
                            // Only stores the item and opens the progress dialog; onPrepareDialog
                            // starts the actual fetch.
                            pendingItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings access is asked for first; onActivityResult resumes with
                        // requestRingtonePermission once it is granted.
                        if (canWriteSettings())
                            requestRingtonePermission(GROUP_RINGTONE, trackIndex);
                        else {
                            requestWriteSettingsPermission(GROUP_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestRingtonePermission(GROUP_NOTIFICATION, trackIndex);
                        else
                            requestWriteSettingsPermission(GROUP_NOTIFICATION, trackIndex);
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestRingtonePermission(GROUP_ALARM, trackIndex);
                        else
                            requestWriteSettingsPermission(GROUP_ALARM, trackIndex);
                    }
                    break;
                // The share text comes from describeItem; a missing item or playlist shows an
                // error toast instead.
                case GROUP_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                String description = describeItem(trackItem);
                                if (description.length() == 0)
                                    description = getString(R.string.listening_to, AudioLabels.getLabel(this, selectedTrack));
                                // Launch system share intent to emit string
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                // Downloads go straight to a bound cache service, or as a DOWNLOAD intent with
                // auto-play off when it is not bound; live streams and items that are not
                // downloadable are skipped.
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadUrl(trackItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case GROUP_DELETE_FROM_CACHE:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when it is not bound.
                case GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(trackItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", trackItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Downloads the track and plays it when done: the cache service fires the play
                // PendingIntent, which carries the playlist id, manager prefix, title and a
                // PendingIntent to reload the saved playlist file.
                case GROUP_PLAY_LOCAL:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Each PendingIntent gets a new request code from IdGenerator; with
                            // flags 0, an equal intent and request code would return the existing
                            // PendingIntent instead of a new one.
                            int alarmId = IdGenerator.next();
                            final Playlist playlistCopy = playlist;
                            final String filename = trackItem.title;
                            Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                            if (playlistCopy != null)
                                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", playlistCopy.id);
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio39506_PlaylistManager.getPrefix());
                            if (filename != null && !filename.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", filename);
                            }
                            // Lets the service reload the playlist from its saved file when it
                            // receives the play intent.
                            Intent loadIntent = Audio39506_PlaylistManager.createLoadIntent(this, "Audio39506_playlist.json");
                            PendingIntent loadIntentPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", loadIntentPending);
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, alarmId, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", trackItem.uri);
                                    cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getString(R.string.Audio39506_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio39506");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Play and resume both start the track from the beginning through playTrack.
                case GROUP_PLAY:
                    playTrack(trackIndex);
                    getEventName();
                    getString(R.string.Audio39506_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39506");
                    break;
                case GROUP_RESUME:
                    playTrack(trackIndex);
                    getEventName();
                    getString(R.string.Audio39506_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39506");
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlayingList && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlayingList && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    break;
                // The current track seeks to 0 and its stored progress is reset; another track
                // only has its stored progress reset, which needs the cache service. Rows are
                // redrawn when either reset happened.
                case GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlayingList && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            isCurrentTrack = true;
                        } else {
                            if (audioCacheService != null) {
                                String audioUri = playlist.getUri(trackIndex);
                                audioCacheService.setProgress(audioUri, 0);
                                isCurrentTrack = true;
                            } else {
                                isCurrentTrack = false;
                            }
                        }
                        if (isCurrentTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // === Permission support ===

    private void requestRingtonePermission(int group, int trackIndex) {
        // Stores the action first, because the rationale dialog and the system request answer
        // later through callbacks that read these fields.
        pendingPermissionGroup = group;
        pendingPermissionItem = trackIndex;
        // Check explicit permission to write external storage, as required
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted yet; explain first if needed, otherwise request directly
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button requests storage permission with the stored group as request
                // code; any other button clears the pending action.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio39506.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // Without a rationale the request goes straight to the system, again using the
                // group as request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, group);
            }
        } else {
            // Permission for saving ringtone/notification/alarm sound has been granted
            switch (group) {
                case GROUP_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // With permission already granted the sound is set at once, and the pending action is
            // cleared.
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * the dialog runs the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Only grants for the three sound groups act on the pending track; any result clears the
     * pending action afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Explains the need for write-settings access; OK opens the system screen for this package,
     * and any other answer clears the pending action.
     */
    private void requestWriteSettingsPermission(final int group, final int trackIndex) {
        pendingPermissionGroup = group;
        pendingPermissionItem = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the settings screen; the result is handled in onActivityResult()
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                        Audio39506.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Before Android M write-settings access is not a runtime permission, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // === Track info dialog support ===

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // May be called from a worker thread; it clears the task fields at once and posts all
        // dialog work to the main thread handler.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Metadata counts as present only when it is not null and not the
                    // StreamMetadata.empty() instance.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Add track-specific data if it is available
                        String title = metadata.getSongTitle();
                        // Example: item "Psalm 23" with song title "Live" gives "Psalm 23", two
                        // line separators, then "Live"; an empty song title leaves just "Psalm
                        // 23".
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + title;
                        } else
                            trackInfoTitle = item.title;
                        // The status line uses the online text when status is non-zero, followed
                        // by listener, peak, max and bitrate lines.
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year, so those sections are cleared and
                    // hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A uri equal to lastBadHtml is logged as invalid, any other as valid.
                    if (isNewSource(item.uri))
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for a null uri and for the stream that last returned no metadata.
     */
    private boolean isNewSource(String audioUri) {
        return audioUri != null && !audioUri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The info view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset; both buttons close it by clearing
            // showingTrackInfo.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                Audio39506.this.showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                Audio39506.this.showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running task and forgets the item; with
                // no task running it leaves the state untouched.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Managed dialogs run this each time they are shown, so the info dialog is refilled from the
     * fields and the progress dialog starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section shows its heading, divider and text only when its field is
                // non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else
                            title.setText(getString(R.string.track_has_no_title));
                    }
                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    // Shoutcast data
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the scroll position once the layout is done
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posting defers the scroll until the dialog's layout has run, when
                            // the content height is known.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // pendingItem is set before showDialog, and after recreation it comes from the saved
            // state, so either path starts a fetch here.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // Query the stream status unless it already failed for this stream
                        if (isNewSource(trackItem.uri)) {
                            // Live streams are queried over the network unless this stream failed
                            // last time, in which case empty metadata is shown at once.
                            pendingItem = trackItem;
                            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata metadata) {
                                    // An empty answer records this stream so the next request
                                    // skips the query.
                                    if (metadata == null || metadata == StreamMetadata.empty())
                                        lastBadHtml = trackItem.uri;
                                    showTrackInfo(trackItem, metadata);
                                }
                            };
                            MetadataFetchTask streamTask = new MetadataFetchTask(streamListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[] { trackItem.uri });
                        } else {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    } else {
                        // Read the track's own metadata
                        pendingItem = trackItem;
                        // Non-stream items read their own tags; a blank tag title falls back to
                        // the playlist title, and the dialog is shown on the main thread.
                        MetadataCallback metadataListener = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata m) {
                                final String title = m.title, album = m.album, artist = m.artist, year = m.year;
                                infoTask = null;
                                pendingItem = null;
                                trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset uris are prefixed with the playlist folder; for example folder "x"
                        // and uri "a.mp3" open "x/a.mp3".
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                            infoTask = assetTask;
                            try {
                                String uri = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws IOException when the asset cannot be opened; the
                                // catch then shows the dialog with empty metadata.
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(trackItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset items are read through a file metadata task using their
                            // uri.
                            FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
                            infoTask = fileTask;
                            fileTask.execute(new String[] { trackItem.uri });
                        }
                    }
                } else {
                    // A null pending item closes the progress dialog and shows an error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio39506.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    // === onActivityResult() support ===

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // The settings screen's result code is ignored; access is checked again, and when granted
        // the pending action continues with the storage permission step.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Writing settings is allowed now; retry the action that triggered the request
                    if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                        requestRingtonePermission(pendingPermissionGroup, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
                break;
            default:
                break;
        }
        // The superclass gets every result after this method's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // === Set As Sound support ===

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone service; only a known
        // PHONE_TYPE_NONE device returns false.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item and a non-stream type,
     * and for ringtones also a phone service; each failed check shows its own toast.
     */
    private void setAsSound(int trackIndex, int setAs) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(trackIndex))
                    trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    if (!trackItem.type.isLiveStream()) {
                        if (hasPhoneService() || setAs != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService gets the item, the playlist folder and the sound
                            // type; its replies arrive on ringtoneReceiver.
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", trackItem);
                            setIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", setAs);
                            startService(setIntent);
                        } else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(setAs)), Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(setAs)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager sound types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    // === AudioItem support ===

    private String describeItem(AudioItem item) {
        // Example: title "Genesis 1", album "A", no artist, year "2000" gives "Genesis 1 (A,
        // 2000)", followed by the uri if the item is remote.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasYear) title += ", " + year;
                        } else if (hasYear) title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) title += year;
                    title += ")";
                }
                // Add the address of remote items:
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                description = title;
            } else {
                // No title:
                String source = item.uri;
                // With no title the uri is used; with neither, the description stays empty before
                // wrapping.
                if (source != null && source.length() > 0)
                    description = item.uri;
            }
        }
        // The result is always wrapped in the listening_to text, so even an empty description
        // returns a non-empty string.
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * path for it.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // === AudioService support ===

    @Override
    public void onClick(View view) {
        // Play restarts the playlist's current track through the service; prev and next go to the
        // service only while it plays this playlist, and otherwise move the local selection.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the play intent asks for track 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    audioIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);
                    getEventName();
                    getString(R.string.Audio39506_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39506");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.stop) {
                // Stop service
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.prev) {
                // The service moves tracks for the playlist it plays; for a local-only playlist
                // only the selection moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, each with its own toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode state = getRepeatMode();
                switch (state) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item if the menu exists; otherwise it sets refreshPending so
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else
            refreshPending = true;
    }

    /**
     * refreshPending is cleared even without a menu item, so no spinner starts later.
     */
    private void stopRefresh() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshPending = false;
    }

    /**
     * Looks up the seek bar again on each call, then shows live duration, position and title only
     * while the service plays this playlist, and resets everything to the no-track state
     * otherwise.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Without a track only the progress is reset, and the title, times and seek
                // listener keep their last values.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten when the view was dropped or when no real title is
                    // known yet, which keeps an error or status text otherwise.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    // -1 for position or duration means unknown, shown as 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second progress loop while playing; the loop ends itself when
                    // playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this playlist; the time
                // text follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Enable buttons as appropriate:
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled state: no seek, play button shown, times zeroed, title set to no track
                // and blinking stopped.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than the given age; the
     * answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.action.LOAD", null,
                this, Audio39506_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39506_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent, because the
     * manager saves that slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.action.SAVE", null,
                this, Audio39506_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39506_playlist.json");
        // A null playlist is handed over as it is.
        Audio39506_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause; a playing request becomes not playing when the service
     * plays another playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            if (!isPlayingPlaylist())
                isPlaying = false;
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only changes the tint; any other mode sets the
     * shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode state) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (state) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS and OFF share the repeat drawable and differ only in tint; ONE_TRACK uses its own
     * drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode state) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (state) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The following setColorFilter call replaces this filter, so the accent tint
                    // is what shows.
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused so quick toggles replace its text instead of stacking messages; empty
     * text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The time views are found once and cached; a layout without them makes these calls do
     * nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * The text is kept in statusText even when the title view is missing, so it is saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Without the time view the blinker keeps running, since both must exist for the stop.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // === PlaylistManager support ===

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Handles manager results: a loaded or expanded playlist replaces the local one and is synced
     * with the service, a missing saved playlist triggers an expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one this activity showed before.
                boolean isPlayingAndrolib = false;
                if (audioService != null)
                    isPlayingAndrolib = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                Playlist.RepeatMode state = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // The manager passes the loaded playlist through its static slot; a null slot
                // leaves everything unchanged.
                Playlist listOfItems = Audio39506_PlaylistManager.getCurrentPlaylist();
                if (listOfItems != null) {
                    playlist = listOfItems;
                    // Modes from the preferences override those stored in the loaded file.
                    playlist.repeatMode = state;
                    playlist.shuffleMode = shuffle;
                    // Breaking out of this block skips syncing when the service is playing a
                    // different playlist.
                    updatePlaylist: // update the audio service copy as needed
                    {
                        if (audioService != null && listOfItems != null) {
                            Playlist serviceList = audioService.getPlaylist();
                            if (serviceList != null) {
                                Playlist.checkState();
                                // When the service's list differs, the current track is found
                                // again in the new list: first the item at the service's index,
                                // else the live item by equality, else by uri.
                                if (!serviceList.isEqualTo((Object) playlist)) {
                                    if (!serviceList.isSamePlaylist(listOfItems))
                                        break updatePlaylist;
                                    int serviceTrackIndex = serviceList.getCurrentIndex();
                                    // Example: the service list has index 2 but its current item
                                    // is no longer at 2; the live item is then searched and, if
                                    // found at 5, index 5 is set on the new list.
                                    if (serviceTrackIndex == -1 || !AudioItem.areSame(
                                            serviceList.getItem(serviceTrackIndex),
                                            audioService.getCurrentItem())) {
                                        AudioItem liveItem = audioService.getCurrentItem();
                                        if (liveItem != null) {
                                            // Try to find an AudioItem equal to the one we're currently playing:
                                            serviceTrackIndex = listOfItems.indexOf(liveItem);
                                            if (serviceTrackIndex == -1) { // try to find URI instead
                                                serviceTrackIndex = listOfItems.indexOfUri(liveItem.uri);
                                            }
                                        } else
                                            serviceTrackIndex = -1;
                                    }
                                    if (listOfItems.isValidIndex(serviceTrackIndex)) {
                                        listOfItems.setCurrentIndex(serviceTrackIndex); // update local current index selection
                                    }
                                }
                                // The new list takes over the service's playback state so rows
                                // show the right state.
                                listOfItems.playerState = audioService.getState(); // copy playback state from the service
                            }
                            // The service gets the new list even when its old list matched
                            // exactly.
                            audioService.setPlaylist(listOfItems);
                            audioService.startPosition = 0;
                        }
                    }
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back so the file holds the merged modes and current
                    // index.
                    savePlaylist();
                    // The flag can be true only when audioService was non-null, so the service is
                    // used here without a check.
                    if (isPlayingAndrolib) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState audioServiceState = audioService.getState();
                        if (audioServiceState == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist(); // re-expand feed
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED, except that the list is not saved again here and
                // the spinner is stopped at the end.
                boolean isPlayingAndrolib = false;
                if (audioService != null)
                    isPlayingAndrolib = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                Playlist.RepeatMode state = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist listOfItems = Audio39506_PlaylistManager.getCurrentPlaylist();
                if (listOfItems != null) {
                    // Set new playlist and update audio service copy
                    playlist = listOfItems;
                    playlist.repeatMode = state;
                    playlist.shuffleMode = shuffle;
                    updatePlaylist: {
                        if (audioService != null && listOfItems != null) {
                            Playlist serviceList = audioService.getPlaylist();
                            if (serviceList != null) {
                                Playlist.checkState();
                                if (!serviceList.isEqualTo((Object) playlist)) {
                                    if (!serviceList.isSamePlaylist(listOfItems))
                                        break updatePlaylist;
                                    int serviceTrackIndex = serviceList.getCurrentIndex();
                                    if (serviceTrackIndex == -1 || !AudioItem.areSame(
                                            serviceList.getItem(serviceTrackIndex),
                                            audioService.getCurrentItem())) {
                                        AudioItem liveItem = audioService.getCurrentItem();
                                        if (liveItem != null) {
                                            // Try to find an AudioItem equal to the one we're currently playing:
                                            serviceTrackIndex = listOfItems.indexOf(liveItem);
                                            if (serviceTrackIndex == -1) { // try to find URI instead
                                                serviceTrackIndex = listOfItems.indexOfUri(liveItem.uri);
                                            }
                                        } else
                                            serviceTrackIndex = -1;
                                    }
                                    if (listOfItems.isValidIndex(serviceTrackIndex)) {
                                        listOfItems.setCurrentIndex(serviceTrackIndex); // update local current index selection
                                    }
                                }
                                listOfItems.playerState = audioService.getState(); // copy playback state from the service
                            }
                            audioService.setPlaylist(listOfItems);
                            audioService.startPosition = 0;
                        }
                    }
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingAndrolib) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a playlist was delivered.
                stopRefresh();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored; valueOf throws for a status name that
                // PlaylistStatus does not define.
                String errorState = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (errorState == null)
                    return;
                switch (PlaylistStatus.valueOf(errorState)) {
                    case ERROR_EXPANDING:
                        stopRefresh();
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
