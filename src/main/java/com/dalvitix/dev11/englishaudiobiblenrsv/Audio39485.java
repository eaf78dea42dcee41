/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView and offers play, pause,
 * previous, next, shuffle and repeat controls. Playback itself happens in a bound AudioService,
 * which this screen drives with intents and follows through local broadcasts. The playlist is
 * built straight from resource arrays, or, when it needs expansion, comes from
 * Audio39485_PlaylistManager, whose LOADED, NOT_LOADED and EXPANDED broadcasts replace the shared
 * playlist field and pass it to the service. onStart binds the audio and cache services and
 * registers three receivers, and onStop saves, cancels, unbinds and unregisters them again.
 * Context menu actions lead to track info dialogs, sharing, cache downloads and a permission chain
 * that ends in SetRingtoneService.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio39485 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {
    /**
     * Mirrors the audio service's local broadcasts onto the controls. Any broadcast is dropped
     * unless the service is playing this screen's playlist, so playback started elsewhere never
     * moves this seek bar or title. STATE_CHANGED ends with a full adapter refresh so the row
     * icons follow the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio39485.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlaybackState name, because Enum.valueOf
                // throws IllegalArgumentException on an unknown name and NullPointerException on
                // null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is loading. The title is taken from the service and the pause
                    // button is shown. Blinking stops, and the seek bar and elapsed time are
                    // zeroed until position broadcasts arrive.
                    case Preparing:
                        if (Audio39485.this.audioService != null) {
                            Audio39485.this.setTrackTitle(Audio39485.this.audioService.getNowPlayingText());
                        }
                        Audio39485.this.updatePlayPauseButtons(true);
                        Audio39485.this.stopTitleBlink();
                        if (Audio39485.this.seekBar != null) {
                            Audio39485.this.seekBar.setProgress(0);
                        }
                        Audio39485.this.setCurrentTime("0:00");
                        break;
                    // On stop, progress is cleared and the play button comes back.
                    case Stopped:
                        Audio39485.this.resetProgress();
                        Audio39485.this.updatePlayPauseButtons(false);
                        Audio39485.this.stopTitleBlink();
                        // The title is blanked only when it shows something other than the
                        // no-track string, so an explicit no-track message survives a stop.
                        if (Audio39485.this.statusText != null && !Audio39485.this.statusText.equals(Audio39485.this.getString(R.string.no_track))) {
                            Audio39485.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio39485.this.updatePlaybackUi();
                        Audio39485.this.updatePlayPauseButtons(true);
                        Audio39485.this.stopTitleBlink();
                        break;
                    // Pause starts the blink timer, which toggles the elapsed-time view until a
                    // Preparing, Stopped or Playing state calls stopTitleBlink.
                    case Paused:
                        Audio39485.this.updatePlayPauseButtons(false);
                        Audio39485.this.startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio39485.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar and the elapsed text take the same position value. Without a
            // SEEK_POSITION extra, both fall back to 0, which shows as 0:00 only if TimeFormatter
            // formats it that way.
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio39485.this.seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    Audio39485.this.seekBar.setProgress(position);
                    Audio39485.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // A missing or empty text is replaced by the no-track string. A non-empty text is
                // still blanked when the service is stopped and the title is not already the
                // no-track string, which matches the rule of the Stopped branch above.
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (Audio39485.this.audioService != null && Audio39485.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio39485.this.statusText != null && !Audio39485.this.statusText.equals(Audio39485.this.getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                } else {
                    stringExtra = Audio39485.this.getString(R.string.no_track);
                }
                Audio39485.this.setTrackTitle(stringExtra);
                return;
            }
            // Of the remaining actions, only ERROR is acted on: its message, when present,
            // replaces the title. TRACK_CHANGED matches the filter but leaves the screen
            // unchanged.
            if (!"com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action) && "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Audio39485.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from Audio39485_PlaylistManager. LOADED and EXPANDED both take the manager's
     * current playlist, reapply the stored shuffle and repeat modes, sync it with the service,
     * redraw the list and icons. LOADED also saves the playlist and refreshes the playback
     * controls. NOT_LOADED falls back to expanding from resources, and ERROR only matters for a
     * failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only when a service is bound and it has no playlist or
                // holds the same playlist. A service busy with another playlist is therefore not
                // taken over, and the null check keeps the later setPlaylist call from reaching a
                // missing service.
                if (Audio39485.this.audioService == null
                        || Audio39485.this.audioService.getPlaylist() != null && !Audio39485.this.audioService.getPlaylist().isSamePlaylist(Audio39485.this.playlist)) {
                    updateService = false;
                }
                // The modes are read before the swap, from preferences, so the new playlist object
                // keeps the modes the user chose rather than whatever the manager stored in it.
                Playlist.RepeatMode repeatMode = Audio39485.this.getRepeatMode();
                Playlist.ShuffleMode playlistMode = Audio39485.this.getPlaylistMode();
                Playlist loaded = Audio39485_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio39485.this.playlist = loaded;
                    Audio39485.this.playlist.repeatMode = repeatMode;
                    Audio39485.this.playlist.shuffleMode = playlistMode;
                    Audio39485.this.syncServicePlaylist(Audio39485.this.playlist);
                    Audio39485.this.refreshList();
                    Audio39485.this.updateModeIcons();
                    // The adopted playlist is handed back to the manager with a SAVE request,
                    // under the same JSON file name used for loading.
                    Audio39485.this.savePlaylist();
                    if (updateService) {
                        Audio39485.this.audioService.setPlaylist(Audio39485.this.playlist);
                        // startPosition is reset to 0 each time a playlist is handed to the
                        // service, as in every other hand-over in this class.
                        Audio39485.this.audioService.startPosition = 0;
                    }
                    Audio39485.this.updatePlaybackUi();
                    // updatePlaybackUi never starts the blink, so a service that was already
                    // paused on this playlist gets its blinking elapsed time restored here.
                    if (Audio39485.this.audioService != null && Audio39485.this.isPlayingPlaylist() && Audio39485.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio39485.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so the list is rebuilt by expansion, which
                // later answers with PLAYLIST_EXPANDED and stops the refresh indicator.
                Audio39485.this.expandPlaylist();
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio39485.this.audioService == null
                        || Audio39485.this.audioService.getPlaylist() != null && !Audio39485.this.audioService.getPlaylist().isSamePlaylist(Audio39485.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode2 = Audio39485.this.getRepeatMode();
                Playlist.ShuffleMode playlistMode2 = Audio39485.this.getPlaylistMode();
                Playlist expanded = Audio39485_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio39485.this.playlist = expanded;
                    Audio39485.this.playlist.repeatMode = repeatMode2;
                    Audio39485.this.playlist.shuffleMode = playlistMode2;
                    Audio39485.this.syncServicePlaylist(Audio39485.this.playlist);
                    Audio39485.this.refreshList();
                    Audio39485.this.updateModeIcons();
                    if (updateService) {
                        Audio39485.this.audioService.setPlaylist(Audio39485.this.playlist);
                        Audio39485.this.audioService.startPosition = 0;
                    }
                }
                // The refresh indicator is stopped even when the manager has no playlist, so a
                // failed expansion does not leave the progress view running.
                Audio39485.this.stopRefreshing();
                return;
            }
            // Only ERROR carries a status here, and SAVED is ignored. An ERROR_EXPANDING status
            // stops the refresh indicator, while saving and loading errors change nothing. An
            // unknown status name makes PlaylistStatus.valueOf throw.
            if (!"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio39485.this.stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist entry with the
     * files on disk and with the service's playback state. The activity field must be set before
     * execute, because doInBackground reaches the playlist, both services and isCachedFileExisting
     * through it. The Boolean result tells onPostExecute whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio39485 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service, the pass touches nothing and returns
            // false.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() becomes the
                    // comparison target for isSameAs, and the samePlaylist flag also blocks the
                    // current-track step below.
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every item so that onStop's cancel(true) ends the
                    // pass early. Items after the stop point keep their old records.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A record marked cached is demoted with setSaved(false) when
                                // caching is off or its file is gone. A DOWNLOADED record that is
                                // not yet marked is set saved if caching is on and the file
                                // exists, otherwise it is reset to NONE. Both outcomes count as a
                                // change.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.activity.isCachedFileExisting(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // With auto-download on, a QUEUED entry is downloaded only if it
                                // is downloadable and not a live stream. Otherwise, a record still
                                // marked PLAYING or STREAMING is set to STOPPED unless it is the
                                // service's current item on this same playlist.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadUrl(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, depending on isStreaming, and PAUSED while it is
                            // paused. In any other service state, continue skips the change flag
                            // for this item.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only file presence is reconciled, using the
                    // same rules as the branch above, and playback states are left as they are.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // onPostExecute runs on the main thread. The list redraws only when the pass changed a
            // record, was not cancelled, and the RecyclerView and its adapter exist.
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean firstStart = true;
    private static ActivityHelper launcherHelper = new ActivityHelper();
    /**
     * Background colour last applied to the controls bar by applyThemeColors.
     */
    private int controlsBackgroundColor;
    /**
     * Mirrors the text last given to setTrackTitle. Receivers compare it with the no-track string,
     * and it is saved as StatusText so the title survives recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's ScrollView. It is captured in onSaveInstanceState
     * and reapplied by a posted scrollTo in onPrepareDialog, and showTrackInfo resets it to 0 for
     * each new dialog.
     */
    int trackInfoScrollY;
    /**
     * These texts fill the track info dialog. fillTrackInfo writes them, onPrepareDialog reads
     * them, and they are saved in the instance state so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set while progress dialog 3 is up and saved as
     * GettingTrackInfo, which makes onCreate treat track info as pending.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it, and
     * every completion path clears it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Last live-stream URL whose metadata fetch returned null. While a stream URL matches it, the
     * fetch is skipped. volatile makes a write from one thread visible to readers on another.
     */
    volatile String lastInvalidUrl;
    /**
     * True when the resource track list has to be expanded by the playlist manager. It decides
     * between the manager path and building the playlist directly, and whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service are available.
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the saved scroll row in refreshList and to read the first fully visible
     * row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expanded action view serves as the progress indicator. It is null
     * before the menu is built and when refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a start request made before the refresh item existed, so onCreateOptionsMenu can
     * show the progress later. It is saved as StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It can be swapped for the manager's copy or for the
     * service's own instance of the same playlist, so the adapter and the service have to be told
     * after each swap.
     */
    private Playlist playlist;
    private MetadataLoader cacheDownloader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1 and is passed to AudioLabels.getLabel to build the fallback share text when no
     * track text is available.
     */
    int selectedIndex;
    /**
     * Media type (1 ringtone, 2 notification, 3 alarm) and row index carried across the permission
     * dialogs and the system settings screen. Both are -1 when no request is in flight, and every
     * exit path resets them.
     */
    private int pendingPermissionType;
    private int pendingTrackIndex;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast is kept and reused, so quick toggles replace the message shown rather than queue
     * new toasts.
     */
    private Toast statusToast;
    /**
     * Foreground colours for active and inactive controls. applyControlColors fills them from the
     * toolbar theme or from a given colour.
     */
    private int accentColor;
    private int dimColor;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so that a bind still in progress is not started twice, and
     * onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Switches for the track context menu. An entry is both added and acted on only while its
     * switch is true; with the constructor values, only share is on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;
    /**
     * Phase of the blink: true means the next tick shows the elapsed-time view, and false means it
     * hides it.
     */
    private boolean titleBlinkState;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity. Dialog changes from task callbacks are posted through it.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used
     * once, by whichever of onServiceConnected or refreshList first has both a playlist and a
     * service.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Repeating timer whose runnable toggles the elapsed-time view while playback is paused.
     */
    private BlinkTimer titleBlinkTimer;
    /**
     * Self-rescheduling runnable that polls the service position once a second.
     */
    private Runnable progressUpdater;

    /**
     * Sets defaults and builds the two service connections and the two runnables. Nothing here
     * touches views, which exist only after onCreate sets the layout.
     */
    public Audio39485() {
        this.selectedIndex = -1;
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.statusToast = null;
        // accentColor and dimColor start at this fixed ARGB value until applyControlColors runs at
        // the end of onCreate. dimColor is always reassigned there, but accentColor changes only
        // when the toolbar theme resolves or a colour is passed.
        this.accentColor = -536870913;
        this.dimColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareActionEnabled = true;
        this.titleBlinkState = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Adopts the bound service. It takes the instance from the binder's serviceRef, refreshes
        // the controls, resumes a paused blink, reconciles the two playlists and performs any
        // pending auto-play.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio39485.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio39485.this.serviceBound = true;
                Audio39485.this.updatePlaybackUi();
                if (Audio39485.this.audioService != null && Audio39485.this.isPlayingPlaylist() && Audio39485.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio39485.this.startTitleBlink();
                }
                // When the service already holds a non-empty copy of the same playlist, that
                // instance becomes this screen's playlist and the adapter is pointed at it, so
                // both share one current index. An empty or missing service playlist is replaced
                // by this screen's playlist. A different non-empty playlist is left alone.
                if (Audio39485.this.playlist != null && Audio39485.this.audioService != null) {
                    Playlist servicePlaylist = Audio39485.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio39485.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio39485.this.playlist = servicePlaylist;
                            Audio39485.this.audioService.startPosition = 0;
                            Audio39485.this.audioService.setAutoResume(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio39485.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio39485.this.audioService.setPlaylist(Audio39485.this.playlist);
                        Audio39485.this.audioService.startPosition = 0;
                        Audio39485.this.audioService.setAutoResume(false);
                    }
                    if (Audio39485.this.autoPlayTrack >= 0) {
                        // && binds tighter than ||, so a stopped service always qualifies, and a
                        // paused one only if it is on a different playlist. The request is cleared
                        // whether or not it plays, so it runs at most once.
                        if (Audio39485.this.audioService.isStopped() || Audio39485.this.audioService.isPaused()
                                && !Audio39485.this.playlist.isSamePlaylist(Audio39485.this.audioService.getPlaylist())) {
                            Audio39485.this.playTrack(Audio39485.this.autoPlayTrack);
                        }
                        Audio39485.this.autoPlayTrack = -1;
                        Audio39485.this.autoPlayPending = false;
                    } else if (Audio39485.this.autoPlayPending) {
                        Audio39485.this.playTrack(0);
                        Audio39485.this.autoPlayPending = false;
                    }
                }
                Audio39485.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio39485.this.serviceBound = false;
            }
        };
        // Once bound, the cache service has mergeAndDelete called with audio_cache.dat and then
        // setCurrentFile with Audio39485_cache.dat, in that order. A disconnect also drops
        // cacheDownloader.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio39485.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio39485.this.cacheServiceBound = true;
                Audio39485.this.audioCacheService.mergeAndDelete("audio_cache.dat");
                Audio39485.this.audioCacheService.setCurrentFile("Audio39485_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio39485.this.cacheServiceBound = false;
                Audio39485.this.cacheDownloader = null;
            }
        };
        // Each tick flips the elapsed-time view between visible and invisible. stopTitleBlink
        // forces it visible again, so stopping between ticks cannot leave it hidden.
        this.titleBlinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio39485.this.currentTimeView != null) {
                    if (Audio39485.this.titleBlinkState) {
                        Audio39485.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio39485.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio39485.this.titleBlinkState = !Audio39485.this.titleBlinkState;
                }
            }
        });
        // Copies the service position to the seek bar and the elapsed text, and reposts itself on
        // the seek bar every 1000 ms while the service plays, so the chain ends on its own once
        // playback stops. A position of -1 goes to setProgress unchanged, which ProgressBar clamps
        // to its minimum, and the text shows 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio39485.this.audioService != null && Audio39485.this.seekBar != null) {
                    int position = Audio39485.this.audioService.getPosition();
                    if (position != -1) {
                        Audio39485.this.seekBar.setProgress(position);
                        Audio39485.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio39485.this.seekBar.setProgress(position);
                        Audio39485.this.setCurrentTime("0:00");
                    }
                    if (Audio39485.this.audioService.isPlaying()) {
                        Audio39485.this.seekBar.postDelayed(Audio39485.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    @Override
    protected final boolean isAdEnabled() {
        // Ads are enabled according to the shared launcher helper, queried with the key none.
        return launcherHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39485_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved state, then obtains the playlist, either
     * straight from resources or through the playlist manager when the list is expandable. If the
     * manager is already loading or expanding, no new request is made; only the refresh indicator
     * resumes, and the receivers registered in onStart pick up the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39485_activity_title);
        // The controls bar is inflated from a ViewStub. setInflatedId(-1), which is View.NO_ID,
        // keeps the id that the inflated root has in its own layout. If inflation yields nothing,
        // the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only if not already cached, and each found control gets this
        // activity as its click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The list view must exist in the layout, because it is used without a null check here and
        // in several handlers.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean trackInfoPending;
        // trackInfoPending becomes true when the track info dialog was showing or a fetch was in
        // progress. It later picks a zero age limit for the playlist load instead of one day.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The auto-play request is read only on a fresh start, so a recreated activity does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // Only one playlist request runs at a time. A fresh expandability check decides between
        // the manager and direct building.
        if (!Audio39485_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39485_track_types, R.array.Audio39485_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. The manager is asked for a saved playlist within that
                // age, while 0 is passed when track info is pending.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // tagged with this class name and the stored modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio39485/playlist_342287_214224_39485";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio39485_track_files, R.array.Audio39485_track_titles, R.array.Audio39485_track_descriptions, R.array.Audio39485_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start while a manager task is running, the flags are recomputed, since no
            // saved bundle holds them.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39485_track_types, R.array.Audio39485_track_files);
            }
            if (Audio39485_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume
        // while this screen is shown.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // getSystemService with window returns the WindowManager, whose default display gives the
        // current rotation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyControlColors to take the accent colour from the toolbar theme.
        applyControlColors(-1);
    }

    /**
     * Colours the controls bar. An argument of -1 means the accent is taken from the toolbar
     * theme's text colour; any other value is used as the accent directly. dimColor comes from the
     * theme's secondary text colour for that accent and falls back to the accent when the theme
     * attribute is missing. Active controls get the accent, and the shuffle and repeat indicators
     * start dimmed.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeId));
            }
        } else {
            this.accentColor = color;
        }
        this.dimColor = this.accentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, themeId), this.accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * A background of -1 keeps the current bar background. The foreground is passed through
     * unchanged, so -1 there again means the theme colour.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyControlColors(foregroundColor);
    }

    /**
     * Builds the string audio_event by lower-casing Audio and adding _event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Binds the audio service with a START intent and player type 0 unless it is bound or binding,
     * binds the cache service, registers the three local receivers once each, then refreshes the
     * controls. The flag and null checks make repeated calls harmless.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            // Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if needed and kept
            // alive while bound.
            bindService(intent, this.audioServiceConnection, 1);
        }
        if (!this.cacheServiceBound) {
            // The cache connection has no binding-in-progress flag, so only cacheServiceBound
            // guards against a second bind.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // This usually runs before the connection arrives. With no service it shows the idle,
        // no-track state, which onServiceConnected replaces.
        updatePlaybackUi();
    }

    /**
     * Coming back from the background resyncs an expandable playlist with the manager. An EXPANDED
     * status reruns the expansion, a SAVED status reloads with a 24-hour age limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39485_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    protected void onPause() {
        super.onPause();
        // Each time the screen leaves the foreground, the scroll row, the player state and the
        // track index are stored.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels any cache sync, unbinds both services and unregisters every receiver.
     * Dropping seekBar and trackTitleView makes the next updatePlaybackUi look the views up again
     * and reset the title from the service.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio39485_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled so its callback cannot show dialogs on a destroyed
        // activity, and the blink timer is stopped.
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        this.titleBlinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being retained across a configuration change; onPause clears
        // it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll key is written only while the track
     * info dialog shows and its ScrollView is found; otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastInvalidUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a new expansion. A playlist built from the path and the stored modes, without
     * addTracks, becomes the manager's current playlist. The manager service then receives the
     * four resource array ids, the JSON file name and a request to save when done. The refresh
     * indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39485_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio39485/playlist_342287_214224_39485";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio39485_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39485_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39485_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39485_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39485_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39485_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Shows this.playlist in the list, creating the adapter on the first call, and scrolls to the
     * row saved by savePlaybackState. It then runs any pending auto-play. onServiceConnected runs
     * the same check, so the track starts from whichever of the two first sees both the playlist
     * and the service.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio39485));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // The same rule as in onServiceConnected: play when the service is stopped, or
                // paused on a different playlist.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Row taps arrive here from PlaylistAdapter. Negative positions are ignored; otherwise the
     * track plays and a Play analytics event is logged.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio39485_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39485");
    }

    /**
     * Moves the playlist's current index first. Then, only if the adapter has an item at that
     * index and a service is bound, the playlist goes to the service and a play intent with
     * TRACK_INDEX starts it. recyclerView must already exist, because its adapter is read without
     * a null check.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing trackTitleView makes updatePlaybackUi look the view up again and set the
            // title from the service's now-playing text.
            this.trackTitleView = null;
            // If the connection was lost, the same play intent is reused to bind again, and the
            // controls update in onServiceConnected instead.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioServiceConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Private preferences file that holds the repeat and shuffle modes. It is separate from the
     * activity's getPreferences file, which holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode wherever it is kept: the service, the playlist, the icon and the
     * REPEAT_MODE preference, which is committed synchronously. A null or empty message skips the
     * toast, which is how the menu items call it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist. The service copy
     * is reshuffled only when its order differs from the local one, or when there is no local
     * playlist. The icon and the PLAYLIST_MODE preference are updated too. SEQUENTIAL sets the
     * mode but does no reordering here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored REPEAT_MODE name wins, with OFF when absent. Enum.valueOf never returns null and
     * throws IllegalArgumentException for an unknown name, so the playlist and service fallbacks
     * are reached only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default. An unknown
     * stored name throws rather than falling back.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and the layout manager
     * reports -1. It also stores the playlist's player state name and current index, in the
     * activity's private preferences. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The share item is pinned to the toolbar with an icon when shareActionEnabled is set, and
     * removed otherwise. The refresh item is kept only when needRefreshAction is set. If a refresh
     * started before the menu existed, startProgressWhenReady makes its progress show now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem findItem;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored modes are checked, so
     * changes made with the toolbar buttons show here. Only SEQUENTIAL maps to shuffle off.
     * ONE_TRACK and ALL_TRACKS select their entries, and any other repeat value checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh stores the scroll row and player state before starting a new expansion, so
            // refreshList can restore the position afterwards.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio39485_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39485");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // Repeat choices need a loaded playlist; without one, the item is passed on to the
            // superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers the service's now-playing text, formatted with listening_to and
            // skipped when it equals the no-track string, followed by the URI of a remote current
            // item. Without a service track, the playlist's current item is used. If the text is
            // still empty, the label for selectedIndex fills it.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildShareText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AudioLabels.getLabel(this, this.selectedIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle choices return false, so the superclass also handles the selection after
            // the mode is applied.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop sends the service's stop action when a service is bound and counts as handled
            // either way.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service and a playlist both exist and the service holds the same playlist.
     * Most control updates depend on it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for row i. The group id carries the action and the item id
     * carries the row index: 6 is track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share. Track info needs a non-null item, ringtone also needs telephony, and an invalid index
     * yields an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the row index.
     * Groups 1 to 3 go through the write-settings and storage permission chain, 4 shares and 6
     * opens the track info flow. Groups 11 to 19 download then play, download, cancel a download,
     * play, pause, stop, reset progress or delete the cached copy. Other groups, and an item id of
     * -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            // The write-settings grant is checked first. Once it is held, the
                            // storage permission is checked next; otherwise the user is sent to
                            // grant write settings.
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = buildShareText(selected);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AudioLabels.getLabel(this, this.selectedIndex)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        // Two fresh request codes keep each PendingIntent
                                        // distinct. PendingIntents with equal intents and request
                                        // codes would otherwise be shared, and with flags 0 the
                                        // earlier extras would be kept.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selected.title;
                                        // The play intent carries the row, player type 0, the
                                        // playlist id, the manager prefix and an optional title.
                                        // It is wrapped in a PendingIntent and given to the cache
                                        // service as the autoplay intent for this download.
                                        Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39485_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio39485_PlaylistManager.createLoadIntent(this, "Audio39485_playlist.json");
                                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // With the cache service bound, the download is
                                            // requested directly. Otherwise the same request is
                                            // sent as a DOWNLOAD intent, which also starts the
                                            // cache service.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(selected.uri, false, true, service);
                                            } else {
                                                Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", selected.uri);
                                                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", service);
                                                startService(downloadIntent);
                                            }
                                            getEventName();
                                            getString(R.string.Audio39485_activity_title);
                                            Analytics.trackEvent("Audio", "Play", "Audio39485");
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadUrl(selected.uri);
                                        } else {
                                            Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", selected.uri);
                                            downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                        }
                                    }
                                }
                                break;
                            case 13:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        this.audioCacheService.cancelDownload(selected.uri);
                                    }
                                }
                                break;
                            case 14:
                                playTrack(itemId);
                                getEventName();
                                getString(R.string.Audio39485_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio39485");
                                break;
                            case 15:
                                playTrack(itemId);
                                getEventName();
                                getString(R.string.Audio39485_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio39485");
                                break;
                            // Pause and stop act only when the row is the service's current track
                            // on this same playlist; other rows are ignored.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                }
                                break;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                }
                                break;
                            // Resets the row's saved progress to 0. For the current track on this
                            // playlist the service is also seeked to the start. The list redraws
                            // only if something was reset.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    boolean changed = false;
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setAutoResume(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCached(selected.uri);
                                        } else {
                                            Intent deleteIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", selected.uri);
                                            startService(deleteIntent);
                                        }
                                    }
                                }
                                break;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else if (this.playlist != null) {
                // Track info: the item is stored and progress dialog 3 is opened, and
                // onPrepareDialog then starts the fetch for it.
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    this.trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending request, then takes one of three paths. If WRITE_EXTERNAL_STORAGE is
     * granted (0 is PERMISSION_GRANTED), the sound is set at once. If Android advises a rationale,
     * a dialog explains first. Otherwise the system prompt opens with the media type as request
     * code. Media types 1, 2 and 3 map to 1, 2 and 4, the values of RingtoneManager's
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private void requestStoragePermission(int mediaType, int index) {
        this.pendingPermissionType = mediaType;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE. Only OK
                        // continues to the system prompt, and any other button drops the pending
                        // request.
                        switch (which) {
                            case -2:
                                Audio39485.this.pendingPermissionType = -1;
                                Audio39485.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio39485.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio39485.this.pendingPermissionType);
                                return;
                            default:
                                Audio39485.this.pendingPermissionType = -1;
                                Audio39485.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio39485.this.pendingPermissionType = -1;
                        Audio39485.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, mediaType);
            return;
        }
        switch (mediaType) {
            case 1:
                setTrackAsSound(index, 1);
                break;
            case 2:
                setTrackAsSound(index, 2);
                break;
            case 3:
                setTrackAsSound(index, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * with back reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the media types passed to requestPermissions. A grant (0) sets the
     * sound for pendingTrackIndex, and a denial does nothing. The pending fields are cleared for
     * every request code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Explains why write-settings access is needed. On OK, it opens the system screen for this
     * package with request code 50, and onActivityResult carries the chain on.
     */
    private void requestWriteSettingsPermission(int mediaType, int index) {
        this.pendingPermissionType = mediaType;
        this.pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio39485.this.pendingPermissionType = -1;
                        Audio39485.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                        Audio39485.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio39485.this.pendingPermissionType = -1;
                        Audio39485.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio39485.this.pendingPermissionType = -1;
                Audio39485.this.pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23. Earlier versions grant the right at
        // install, so true is returned there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Ends a fetch. It clears the loader and the pending item, then, through the handler, swaps
     * progress dialog 3 for info dialog 2 with freshly filled fields. The analytics label records
     * whether the item's URL is the last failed one, which it is right after a live stream returns
     * no metadata.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata loadResult) {
        this.trackInfoLoader = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio39485.this.removeDialog(3);
                    Audio39485.this.fillTrackInfo(item, loadResult);
                    Audio39485.this.trackInfoScrollY = 0;
                    Audio39485.this.showingTrackInfo = true;
                    Audio39485.this.showDialog(2);
                    if (Audio39485.this.isNewTrackInfoUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * With metadata, the song title goes below the track title after a blank line, and the stream
     * block lists on-line status, current and unique listeners, peak, maximum and bitrate, one per
     * line. With no metadata, or with StreamMetadata.empty() (compared by identity), only the
     * title is set and the stream block is emptied. Artist, album and year are always cleared, so
     * those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata loadResult) {
        if (loadResult != null && loadResult != StreamMetadata.empty()) {
            String property = System.getProperty("line.separator");
            if (loadResult.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + property + property + loadResult.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            this.trackInfoShoutcast = getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners)) + property
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(loadResult.peakListeners)) + property
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(loadResult.maxListeners)) + property
                    + getString(R.string.metadata_bitrate, Integer.valueOf(loadResult.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private boolean isNewTrackInfoUrl(String url) {
        // True for a non-null URL that differs from the last failed one. While lastInvalidUrl is
        // null, every non-null URL counts as new.
        return url != null && !url.equals(this.lastInvalidUrl);
    }

    /**
     * Dialog 2 is the track info view, and dialog 3 is the indeterminate progress shown while
     * fetching. Both ways of closing dialog 2 clear showingTrackInfo, so it is not reopened after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio39485.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio39485.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch. It also removes the
                // dialog, so the next showDialog(3) builds and prepares it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio39485.this.trackInfoLoader != null) {
                            Audio39485.this.trackInfoLoader.cancel(true);
                            Audio39485.this.trackInfoLoader = null;
                            Audio39485.this.trackInfoItem = null;
                            Audio39485.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each section is shown only when its text is non-empty, and its heading,
        // divider line and text are shown or hidden together.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once the view has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio39485.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // For dialog 3, the fetch that suits the item is started. Because showTrackInfo and
            // the failure paths call removeDialog(3), this runs again for every request.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live-stream URL that failed before skips the network fetch and goes
                    // straight to the dialog without stream details.
                    if (isNewTrackInfoUrl(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(StreamMetadata streamMetadata) {
                                Audio39485.this.trackInfoLoader = null;
                                if (streamMetadata != null) {
                                    Audio39485.this.lastInvalidUrl = null;
                                } else {
                                    // A null result marks this URL as failed, and any non-null
                                    // result clears the mark.
                                    Audio39485.this.lastInvalidUrl = audioItem.uri;
                                }
                                Audio39485.this.showTrackInfo(audioItem, streamMetadata);
                            }
                        };
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
                        this.trackInfoLoader = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(StreamMetadata streamMetadata) {
                        Audio39485.this.trackInfoLoader = null;
                        Audio39485.this.showTrackInfo(audioItem, streamMetadata);
                    }
                };
                // Asset tracks are opened from the APK assets, so their metadata is read through
                // an AssetFileDescriptor.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.trackInfoLoader = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path joins the playlist folder and the URI. For example,
                        // folder music and uri a.mp3 give music/a.mp3, while an empty or missing
                        // folder leaves the URI unchanged.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoLoader = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio39485.this.removeDialog(3);
                                    Audio39485.this.showTrackInfo(audioItem, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read from its URI by FileMetadataTask.
                FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
                this.trackInfoLoader = fileMetadataTask;
                fileMetadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item, the progress dialog is removed and an error toast is shown
            // instead of opening the info dialog.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio39485.this.removeDialog(3);
                        Toast.makeText(Audio39485.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen. If the grant now holds and a request is
        // pending, the chain continues with the storage permission; otherwise the pending request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // True when the device reports a phone type other than PHONE_TYPE_NONE (0), and also when
        // no TelephonyManager is available.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Checks that external storage is mounted, that a playlist exists, that the index is valid and
     * that the item is not a live stream. It refuses a ringtone on a device without telephony, and
     * each failure has its own toast. On success, SetRingtoneService receives the item, the
     * playlist folder and the sound type.
     */
    private void setTrackAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only the sound types 1, 2 and 4. A media type of 3 must already have been mapped to
     * 4, or this throws IllegalArgumentException.
     */
    private String getMediaTypeName(int mediaType) {
        switch (mediaType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + mediaType);
        }
    }

    /**
     * Builds the share line for one item. For example, title T, artist X, no album and year 1999
     * give T (X, 1999), followed by a space and the URI if the item is remote. An item with no
     * title shares its URI. The result is always wrapped in listening_to, even when empty.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A remote item appends its URI after a space; a local item shares only the
                // decorated title.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands the playlist to the service and asks it to play the current index, or
                // 0 without a playlist. Without a service the tap does nothing.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int i = 0;
                        if (this.playlist != null) {
                            i = this.playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", i);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getString(R.string.Audio39485_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio39485");
                        return;
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                // When the service is on this playlist, it changes the track itself. Otherwise
                // only the local current index moves and the list redraws, without starting
                // playback.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new state.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                    // toast for each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Shows progress by expanding the refresh item's action view. If the menu is not built yet,
     * the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Collapses the refresh action view when it exists and clears any pending start, so a later
     * menu build does not show stale progress.
     */
    private void stopRefreshing() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again. When the service plays this playlist, it syncs the maximum,
     * position, elapsed and total time and the title, starts the once-a-second updater while
     * playing and installs the seek listener. Otherwise it resets everything to the idle no-track
     * state and redraws the list. Nothing happens if the layout has no seek bar.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // text is known or the text is the no-track string, so an error message set by
                    // the receiver is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags are handled; setProgress calls from the updater arrive
                        // with fromUser false. The service seeks only for this playlist, but the
                        // elapsed text follows the thumb either way.
                        if (fromUser && Audio39485.this.audioService != null) {
                            if (Audio39485.this.isPlayingPlaylist()) {
                                Audio39485.this.audioService.seekTo(progress);
                            }
                            Audio39485.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load Audio39485_playlist.json if it is no older than maxAge
     * milliseconds. The answer returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.action.LOAD", null, this, Audio39485_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39485_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is set as the manager's current playlist before the SAVE intent is sent, so it
     * is in place when the manager handles the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.action.SAVE", null, this, Audio39485_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39485_playlist.json");
        Audio39485_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only when the caller reports
        // playing and the service plays this playlist.
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A sequential or unknown mode restores the shuffle drawable and dims it. SHUFFLE keeps the
     * drawable and tints it with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable, dimmed for OFF and tinted with the accent for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void showToast(String text) {
        // Empty or null text shows nothing. Otherwise the single cached Toast is updated and shown
        // again.
        if (text != null && text.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(text);
                this.statusToast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // The view is looked up lazily and cached; a layout without it makes the call do nothing.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so the text is still saved
        // and used in comparisons.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void stopTitleBlink() {
        // The timer is stopped only while the elapsed-time view is known. The view is then forced
        // visible in case the last tick hid it.
        if (this.titleBlinkTimer != null && this.currentTimeView != null) {
            this.titleBlinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (this.titleBlinkTimer != null) {
            this.titleBlinkTimer.start();
        }
    }

    /**
     * Zeroes the seek bar, looking it up if onStop dropped it, and shows 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isCachedFileExisting(String path) {
        // Resolves the cache file name through the cache service and checks whether the file
        // exists. A missing service, or a null or empty name, gives false.
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    // Carries the current track and player state over from the service's playlist to the given one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The receivers assign this.playlist to newPlaylist before calling, so this
                // compares the service playlist with the incoming one. If they differ but are the
                // same playlist, the service's current index carries over. When the service's
                // entry at that index is not its current item, the item is looked up in the new
                // list, first as an item and then by URI. For example, service index 3 with its
                // current item found at 5 sets index 5.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A different playlist in the service ends the method here, and the service
                    // keeps what it is playing.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so rows and saved state
                // show whether it is playing, paused or stopped.
                newPlaylist.playerState = this.audioService.getState();
            }
            // A service without a playlist, or one holding the same playlist, receives the new
            // object, so both sides share one index from now on.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        // Redraws both indicators from the stored preferences, not from the playlist, so they
        // match what the menu shows.
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
