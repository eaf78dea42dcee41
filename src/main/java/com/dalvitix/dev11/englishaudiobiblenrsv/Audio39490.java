/*
 * Shows one fixed audio playlist in a RecyclerView above a control bar, and drives playback
 * through a bound AudioService while a bound AudioCacheService keeps per-track download records.
 * The playlist is built from resource arrays, or, when expandable, loaded or expanded by
 * Audio39490_PlaylistManager. The manager hands the playlist back through a static cache and
 * reports the outcome by local broadcast, which PlaylistManagerReceiver applies. Service state
 * reaches the bar through AudioServiceReceiver and a one-second progress loop, and the bar mirrors
 * the service only while the service holds this activity's playlist. onStart binds the services
 * and registers the receivers, and onStop undoes both.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio39490 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {
    /**
     * Shared by every instance; isAdEnabled asks it whether the "none" feature key is enabled for
     * this activity.
     */
    private static AndromoActivity.ActivityHelper featureHelper = new AndromoActivity.ActivityHelper();
    private static boolean firstLaunch = true;
    /**
     * Local in-process broadcast bus, obtained in onCreate. Every receiver below is registered on
     * it in onStart and unregistered in onStop, so broadcasts sent while the activity is stopped
     * are not seen here.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The receiver fields double as registration flags: non-null means registered. onStop nulls
     * each one after unregistering it, so the next onStart registers a fresh receiver.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the binder in cacheConnection. CacheRefreshTask, isCached and several context-menu
     * actions read it, and some of those actions fall back to sending intents to AudioCacheService
     * when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * True only between cacheConnection's onServiceConnected and onStop or a disconnect; onStart
     * binds again whenever it is false.
     */
    private boolean cacheServiceBound;
    private CacheRefreshTask cacheTask;
    private int controlsBackgroundColor;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * These fields hold the contents of the track-info dialog (id 2). applyTrackInfo fills them
     * and onPrepareDialog reads them. onSaveInstanceState and onCreate carry them across
     * recreation, so the dialog can be rebuilt without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched behind progress dialog 3; non-null means a fetch is
     * pending. It is saved as a Parcelable under "GettingTrackInfo", and onCreate treats its
     * presence in the bundle as a track-info restore.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task for pendingItem. The progress dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo clears it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI compared in isNotLastBadHtml. A live stream whose URI equals it gets empty metadata at
     * once instead of a fetch, and the analytics label switches to the invalid case. It is
     * volatile so reads see writes made on other threads.
     */
    volatile String lastBadHtml;
    private boolean retainingInstance;
    /**
     * When true, a later service connection or adapter refresh starts track 0. onCreate sets it
     * false, and each consumer clears it after use.
     */
    private boolean autoPlayPending;
    /**
     * The refresh action item captured in onCreateOptionsMenu. It is null when the menu has no
     * refresh item or has not been created yet; start/stopRefreshAnimation act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it true only for expandable
     * playlists, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Deferred spinner request. It is set when a refresh starts before the menu exists, and
     * onCreateOptionsMenu consumes it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the playlist goes through Audio39490_PlaylistManager (load, expand, save) instead of
     * being built directly from resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * This activity's playlist. After the service connects it may be replaced by the service's own
     * instance when both describe the same playlist.
     */
    private Playlist playlist;
    private AudioService audioService;
    private MetadataLoader pendingLoad;
    /**
     * True while the track-info dialog should be visible. showTrackInfo sets it, and the dialog's
     * OK and cancel listeners clear it. It is saved, so onCreate can tell that a restore is in
     * progress.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * View references are looked up lazily on first use and then cached. onStop clears
     * trackTitleView and seekBar so they are found again, which also makes refreshPlayerState
     * reload the title from the service.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single reused Toast, so repeated messages replace each other instead of queueing.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and skip buttons, the title and time texts, and the active mode
     * icons. applyColors replaces this starting value only when an accent colour is passed or the
     * toolbar theme attribute resolves.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the idle shuffle and repeat indicators. applyColors derives it from primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected. bindingRequested is raised as soon as
     * bindService is called, so onStart does not bind a second time while the connection is
     * pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * With these starting values the track menu offers share, but not the ringtone, notification
     * or alarm entries.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether the options-menu share item is shown as an always-visible action with an icon; false
     * removes the item from the menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-time blink. The blink runnable hides the current time when this is false
     * and shows it when true, then flips the flag.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Player type, read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Index passed to AudioLabels.getLabel when a share text comes out empty.
     */
    int currentIndex = -1;
    /**
     * A context-menu request parked while permission dialogs or the write-settings screen are
     * open; -1 in both fields means nothing is pending.
     */
    private int pendingGroup = -1;
    private int pendingItemId = -1;
    /**
     * Created on the thread that constructs the activity. Runnables posted from task callbacks
     * therefore run on that thread's looper, where the dialogs are changed.
     */
    private final Handler handler = new Handler();
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. The receivers
     * compare it with the no_track string to decide whether to blank the title, and it survives
     * recreation.
     */
    private String statusText;
    /**
     * The "AutoPlayTrack" extra from the launching intent, -1 for none. It is consumed once, by
     * whichever of onServiceConnected or refreshAdapter first sees both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    /**
     * Mirrors AudioService broadcasts onto the control bar and the list. Every action is ignored
     * unless the service currently holds this activity's playlist, so playback of another playlist
     * does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                    intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
                    // name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Playing:
                            // Playing: refreshPlayerState reloads the duration, title and position
                            // and starts the one-second progress loop. The blink stops so the time
                            // stays visible.
                            Audio39490.this.refreshPlayerState();
                            Audio39490.this.updatePlayButtons(true);
                            Audio39490.this.stopBlink();
                            break;
                        case Paused:
                            // Paused: show the play button and blink the current time until
                            // playback resumes or stops.
                            Audio39490.this.updatePlayButtons(false);
                            Audio39490.this.pauseBlink();
                            break;
                        case Preparing:
                            // Preparing: show the now-playing text early and reset the position to
                            // 0:00. The pause button shows because playback is about to start.
                            if (Audio39490.this.audioService != null) {
                                Audio39490.this.setTrackTitle(Audio39490.this.audioService.getNowPlayingText());
                            }
                            Audio39490.this.updatePlayButtons(true);
                            Audio39490.this.stopBlink();
                            if (Audio39490.this.seekBar != null) {
                                Audio39490.this.seekBar.setProgress(0);
                            }
                            Audio39490.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // Stopped: clear the position and blank the title, unless the title
                            // already reads no_track, which is kept.
                            Audio39490.this.resetProgress();
                            Audio39490.this.updatePlayButtons(false);
                            Audio39490.this.stopBlink();
                            if (Audio39490.this.statusText != null && !Audio39490.this.statusText.equals(Audio39490.this.getString(R.string.no_track))) {
                                Audio39490.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows, so the adapter can repaint its
                    // per-track playing and paused marks.
                    RecyclerView.Adapter adapter = Audio39490.this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                    // Positions use the same units as the seek bar's max, which refreshPlayerState
                    // sets from getDuration. TimeFormatter turns them into the time text.
                    if (Audio39490.this.seekBar != null) {
                        int pos = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                        Audio39490.this.seekBar.setProgress(pos);
                        Audio39490.this.setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While the service is stopped, non-empty text
                    // blanks the title instead, unless the title already reads no_track. For
                    // example, a late title broadcast after Stop leaves an empty title rather than
                    // the old track name.
                    if (text == null || text.length() == 0) {
                        text = Audio39490.this.getString(R.string.no_track);
                    } else if (Audio39490.this.audioService != null && Audio39490.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio39490.this.statusText != null && !Audio39490.this.statusText.equals(Audio39490.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Audio39490.this.setTrackTitle(text);
                } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                        // A missing error message leaves the current title in place.
                        String text2 = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                        if (text2 != null) {
                            Audio39490.this.setTrackTitle(text2);
                        }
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
     * Applies results from Audio39490_PlaylistManager. The manager passes the playlist itself
     * through its static cache and signals only the outcome by broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39490.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service only takes the loaded playlist when it has none or already plays this one.
                boolean playing = !(Audio39490.this.audioService == null || (Audio39490.this.audioService.getPlaylist() != null && !Audio39490.this.audioService.getPlaylist().isSamePlaylist(Audio39490.this.playlist)));
                // The modes are read from preferences before the swap, so the user's stored
                // shuffle and repeat choices override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = Audio39490.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio39490.this.getShuffleMode();
                Playlist loaded = Audio39490_PlaylistManager.getCachedPlaylist();
                if (loaded != null) {
                    Audio39490.this.playlist = loaded;
                    Audio39490.this.playlist.repeatMode = repeatMode;
                    Audio39490.this.playlist.shuffleMode = shuffleMode;
                    // applyPlaylist carries the service's current track and player state over to
                    // the new instance before the list and the mode icons redraw.
                    Audio39490.this.applyPlaylist(Audio39490.this.playlist);
                    Audio39490.this.refreshAdapter();
                    Audio39490.this.refreshModeIcons();
                    // Only the loaded branch writes the playlist back. The expanded branch does
                    // not, because expandPlaylist already asks the manager to save after
                    // expanding.
                    Audio39490.this.savePlaylist();
                    if (playing) {
                        Audio39490.this.audioService.setPlaylist(Audio39490.this.playlist);
                        Audio39490.this.audioService.startPosition = 0;
                    }
                    Audio39490.this.refreshPlayerState();
                    // A paused service on this playlist gets the blinking time back;
                    // refreshPlayerState does not start the blink itself.
                    if (Audio39490.this.audioService != null && Audio39490.this.isCurrentPlaylistPlaying() && Audio39490.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio39490.this.pauseBlink();
                    }
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist came back, so the playlist is expanded from the resource
                // arrays instead; expandPlaylist also starts the refresh spinner.
                Audio39490.this.expandPlaylist();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39490.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing2 = !(Audio39490.this.audioService == null || (Audio39490.this.audioService.getPlaylist() != null && !Audio39490.this.audioService.getPlaylist().isSamePlaylist(Audio39490.this.playlist)));
                Playlist.RepeatMode repeatMode2 = Audio39490.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio39490.this.getShuffleMode();
                Playlist expanded = Audio39490_PlaylistManager.getCachedPlaylist();
                if (expanded != null) {
                    Audio39490.this.playlist = expanded;
                    Audio39490.this.playlist.repeatMode = repeatMode2;
                    Audio39490.this.playlist.shuffleMode = shuffleMode2;
                    Audio39490.this.applyPlaylist(Audio39490.this.playlist);
                    Audio39490.this.refreshAdapter();
                    Audio39490.this.refreshModeIcons();
                    if (playing2) {
                        Audio39490.this.audioService.setPlaylist(Audio39490.this.playlist);
                        Audio39490.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops after any expansion result, including one whose cached
                // playlist is null.
                Audio39490.this.stopRefreshAnimation();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39490.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                // Only expansion errors stop the spinner; load and save errors are dropped without
                // feedback. PlaylistStatus.valueOf throws for a status name it does not know.
                if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39490.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusStr = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                    if (statusStr != null) {
                        switch (PlaylistStatus.valueOf(statusStr)) {
                            case ERROR_EXPANDING:
                                Audio39490.this.stopRefreshAnimation();
                                return;
                            case ERROR_LOADING:
                                return;
                            case ERROR_SAVING:
                                return;
                            default:
                                break;
                        }
                    }
                    return;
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
     * Reconciles the cache service's per-track records with the files on disk and, when the player
     * is bound, with live playback state. It runs on a background thread. The Boolean result says
     * whether any record changed, so onPostExecute knows to redraw the list. The activity field
     * must be set before execute.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio39490 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            // Without a playlist or a cache service there is nothing to reconcile, and the result
            // is false.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
                return new Boolean(false);
            }
            // Both cache settings are read once per run, so a change made during a run applies to
            // the next one.
            boolean enabled = CacheSettings.isCacheEnabled();
            boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When another playlist is playing, AudioItem.empty() stands in for the current
                // track, so isSameAs matches no item here.
                AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int n = activity.playlist.size();
                boolean changed2 = false;
                for (int i = 0; i < n && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String trackUri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);
                        if (activity.cacheService.containsItem(trackUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                            // The record is not marked saved but is in the DOWNLOADED state. If
                            // caching is enabled and the file exists, it is marked saved;
                            // otherwise its state falls back to NONE. Either way the list needs a
                            // redraw.
                            if (!cacheItem.cached) {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    changed2 = true;
                                    if (!(enabled && activity.isCached(cacheItem.fileName))) {
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setSaved(trackUri, true);
                                    }
                                }
                            } else if (!(enabled && activity.isCached(cacheItem.fileName))) {
                                // The record is marked saved, but caching is off or the file is
                                // gone, so it is unmarked.
                                changed2 = true;
                                activity.cacheService.setSaved(trackUri, false);
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED records are acted on only when auto-download is enabled: a
                            // download starts for downloadable, non-live items. Otherwise, a
                            // PLAYING or STREAMING mark on any track other than the service's
                            // current track of this playlist is reset to STOPPED.
                            if (!queueEnabled || state != CacheItem.CacheState.QUEUED) {
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentTrack)) {
                                    changed2 = true;
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                }
                            } else if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.downloadUrl(item.uri);
                            }
                        }
                        // The service's current track is marked STREAMING, PLAYING or PAUSED from
                        // the live player even if it had no cache record. A stopped player leaves
                        // its mark unchanged.
                        if (samePlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                                }
                                changed2 = true;
                            } else if (activity.audioService.isPaused()) {
                                changed2 = true;
                                activity.cacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                            }
                        }
                    }
                }
                // Starting a queued download does not count as a change.
                return new Boolean(changed2);
            }
            // No player is bound, so only the saved-file checks run, with the same rules as above.
            int n2 = activity.playlist.size();
            for (int i2 = 0; i2 < n2 && !isCancelled(); i2++) {
                AudioItem item2 = activity.playlist.getItem(i2);
                if (item2 != null) {
                    String trackUri2 = item2.uri;
                    if (activity.cacheService.containsItem(trackUri2)) {
                        CacheItem cacheItem2 = activity.cacheService.getCacheItem(trackUri2);
                        if (!cacheItem2.cached) {
                            if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            changed = true;
                            if (!(enabled && activity.isCached(cacheItem2.fileName))) {
                                activity.cacheService.setState(trackUri2, CacheItem.CacheState.NONE);
                            } else {
                                activity.cacheService.setSaved(trackUri2, true);
                            }
                        } else if (!(enabled && activity.isCached(cacheItem2.fileName))) {
                            changed = true;
                            activity.cacheService.setSaved(trackUri2, false);
                        } else {
                            continue;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled run or a run with no change leaves the list as it is.
            if (!isCancelled() && changed.booleanValue() && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection to AudioService. On connect it takes the service instance from the binder, syncs
     * the bar, reconciles the two playlists and runs any pending auto-play once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The instance comes from the binder's serviceRef; the steps below still check
            // audioService for null.
            Audio39490.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio39490.this.serviceBound = true;
            Audio39490.this.refreshPlayerState();
            if (Audio39490.this.audioService != null && Audio39490.this.isCurrentPlaylistPlaying() && Audio39490.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio39490.this.pauseBlink();
            }
            // Playlist reconciliation. An empty service receives this playlist. A service holding
            // the same playlist lends its instance to this activity and to the adapter, so both
            // share one current index and shuffle order. A service holding a different playlist is
            // left alone.
            if (!(Audio39490.this.playlist == null || Audio39490.this.audioService == null)) {
                Playlist servicePlaylist = Audio39490.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio39490.this.audioService.setPlaylist(Audio39490.this.playlist);
                    Audio39490.this.audioService.startPosition = 0;
                    Audio39490.this.audioService.setAutoResume(false);
                } else if (Audio39490.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio39490.this.playlist = servicePlaylist;
                    Audio39490.this.audioService.startPosition = 0;
                    Audio39490.this.audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio39490.this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist; active playback and a paused track of this playlist are not
                // interrupted. The request is cleared either way. For example, AutoPlayTrack 3
                // arriving while something plays is dropped rather than retried.
                if (Audio39490.this.autoPlayTrack >= 0) {
                    if (Audio39490.this.audioService.isStopped() || (Audio39490.this.audioService.isPaused()
                            && !Audio39490.this.playlist.isSamePlaylist(Audio39490.this.audioService.getPlaylist()))) {
                        Audio39490.this.playTrack(Audio39490.this.autoPlayTrack);
                    }
                    Audio39490.this.autoPlayTrack = -1;
                    Audio39490.this.autoPlayPending = false;
                } else if (Audio39490.this.autoPlayPending) {
                    // A pending start-from-the-top request plays track 0 without the
                    // stopped/paused check used above.
                    Audio39490.this.playTrack(0);
                    Audio39490.this.autoPlayPending = false;
                }
            }
            Audio39490.this.refreshModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio39490.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio39490.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio39490.this.cacheServiceBound = true;
            // On every connect, the merge runs before the current file is switched.
            Audio39490.this.cacheService.mergeAndDelete("audio_cache.dat");
            Audio39490.this.cacheService.setCurrentFile("Audio39490_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio39490.this.cacheServiceBound = false;
            Audio39490.this.pendingLoad = null;
        }
    };
    /**
     * Blink step run by BlinkTimer while paused. It sets visibility from timeBlinkVisible and then
     * flips the flag. Starting from false, the first step hides the time, the next shows it, and
     * so on. stopBlink forces the time visible but leaves the phase as it was.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio39490.this.currentTimeView != null) {
                if (Audio39490.this.timeBlinkVisible) {
                    Audio39490.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio39490.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio39490.this.timeBlinkVisible = !Audio39490.this.timeBlinkVisible;
            }
        }
    });
    /**
     * Progress loop: it reads the position, updates the bar and the time text, and reposts itself
     * on the seek bar 1000 ms later while the service is playing. It ends by itself once playback
     * stops or the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio39490.this.audioService != null && Audio39490.this.seekBar != null) {
                int pos = Audio39490.this.audioService.getPosition();
                // A position of -1 shows 0:00.
                if (pos != -1) {
                    Audio39490.this.seekBar.setProgress(pos);
                    Audio39490.this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    Audio39490.this.seekBar.setProgress(pos);
                    Audio39490.this.setCurrentTimeText("0:00");
                }
                if (Audio39490.this.audioService.isPlaying()) {
                    Audio39490.this.seekBar.postDelayed(Audio39490.this.progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected final boolean isAdEnabled() {
        // Ads follow featureHelper's answer for the "none" feature key.
        return featureHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39490_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen and restores dialog and title state from the bundle. It then gets the
     * playlist in one of three ways. It waits for a load or expansion already running in the
     * manager, or asks the manager to load the saved JSON for expandable playlists, or builds the
     * playlist directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39490_activity_title);
        // The control bar is a ViewStub. An inflated id of -1 (View.NO_ID) keeps the id set in the
        // music_controls layout. If inflation returns null, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is optional in the layout. Only buttons that exist get this activity as
        // their click listener, and play and pause are cached for updatePlayButtons.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the rows do not resize the list
        // itself.
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        // The restore keys match onSaveInstanceState. A pending track-info fetch also counts as
        // restoring track info, which later makes loadPlaylist use a max age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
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
                // The restored title is shown at once, before the service connects.
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation after a rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is already loading or expanding, for example a request started before a
        // rotation, no new request is made; its broadcast will deliver the playlist.
        boolean expanding = Audio39490_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39490_track_types, R.array.Audio39490_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 86400000 ms, which is 24 hours, on a normal start, and 0 while
                // track info is shown or being restored.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays and shown at once, without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio39490/playlist_342287_214224_39490";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio39490_track_files, R.array.Audio39490_track_titles, R.array.Audio39490_track_descriptions, R.array.Audio39490_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else if (savedInstanceState == null) {
            // On a fresh start with the manager busy, the flag is computed again; on a restore,
            // both flags already came from the bundle. The chained assignment gives
            // needRefreshAction and playlistExpandable the same value.
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39490_track_types, R.array.Audio39490_track_files);
        }
        // Only an expansion, not a plain load, shows the refresh spinner.
        if (expanding && Audio39490_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 means the colours are derived from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Derives the primary and secondary tints and applies them to the control bar. accentColor -1
     * means the toolbar theme's text colour is used for primary. Secondary starts as primary and
     * becomes ThemeUtils.getSecondaryTextColor's result when the theme attribute resolves.
     */
    private void applyColors(int accentColor) {
        if (accentColor == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeAttr));
            }
        } else {
            this.primaryColor = accentColor;
        }
        this.secondaryColor = this.primaryColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, attr), this.primaryColor);
        }
        // Play, pause, the skip buttons, the title and both time texts get primary. The shuffle
        // and repeat indicators get secondary, their idle look, until the icon update methods tint
        // an active mode.
        ImageView imgButton = (ImageView) findViewById(R.id.play);
        if (imgButton != null) {
            imgButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imgButton = (ImageView) findViewById(R.id.pause);
        if (imgButton != null) {
            imgButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }
        imgButton = (ImageView) findViewById(R.id.prev);
        if (imgButton != null) {
            imgButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imgButton = (ImageView) findViewById(R.id.next);
        if (imgButton != null) {
            imgButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imgButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgButton != null) {
            imgButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imgButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgButton != null) {
            imgButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }
    }

    /**
     * A controlsColor of -1 leaves the bar background unchanged; the accent colour always goes
     * through applyColors.
     */
    @Override
    protected final void applyThemeColors(int controlsColor, int accentColor) {
        if (controlsColor != -1) {
            this.controlsBackgroundColor = controlsColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyColors(accentColor);
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the three local receivers. onStop undoes each step, so
     * this runs again on every return to the foreground.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // The START intent with PLAYER_TYPE 0 is the binding intent. Flag 1 is BIND_AUTO_CREATE,
        // which creates the service if it is not running.
        if (!(this.serviceBound || this.bindingRequested)) {
            this.bindingRequested = true;
            Intent serviceIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.playerConnection, 1);
        }
        if (!this.cacheServiceBound) {
            // cacheServiceBound becomes true only when the connection arrives.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            // All filters carry the DEFAULT category. A receiver is created only when its field is
            // null, that is, on the first start or after onStop.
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
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39490.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39490.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39490.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Before the connection arrives, audioService may be null, which shows the no-track state.
        refreshPlayerState();
    }

    /**
     * Applies only to manager-backed playlists. A previous expansion is repeated, and a saved
     * playlist is reloaded if it is no older than 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39490_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // The scroll position and the current track go to preferences on every pause.
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding. Then it cancels
     * background work, unbinds both services, unregisters the receivers and forgets the cached
     * title view and seek bar.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio39490_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Once it is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so a stopped
        // screen's list is not redrawn.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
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
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Nulling trackTitleView makes the next refreshPlayerState take the title from the service
        // again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any track-info fetch and drops the service reference. The blink timer is stopped
        // so it no longer touches the time view.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a recreation caused by a configuration change; onPause clears the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken only while the track-info dialog is showing. Otherwise the
        // key is absent, and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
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
     * Asks Audio39490_PlaylistManager to rebuild the playlist from resource arrays. First, a
     * playlist built without addTracks, carrying only the path, modes and owner, goes into the
     * manager's static cache. The intent then carries the four array ids, the JSON file name and
     * the save-after-expanding flag. The spinner runs until an EXPANDED or ERROR_EXPANDING
     * broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39490.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39490_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio39490/playlist_342287_214224_39490";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio39490_PlaylistManager.setCachedPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39490_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39490_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39490_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39490_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39490_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity in all three listener roles, or else
     * points the existing adapter at the current playlist. Then it restores the saved scroll row
     * and runs any pending auto-play.
     */
    private void refreshAdapter() {
        if (this.recycler != null) {
            PlaylistAdapter adapter;
            if (this.recycler.getAdapter() == null) {
                this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio39490));
            } else {
                adapter = (PlaylistAdapter) this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // The scroll position lives in the activity's own preferences (getPreferences), a
            // different file from the one getPrefs returns.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Same auto-play rule as onServiceConnected, but it applies only when the service is
            // already bound. Whichever of the two first runs with both a playlist and the service
            // consumes the request.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    // Unlike in onServiceConnected, start-from-the-top here also waits for a
                    // stopped service or for one paused on another playlist.
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    this.autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Negative indexes, such as RecyclerView's NO_POSITION, are ignored. Each play is logged as an
     * "Audio"/"Play" analytics event.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
            buildEventPrefix();
            getString(R.string.Audio39490_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio39490");
        }
    }

    /**
     * Plays track index of this playlist. The cursor moves on this playlist first, so the row can
     * be highlighted even without a service. Actual playback needs both an adapter row at index
     * and a service. The service receives this playlist with start position 0 and auto-resume off,
     * and then a play intent carrying TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            // Sent with startService rather than only through the binding: a started service keeps
            // running after this activity unbinds in onStop.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
            startService(intent);
            // Forgetting the title view makes the following refreshPlayerState load the new
            // track's title from the service.
            this.trackTitleView = null;
            if (this.serviceBound) {
                refreshPlayerState();
            } else {
                // Not bound yet, so the service is bound with the same play intent;
                // onServiceConnected then syncs the bar.
                this.bindingRequested = true;
                bindService(intent, this.playerConnection, 1);
            }
        }
    }

    /**
     * Private preferences file that holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist, the indicator and preferences, and
     * commit writes it synchronously. A non-empty message is toasted, so menu selections, which
     * pass null, are silent while indicator taps are announced.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist. SHUFFLE reshuffles
     * this playlist. The service's playlist is reshuffled only when this playlist is null or
     * hasSameOrder reports a different order. SEQUENTIAL does not reorder anything here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffle);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored mode wins, with OFF as the default when nothing is stored; valueOf throws for a
     * stored name that is not a RepeatMode. The playlist, service and OFF fallbacks apply only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (this.playlist != null) {
                repeat = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeat = this.audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same rules as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (this.playlist != null) {
                shuffle = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffle = this.audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible and
     * findFirstCompletelyVisibleItemPosition returns -1. It also saves the playlist's player-state
     * name and current index.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share stays an always-visible action while shareActionEnabled is set. The refresh item
     * exists only when needRefreshAction is set, and a spinner requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The final menu set-up is left to the base-class helper.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, checks the submenu radio items that match the stored modes. Any
     * shuffle mode other than SEQUENTIAL checks the "on" item, and any repeat mode other than
     * ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem subMenuItem;
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll row first, then expands the playlist again, logging one
            // event with a label and one without.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventPrefix();
                getString(R.string.Audio39490_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39490");
                Analytics.trackEvent("Audio", "Refresh", null);
                result = true;
                break;
            // This item only shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The repeat choices need a playlist. Without one, result stays false and the item
            // falls through to the base class.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            // The shuffle choices apply even without a playlist, and they leave result false, so
            // the base class also sees the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                result = true;
                break;
            // Share text comes from the first source that applies. With a service track, it is the
            // listening_to text for the now-playing title, skipped when empty or no_track, plus
            // the URI for remote items. Otherwise it is buildShareText for this playlist's current
            // item. If still empty, it is the listening_to text for AudioLabels' label of
            // currentIndex.
            case R.id.share: {
                String trackDescription = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = this.audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription = trackDescription + " ";
                        }
                        trackDescription = trackDescription + trackItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackDescription = buildShareText(this.playlist.getCurrentItem());
                }
                String shareText = trackDescription.length() == 0 ? getString(R.string.listening_to, AudioLabels.getLabel(this, this.currentIndex)) : trackDescription;
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(sendIntent);
                result = true;
                break;
            }
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True whenever the service holds the same playlist as this activity, whether that playlist is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Builds a track's long-press menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected decodes. An invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; see isPhoneCapable.
            if (this.ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the track index taken from the item id. Items with id -1
     * and unknown groups go to the base class; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId != 6) {
            Intent intent = null;
            boolean sameTrack;
            switch (groupId) {
                // Groups 1 to 3: when system settings are writable, go straight to the
                // storage-permission step. Otherwise ask for write-settings access first, and
                // onActivityResult continues with the storage step.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                            break;
                        }
                        requestSettingsPermission(1, trackIndex);
                        break;
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                            break;
                        }
                        requestSettingsPermission(2, trackIndex);
                        break;
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                            break;
                        }
                        requestSettingsPermission(3, trackIndex);
                        break;
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String trackDescription = buildShareText(selectedItem);
                                String shareText = trackDescription.length() == 0 ? getString(R.string.listening_to, AudioLabels.getLabel(this, this.currentIndex)) : trackDescription;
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
                // Group 11, download then play, applies only to downloadable, non-live items. It
                // builds a PLAY intent for this track carrying the playlist id, the manager action
                // prefix, the title and a PendingIntent that reloads the playlist JSON. It wraps
                // that intent in a PendingIntent and hands it, with the download, to the cache
                // service, directly or by DOWNLOAD intent.
                case 11:
                    if (this.playlist != null) {
                        AudioItem selectedItem3 = this.playlist.getItem(trackIndex);
                        if (selectedItem3 != null && selectedItem3.isDownloadable() && !selectedItem3.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct; PendingIntents with equal intents and the same request
                            // code are otherwise reused.
                            int pendingAction = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String trackTitle = selectedItem3.title;
                            Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39490_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio39490_PlaylistManager.createLoadIntent(this, "Audio39490_playlist.json");
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, pendingAction, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(selectedItem3.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", selectedItem3.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                buildEventPrefix();
                                getString(R.string.Audio39490_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio39490");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Group 12 only downloads. Group 13 cancels a download and needs a bound cache
                // service.
                case 12:
                    if (this.playlist != null) {
                        AudioItem selectedItem4 = this.playlist.getItem(trackIndex);
                        if (selectedItem4 != null && selectedItem4.isDownloadable() && !selectedItem4.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadUrl(selectedItem4.uri);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", selectedItem4.uri);
                            downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem selectedItem5 = this.playlist.getItem(trackIndex);
                        if (selectedItem5 != null) {
                            this.cacheService.cancelDownload(selectedItem5.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track.
                case 14:
                    playTrack(trackIndex);
                    buildEventPrefix();
                    getString(R.string.Audio39490_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39490");
                    break;
                case 15:
                    playTrack(trackIndex);
                    buildEventPrefix();
                    getString(R.string.Audio39490_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39490");
                    break;
                // Groups 16 and 17 pause or stop, but only when the row is the service's current
                // track of this playlist.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        sameTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                        if (sameTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        sameTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                        if (sameTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                // Group 18 restarts from the beginning. The current track is also sought back to
                // 0, while any other track only has its stored progress reset. The list redraws if
                // anything changed.
                case 18:
                    boolean dataSetChanged = false;
                    if (this.audioService != null && this.playlist != null) {
                        sameTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                        if (sameTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            }
                            dataSetChanged = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            dataSetChanged = true;
                        }
                        if (dataSetChanged) {
                            RecyclerView.Adapter adapter = this.recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached copy, directly or by DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem selectedItem6 = this.playlist.getItem(trackIndex);
                        if (selectedItem6 != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCached(selectedItem6.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", selectedItem6.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else if (this.playlist != null) {
            // Group 6, track info: the item is parked and progress dialog 3 is shown, and that
            // dialog's onPrepareDialog starts the fetch.
            AudioItem selected = this.playlist.getItem(trackIndex);
            if (selected != null) {
                selected.type.isLiveStream();
                this.pendingItem = selected;
                showDialog(3);
            }
        }
        return true;
    }

    /**
     * Parks the request first. If the permission is already granted (0 is PERMISSION_GRANTED), it
     * acts at once and clears the request. If a rationale is due, it shows one first; otherwise it
     * asks directly. The request code is the group, so onRequestPermissionsResult maps groups 1, 2
     * and 3 to ringtone types 1, 2 and 4.
     */
    private void requestStoragePermission(int group, int itemId) {
        this.pendingGroup = group;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            switch (group) {
                case 1:
                    setRingtoneFromTrack(itemId, 1);
                    break;
                case 2:
                    setRingtoneFromTrack(itemId, 2);
                    break;
                case 3:
                    setRingtoneFromTrack(itemId, 4);
                    break;
                default:
                    break;
            }
            this.pendingGroup = -1;
            this.pendingItemId = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // -1 is the positive button and -2 the negative. Only the positive button
                    // keeps the parked request and asks for the permission.
                    switch (which) {
                        case -2:
                            Audio39490.this.pendingGroup = -1;
                            Audio39490.this.pendingItemId = -1;
                            return;
                        case -1:
                            ActivityCompat.requestPermissions(Audio39490.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio39490.this.pendingGroup);
                            return;
                        default:
                            Audio39490.this.pendingGroup = -1;
                            Audio39490.this.pendingItemId = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio39490.this.pendingGroup = -1;
                    Audio39490.this.pendingItemId = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, group);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * The request code is the group from requestStoragePermission. A grant runs the parked action
     * and a denial does nothing. The parked request is cleared in every case, including for
     * unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromTrack(this.pendingItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromTrack(this.pendingItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromTrack(this.pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permission, grantResults);
                break;
        }
        this.pendingGroup = -1;
        this.pendingItemId = -1;
    }

    /**
     * Parks the request and explains why it is needed. The positive button opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles.
     */
    private void requestSettingsPermission(int group, int itemId) {
        this.pendingGroup = group;
        this.pendingItemId = itemId;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio39490.this.pendingGroup = -1;
                        Audio39490.this.pendingItemId = -1;
                        return;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                        Audio39490.this.startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        Audio39490.this.pendingGroup = -1;
                        Audio39490.this.pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio39490.this.pendingGroup = -1;
                Audio39490.this.pendingItemId = -1;
            }
        });
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the result is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called from the fetch tasks' listener. It clears the pending fetch at once. Then, on the
     * handler's thread, it removes progress dialog 3, stores the info, resets the scroll offset
     * and shows dialog 2. The analytics label records whether the URI matched lastBadHtml.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio39490.this.removeDialog(3);
                    Audio39490.this.applyTrackInfo(item, result);
                    Audio39490.this.trackInfoScrollY = 0;
                    Audio39490.this.showingTrackInfo = true;
                    Audio39490.this.showDialog(2);
                    if (Audio39490.this.isNotLastBadHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * A null URI returns false, the same result as a match.
     */
    private boolean isNotLastBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the indeterminate fetch progress; other ids go
     * to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing with OK or by cancelling clears showingTrackInfo, so the dialog
                        // is not saved as open.
                        Audio39490.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio39490.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops and forgets the fetch only when one
                        // is running.
                        if (Audio39490.this.pendingTask != null) {
                            Audio39490.this.pendingTask.cancel(true);
                            Audio39490.this.pendingTask = null;
                            Audio39490.this.pendingItem = null;
                            Audio39490.this.removeDialog(3);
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
     * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * fetch for pendingItem, so each preparation starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // An empty or missing title shows the track_has_no_title text.
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section (artist, album, year, shoutcast, description) shows its
                // heading, divider and text together, and only when the value is non-empty.
                // applyTrackInfo always clears artist, album and year, so those sections stay
                // hidden for freshly fetched info.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView data = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (data != null) {
                        data.setText(this.trackInfoArtist);
                        data.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                data = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (data != null) {
                        data.setText(this.trackInfoAlbum);
                        data.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                data = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (data != null) {
                        data.setText(this.trackInfoYear);
                        data.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                data = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (data != null) {
                        data.setText(this.trackInfoShoutcast);
                        data.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                data = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (data != null) {
                        data.setText(this.trackInfoDescription);
                        data.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, after the text has
                        // been laid out, so the view can scroll that far.
                        final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, Audio39490.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams query stream metadata unless their URI matches lastBadHtml; in that
                // case empty metadata is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNotLastBadHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoTask.Listener liveHandler = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(StreamMetadata result) {
                                Audio39490.this.showTrackInfo(item, result);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(liveHandler);
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoTask.Listener fileHandler = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(StreamMetadata result) {
                        Audio39490.this.showTrackInfo(item, result);
                    }
                };
                // Asset items open a descriptor under the playlist folder; for example, folder "a"
                // and URI "t.mp3" give "a/t.mp3". A null or empty folder uses the URI alone. A
                // failed open clears the fetch and closes the progress dialog.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileHandler);
                    this.pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio39490.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item reads its metadata from its URI.
                FileMetadataTask fileTask = new FileMetadataTask(fileHandler);
                this.pendingTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item: the progress dialog is closed and the error is logged.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio39490.this.removeDialog(3);
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Return from the write-settings screen (request 50). resultCode is not used; the permission
     * is checked again instead. If it is now granted, the parked request continues to the storage
     * step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingGroup == -1 || this.pendingItemId == -1)) {
                    requestStoragePermission(this.pendingGroup, this.pendingItemId);
                }
            } else {
                this.pendingGroup = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as capable; phone type 0 (PHONE_TYPE_NONE) does not.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Sends the track and the playlist folder to SetRingtoneService as ringtone type 1,
     * notification 2 or alarm 4. It needs mounted external storage and a valid, non-live item, and
     * type 1 also needs telephony. Each failure is reported by a toast.
     */
    private void setRingtoneFromTrack(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneCapable() || type != 1) {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are valid; the callers in this class pass no other values.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, and drops the brackets when
     * all three are empty. It then appends the URI for remote items; with no title, the URI alone
     * is used. For example, title T, artist A, no album and year Y give "T (A, Y)". The result is
     * always wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                trackDescription = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                trackDescription = item.uri;
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Handles the control bar buttons.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and plays its current index, or 0
                // without a playlist; without a bound service the tap does nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                    startService(i);
                    buildEventPrefix();
                    getString(R.string.Audio39490_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39490");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it holds this playlist. Otherwise only
                // this playlist's cursor moves and the list redraws, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles. The repeat indicator cycles from OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF, and each change is announced by a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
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
            }
        }
    }

    /**
     * Shows the refresh item's action view when the menu exists, and clears the deferred flag.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        // The menu is not created yet; start once it is.
        this.startProgressWhenReady = true;
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start the action view.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again and syncs the whole bar with the service. If the service is
     * missing or holds another playlist, the bar shows an idle no-track state. Otherwise the seek
     * range comes from the duration, the position and times come from the service, and the
     * progress loop starts while playing.
     */
    private void refreshPlayerState() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when no title view is cached or the title reads
                // no_track or nothing. A title set by an error or status broadcast therefore
                // survives a refresh.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getPosition();
                // A position or duration of -1 shows 0:00.
                if (pos != -1) {
                    this.seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int dur = this.audioService.getDuration();
                if (dur != -1) {
                    setTotalTimeText(TimeFormatter.format(dur));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    // Each call made while playing posts another progress step one second later.
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service holds this playlist; the
                    // time text follows the thumb either way.
                    if (fromUser && Audio39490.this.audioService != null) {
                        if (Audio39490.this.isCurrentPlaylistPlaying()) {
                            Audio39490.this.audioService.seekTo(progress);
                        }
                        Audio39490.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load Audio39490_playlist.json if it is no older than maxAgeMillis. The
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39490.PlaylistManager.action.LOAD", null, this, Audio39490_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39490_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static cache before the request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39490.PlaylistManager.action.SAVE", null, this, Audio39490_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39490_playlist.json");
        Audio39490_PlaylistManager.setCachedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service holds this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playingCurrent = isPlaying && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingCurrent) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingCurrent) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only tints the current drawable with primary. Any other mode restores the shuffle
     * drawable tinted with secondary.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffle) {
                case SHUFFLE:
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the repeat drawable, both tinted
     * primary. OFF and any other mode show the repeat drawable in secondary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            switch (repeat) {
                case ONE_TRACK:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen; empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Finds and caches the total-time view on first use; if the view is missing, the text is
     * skipped.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when no title view exists, because the receivers and
     * refreshPlayerState decide from it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Does nothing until the time view has been cached. Otherwise it stops blinking and leaves the
     * time visible.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the
     * service's path for that name.
     */
    private boolean isCached(String cacheFile) {
        return this.cacheService != null && cacheFile != null && cacheFile.length() > 0 && new File(this.cacheService.getFilePath(cacheFile)).exists();
    }

    /**
     * Fills the dialog fields. Null, or the StreamMetadata.empty() instance compared by identity,
     * gives the plain title and no stream block. Otherwise a non-empty song title goes under the
     * track title after a blank line. The stream block lists status, current and unique listeners,
     * peak, max and bitrate on five lines. Artist, album and year are always cleared.
     */
    private void applyTrackInfo(AudioItem item, StreamMetadata result) {
        if (result == null || result == StreamMetadata.empty()) {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        } else {
            String sep = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + sep + sep + result.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            // Any non-zero status value counts as online.
            sb.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep);
            sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(sep);
            sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(sep);
            sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(sep);
            sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));
            this.trackInfoShoutcast = sb.toString();
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Resets the seek bar and the current time to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts the BlinkTimer that drives the blink runnable.
     */
    private void pauseBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Hands newPlaylist to the service while keeping its position. If the service holds a playlist
     * that differs from this one and is not another version of newPlaylist, nothing changes. For
     * another version of newPlaylist, the current track is taken from the service playlist's index
     * when that index still matches the playing item. Otherwise it is found in newPlaylist by item
     * and then by URI, and set when valid. The service's player state is copied over.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist cur = this.audioService.getPlaylist();
            if (cur != null) {
                Playlist.checkState();
                if (!cur.isEqualTo((Object) this.playlist)) {
                    if (!cur.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = cur.getCurrentIndex();
                    // For example, if the service playlist's index no longer points at the playing
                    // item and newPlaylist holds that item at 5, newPlaylist's current index
                    // becomes 5.
                    if (currentTrack == -1 || !AudioItem.areSame(cur.getItem(currentTrack), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        int found;
                        if (item != null) {
                            found = newPlaylist.indexOf(item);
                            if (found == -1) {
                                found = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            found = -1;
                        }
                        currentTrack = found;
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Sets both indicators from the stored modes.
     */
    private void refreshModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
}
