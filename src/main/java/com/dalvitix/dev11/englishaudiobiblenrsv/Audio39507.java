/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, with play,
 * pause, previous, next, seek, shuffle and repeat controls. On each start the activity binds the
 * audio and cache services and registers local broadcast receivers; on stop it unbinds and
 * unregisters them, so every service reference is null-checked because binding completes later and
 * asynchronously. The playlist is built straight from resource arrays or, when expandable,
 * obtained from Audio39507_PlaylistManager through LOAD, EXPAND and SAVE intents whose results
 * come back as broadcasts that replace the playlist field and resync the service. Context-menu
 * actions fetch track info on background tasks, share text, set a track as ringtone, notification
 * or alarm sound after permission checks, and manage cached downloads. Shuffle and repeat choices
 * persist in shared preferences and are reapplied to both the local and the service playlist.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.AdvanceReason;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.LoadMode;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.RepeatMode;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport and mode buttons and as the adapter's listener
 * for row taps and per-row context menus, so one object receives every user action on the screen.
 */
public class Audio39507
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.TrackClickListener {

    /**
     * Static helper for this activity.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * The audio service.
     */
    private AudioService audioService;

    /**
     * The audio broadcast receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * The set ringtone service intent receiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The playlist manager intent receiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The local broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * List of audio items and dividers.
     */
    private Playlist playlist;

    /**
     * Whether the playlist can be expanded from supplied template.
     */
    private boolean playlistExpandable;

    /**
     * Whether to auto-play the first track in the playlist once it is ready.
     */
    private boolean autoPlayFirstPending;

    /**
     * Whether the activity is retaining the instance for the next configuration.
     */
    private boolean retainingInstance;

    /**
     * Metadata loader, released when the cache service disconnects.
     */
    private MetadataLoader metadataLoader;

    /**
     * State of the track info dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; onPrepareDialog hides any row whose value is null or
     * empty, and all of them survive recreation through the saved bundle.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Uri of the last live stream whose metadata fetch returned nothing; isPageChanged compares
     * against it so that stream is not fetched again. Being volatile, a write made in a task
     * callback is visible to later reads on the UI thread.
     */
    volatile String lastBadPageHtml;
    /**
     * True while the track info dialog is up; cleared by its OK button or by back, and saved so a
     * recreated activity loads the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; non-null means a fetch is under way. It is saved as a
     * parcelable so the progress dialog can restart the fetch after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, cancelled in onDestroy or when the progress dialog is cancelled, and
     * cleared by each result callback.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * Inflated in onCreateDialog for the info dialog, filled in onPrepareDialog, and read in
     * onSaveInstanceState for the scroll position.
     */
    private View trackInfoView;

    /**
     * Handles time updates while playing.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTime and setTotalTime; the blinker toggles currentTimeView's
     * visibility while playback is paused.
     */
    private TextView currentTimeView, totalTimeView;

    /**
     * Music controls.
     */
    private TextView trackTitleView;

    /**
     * The intent request type that is pending from context menu.
     */
    private int pendingRequestType = -1;

    /**
     * Playlist index that goes with pendingRequestType; both are reset to -1 whenever a request
     * ends, whether granted, refused or cancelled.
     */
    private int pendingItemId = -1;

    /*
     * Options menu item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the progress needs to start when the refresh menu item is ready.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the refresh action is shown.
     */
    private boolean needRefreshAction;

    /**
     * The list view and its layout manager.
     */
    protected RecyclerView recyclerView;
    /**
     * The layout manager supplies the first fully visible row for savePlaybackState and scrolls
     * back to the stored row in refreshPlaylistAdapter.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Index passed when building the default share text.
     */
    int trackIndex = -1;

    /**
     * The player type from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Used to display messages.
     */
    private Toast toast = null;

    /**
     * The colors of music controls.
     */
    private int primaryColor, primaryColorDefault = 0xdfffffff;

    /**
     * The accent color.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Whether the audio service is bound.
     */
    private boolean serviceBound = false;

    /**
     * Whether the service bind request has been made.
     */
    private boolean serviceBindRequested = false;

    /**
     * Whether the option to set track as ringtone is enabled.
     */
    private boolean ringtoneEnabled = false;

    /**
     * Whether the option to set track as notification sound is enabled.
     */
    private boolean notificationSoundEnabled = false;

    /**
     * Whether the option to set track as alarm sound is enabled.
     */
    private boolean alarmSoundEnabled = false;

    /**
     * Whether the share option is present in the context menu.
     */
    private boolean shareEnabled = true;

    /**
     * Sound types passed to the set ringtone service.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * Whether to show the share option on the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Blinks the current time while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Each run flips currentTimeView between VISIBLE and INVISIBLE, so repeated runs by the
     * BlinkTimer make the paused time blink; stopBlinking stops the timer and forces the view back
     * to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is found only lazily by setCurrentTime, so it may not exist yet when the
            // timer fires.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Used for posting UI updates.
     */
    private final Handler handler = new Handler();

    /**
     * The track index that should be auto-played.
     */
    private int autoPlayTrackIndex = -1;

    private static boolean sAutoResume = true;

    /**
     * Display rotation at creation time.
     */
    private int lastRotation = -1;

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // called when the connection is made
            ServiceBinder binder = (ServiceBinder) service;
            // The service is taken from the binder's reference and may still come out null, so
            // every later step checks it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Redraws the seek bar, times, title and play/pause state now that the service can be
            // queried.
            refreshPlaybackUi();

            // If the playlist is paused, start blinking
            if ((audioService != null) && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists: if the service already holds a non-empty playlist that
            // isSamePlaylist matches, the activity adopts the service's instance so both share one
            // current index and state; if the service has none or an empty one, it receives the
            // local playlist. A different non-empty playlist in the service is left untouched, so
            // other playback continues.
            if ((playlist != null) && (audioService != null)) {
                // Check if audioService already has a playlist set
                Playlist test_playlist = audioService.getPlaylist();
                if ((test_playlist != null) && (test_playlist.size() != 0)) {
                    if (playlist.isSamePlaylist(test_playlist)) {
                        // Yes it does, if playlists are same, update
                        playlist = test_playlist;
                        // Resets the service's start offset and turns off auto-resume before any
                        // play request is made with this playlist.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(test_playlist);
                        }
                    }
                } else {
                    // No it doesn't, set it to local one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play happens only when the service is stopped, or paused on a different
                // playlist, so a track from this playlist that the user is already listening to is
                // not restarted. For example, launching with AutoPlayTrack=3 while paused on this
                // same playlist plays nothing; the index is still cleared either way.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayFirstPending = false;
                } else if (autoPlayFirstPending) {
                    playTrack(0);
                    autoPlayFirstPending = false;
                }
            }

            // Brings the shuffle and repeat icons in line with the stored preferences.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service disconnects.
            serviceBound = false;
        }

    };

    /**
     * Class for interacting with the cache service.
     */
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // called when the connection is made
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Each connection first merges and deletes the shared "audio_cache.dat" file, then
            // selects this activity's own cache file as the current one, in that order.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio39507_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service disconnects.
            cacheServiceBound = false;
            // The metadata loader is dropped together with the cache service connection.
            metadataLoader = null;
        }
    };

    /**
     * The cache sync task.
     */
    private CacheSyncTask cacheSyncTask;

    /*
     * Task for syncing cache object states.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio39507 activity;

        // Automatically done on worker thread (separate from UI thread)
        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean sync_done = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both settings are read once per run, so a change made during the sync takes
                // effect on the next run.
                boolean auto_cache = CacheSettings.isCacheEnabled();
                boolean clear_queued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current item matters only when the service is playing this playlist;
                    // otherwise AudioItem.empty() is used as a placeholder for the isSameAs
                    // comparisons.
                    boolean is_current_playlist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current_item = is_current_playlist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String item_uri = item.uri;
                        boolean is_current_item = item.isSameAs(current_item);

                        // Only items that have a cache record go through these file rules: a
                        // record marked cached stays cached only if caching is enabled and its
                        // file still exists; a DOWNLOADED but unsaved record becomes saved under
                        // the same test, or is reset to NONE otherwise. For example, with caching
                        // off, a DOWNLOADED record always drops to NONE.
                        if (activity.audioCacheService.containsItem(item_uri)) {
                            CacheItem cache_item = activity.audioCacheService.getCacheItem(item_uri);
                            if (cache_item.cached) {
                                if (!(auto_cache && activity.cacheFileExists(cache_item.fileName))) {
                                    activity.audioCacheService.setSaved(item_uri, false);
                                    sync_done = true;
                                }
                            } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (auto_cache && activity.cacheFileExists(cache_item.fileName)) {
                                    activity.audioCacheService.setSaved(item_uri, true);
                                } else {
                                    activity.audioCacheService.setState(item_uri, CacheItem.CacheState.NONE);
                                }
                                sync_done = true;
                            }

                            CacheItem.CacheState state = cache_item.state;
                            // With auto-download on, QUEUED items that are downloadable and not
                            // live streams are sent to download; in every other case a record left
                            // at PLAYING or STREAMING is set to STOPPED unless it belongs to the
                            // service's current item in this playlist.
                            if (clear_queued
                                    && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadUrl(item.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) &&
                                    (!is_current_playlist || !is_current_item)) {
                                activity.audioCacheService.setState(item_uri, CacheItem.CacheState.STOPPED);
                                sync_done = true;
                            }
                        }

                        // This runs even for items without a cache record: the service's current
                        // item is marked STREAMING or PLAYING while playing, or PAUSED while
                        // paused; a stopped service leaves its record as it was.
                        if (is_current_playlist && is_current_item) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(item_uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(item_uri, CacheItem.CacheState.PLAYING);
                                }
                                sync_done = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(item_uri, CacheItem.CacheState.PAUSED);
                                sync_done = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file-existence rules are applied; no
                    // playback states are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String item_uri = item.uri;

                        if (activity.audioCacheService.containsItem(item_uri)) {
                            CacheItem cache_item = activity.audioCacheService.getCacheItem(item_uri);
                            if (cache_item.cached) {
                                if (!(auto_cache && activity.cacheFileExists(cache_item.fileName))) {
                                    activity.audioCacheService.setSaved(item_uri, false);
                                    sync_done = true;
                                }
                            } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (auto_cache && activity.cacheFileExists(cache_item.fileName)) {
                                    activity.audioCacheService.setSaved(item_uri, true);
                                } else {
                                    activity.audioCacheService.setState(item_uri, CacheItem.CacheState.NONE);
                                }
                                sync_done = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result is boxed for AsyncTask; true means at least one record was changed.
            return new Boolean(sync_done);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Runs on the UI thread; the list is redrawn only if records changed and the task was
            // not cancelled, and recyclerView is checked because the activity may have been torn
            // down.
            if (!isCancelled() && result && activity.recyclerView != null) {
                // Item(s) changed, refresh list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Receiver for when AudioService state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is null or is not one of the
                // PlaybackState names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, stops any blinking and resets the position
                    // to zero before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // A stop clears the title unless it already shows the "no track" text, which
                    // is kept.
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn so their per-track state matches the new playback state;
                // recyclerView must already exist here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and the current-time label both follow the SEEK_POSITION extra,
                // which defaults to 0 when absent.
                if (seekBar != null) {
                    int seek_position = intent
                            .getIntExtra(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(seek_position);
                    setCurrentTime(TimeFormatter
                            .format(seek_position));
                }

            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // An empty or missing text becomes the "no track" string; a non-empty text is
                // blanked instead when the service is stopped and the title is not already "no
                // track". For example, a late "Song A" arriving after a stop shows as an empty
                // title.
                String status_text = intent
                        .getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                if (status_text != null && status_text.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        status_text = "";
                    }
                } else {
                    status_text = getString(R.string.no_track);
                }
                setTrackTitle(status_text);

            } else if (!"com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio39507_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39507.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The new playlist is pushed into the service afterwards only if the service
                // exists and holds no playlist or the same one as the activity. For example, if
                // the service is playing a different playlist, it keeps playing that one.
                boolean play_after_change = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    play_after_change = false;
                }

                // Save current settings before loading
                RepeatMode repeat_mode = getRepeatMode();
                ShuffleMode shuffle_mode = getShuffleMode();
                Playlist tempPlaylist = Audio39507_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    // The service is resynced first so it keeps its current track, then the
                    // adapter and mode icons are refreshed to match.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    // A freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if (play_after_change) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager reports that no playlist was loaded, the playlist is expanded
                // from the resource arrays instead.
                expandPlaylist();

            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39507.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, except there is no save here (the EXPAND request itself
                // asks for one) and the refresh animation ends.
                boolean play_after_change = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    play_after_change = false;
                }

                // Save current settings before loading
                RepeatMode repeat_mode = getRepeatMode();
                ShuffleMode shuffle_mode = getShuffleMode();
                Playlist tempPlaylist = Audio39507_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (play_after_change) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39507.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39507.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // PlaylistStatus.valueOf throws for names it does not know; only an expanding
                // error stops the refresh animation, while save and load errors return without
                // further action.
                String status = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Reads the service position, updates the seek bar and the time label, and reposts itself
     * every UPDATE_FREQUENCY ms while the service is playing. The chain stops once playback stops
     * or seekBar is null, which onStop ensures; a position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seek_position = audioService.getPosition();
                if (seek_position != -1) {
                    seekBar.setProgress(seek_position);
                    setCurrentTime(TimeFormatter
                            .format(seek_position));
                } else {
                    seekBar.setProgress(seek_position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Reschedule check if still playing
                    seekBar.postDelayed(this, UPDATE_FREQUENCY);
                }
            }
        }
    };

    @Override
    protected final boolean isAdEnabled() {
        // Ad display is decided by the shared helper for this activity.
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39507_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // Inflates the screen layout that the later findViewById calls depend on.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three receivers are registered with this local manager, so only broadcasts sent
        // inside this app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39507_activity_title);

        // The controls come from a ViewStub; setInflatedId(-1) is View.NO_ID, so the inflated view
        // keeps whatever id its own layout gives it, and the stub is hidden if inflation yields
        // nothing.
        ViewStub viewstub_stub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub_stub != null) {
            viewstub_stub.setLayoutResource(R.layout.music_controls);
            viewstub_stub.setInflatedId(-1);
            // Inflate and set the layout for the controls
            View inflated = viewstub_stub.inflate();
            if (inflated == null) {
                viewstub_stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and remembered; setPlayPauseVisible repeats the lookup if
        // they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prev_button = (ImageButton) findViewById(R.id.prev);
        if (prev_button != null) {
            prev_button.setOnClickListener(this);
        }
        final ImageButton next_button = (ImageButton) findViewById(R.id.next);
        if (next_button != null) {
            next_button.setOnClickListener(this);
        }
        final ImageButton shuffle_button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle_button != null) {
            shuffle_button.setOnClickListener(this);
        }
        final ImageButton repeat_button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat_button != null) {
            repeat_button.setOnClickListener(this);
        }

        // The recycler view must exist in the layout; it is dereferenced without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore settings
        Intent intent = null;
        boolean show_track_info = false;
        // These keys must match the ones written in onSaveInstanceState; a pending info item marks
        // that the info fetch should resume.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadPageHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                show_track_info = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown right away, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        // Read only on a fresh launch, so a rotation does not auto-play the track again.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstPending = false;

        // When the manager is busy no new load is started; only a running expansion gets the
        // refresh animation. On a fresh launch the expandable flags are computed, while a
        // recreated activity has them from the bundle.
        if (Audio39507_PlaylistManager.isBusyLoading(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39507_track_types,
                        R.array.Audio39507_track_files);
            }

            boolean expanding = Audio39507_PlaylistManager.isExpanding(this);
            if (expanding) {
                // Playlist expand task running; start refresh animation
                startRefreshAnimation();
            }

        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39507_track_types,
                    R.array.Audio39507_track_files);
            // An expandable playlist is loaded from its saved file when that file is younger than
            // max_age: 86,400,000 ms is 24 h. With the info dialog shown or pending, max_age drops
            // to 0.
            if (playlistExpandable) {
                // Playlist expandable; enable refresh button
                needRefreshAction = true;

                // Playlist expand only if it needs it
                long max_age = 86400000;
                if (showingTrackInfo || show_track_info) {
                    // Don't expand playlist yet, will cause info dialog to be jumpy
                    max_age = 0;
                }
                loadPlaylist(max_age);

            } else {
                // Playlist not expandable
                Playlist.PlaylistExpander playlist_builder = new Playlist.PlaylistExpander(this);
                playlist_builder.path = "Audio39507/playlist_342287_214224_39507";
                Playlist.PlaylistExpander tracks_builder = playlist_builder.addTracks(this,
                        R.array.Audio39507_track_files, R.array.Audio39507_track_titles,
                        R.array.Audio39507_track_descriptions,
                        R.array.Audio39507_track_types);
                tracks_builder.loadMode = LoadMode.AUTOMATIC;
                tracks_builder.shuffleMode = getShuffleMode();
                tracks_builder.repeatMode = getRepeatMode();
                tracks_builder.ownerClassName = getClass().getName();
                playlist = tracks_builder.build();

                refreshPlaylistAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout linear_layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, linear_layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 tells applyThemeColors to take the control color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * -1 is the sentinel for "derive from theme"; since an int of -1 is 0xFFFFFFFF, that exact
     * color cannot be passed explicitly. Play, pause, previous, next, the title and both time
     * labels get primaryColorDefault; the shuffle and repeat indicators get accentColor.
     */
    private void applyThemeColors(int control_color) {
        if (control_color == -1) {
            int current_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (current_theme != 0) {
                // Darken the toolbar color so it is visible on white
                primaryColorDefault = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, current_theme));
            }
        } else {
            primaryColorDefault = control_color;
        }

        // accentColor equals the control color unless a toolbar theme exists, in which case the
        // two colors are mixed.
        accentColor = primaryColorDefault;
        int current_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (current_theme != 0) {
            // Mix toolbar color with control color
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, current_theme), primaryColorDefault);
        }

        ImageView button_image = (ImageView) findViewById(R.id.play);
        if (button_image != null) {
            button_image.setColorFilter(primaryColorDefault, PorterDuff.Mode.SRC_IN);
        }
        button_image = (ImageView) findViewById(R.id.pause);
        if (button_image != null) {
            button_image.setColorFilter(primaryColorDefault, PorterDuff.Mode.SRC_IN);
        }
        TextView get_current_track_text_view = (TextView) findViewById(R.id.track_title);
        if (get_current_track_text_view != null) {
            get_current_track_text_view.setTextColor(primaryColorDefault);
        }
        TextView time_current_view = (TextView) findViewById(R.id.time_current);
        if (time_current_view != null) {
            time_current_view.setTextColor(primaryColorDefault);
        }
        button_image = (ImageView) findViewById(R.id.prev);
        if (button_image != null) {
            button_image.setColorFilter(primaryColorDefault, PorterDuff.Mode.SRC_IN);
        }
        button_image = (ImageView) findViewById(R.id.next);
        if (button_image != null) {
            button_image.setColorFilter(primaryColorDefault, PorterDuff.Mode.SRC_IN);
        }
        button_image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button_image != null) {
            button_image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button_image = (ImageView) findViewById(R.id.indicator_repeat);
        if (button_image != null) {
            button_image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        time_current_view = (TextView) findViewById(R.id.time_total);
        if (time_current_view != null) {
            time_current_view.setTextColor(primaryColorDefault);
        }
    }

    /**
     * A background color of -1 leaves the controls' background unchanged; the toolbar color is
     * always forwarded as the control color.
     */
    @Override
    protected final void applyThemeColors(int background_color, int toolbar_color) {
        if (background_color != -1) {
            primaryColor = background_color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(primaryColor);
            }
        }

        applyThemeColors(toolbar_color);
    }

    /**
     * Builds the analytics event name from the category, giving "audio_event".
     */
    private static String getEventName() {
        return ANALYTICS_CATEGORY.toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityType() {
        return ANALYTICS_CATEGORY;
    }
    private static final String ANALYTICS_CATEGORY = "Audio";

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // A bind is issued only when neither bound nor already requested; binding with
        // BIND_AUTO_CREATE creates the service if needed but does not call onStartCommand, so
        // playback starts only through later startService calls.
        if ((serviceBound == false) && (serviceBindRequested == false)) {
            serviceBindRequested = true;

            Intent start_service_intent = new Intent(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START",
                    null, this, AudioService.class);
            start_service_intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

            bindService(start_service_intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start until its connection callback has set the
        // flag.
        if (cacheServiceBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when the field is null; onStop unregisters
        // it and nulls the field, which keeps registration and removal paired.
        if (audioServiceReceiver == null) {
            IntentFilter audio_filter
                    = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            audio_filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audio_filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            audio_filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            audio_filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            audio_filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audio_filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Setup set ringtone receiver
            IntentFilter set_ringtone_filter = new IntentFilter(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            set_ringtone_filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            set_ringtone_filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, set_ringtone_filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Setup playlist manager receiver
            IntentFilter playlist_manager_filter = new IntentFilter(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39507.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlist_manager_filter
                    .addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlist_manager_filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39507.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlist_manager_filter
                    .addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlist_manager_filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39507.PlaylistManager.broadcast.ERROR");
            playlist_manager_filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        playlist_manager_filter);
            }
        }

        // Before the service connects, this shows the disabled controls and the "no track" title.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart.
        if (playlistExpandable == false) {
            return;
        }

        AdManager.refresh();

        // Check playlist expander
        PlaylistStatus status = Audio39507_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            long max_age = 86400000;
            loadPlaylist(max_age);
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
        // Stores the list position and playlist state so refreshPlaylistAdapter can scroll back to
        // the same row later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        final LinearLayout linear_layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, linear_layout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is neither saving nor expanding, so a
        // running job is not overwritten.
        if ((playlistExpandable == true) &&
                (Audio39507_PlaylistManager.isSavingOrExpanding(this) == false)) {
            // Only save playlist when the playlist manager is not busy
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both bind flags are reset so the next onStart binds again.
        if (serviceBound == true) {
            // Unbind from the service
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound == true) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            // Unregister the broadcast receiver
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            // Unregister set ringtone receiver
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are dropped so they are looked up again after a restart; a null seekBar also
        // ends the progressUpdater chain.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh item and clears the pending-start flag.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A pending info fetch is cancelled so its callback does not post dialog work for a
        // destroyed activity.
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        // Stops the blink timer before the activity goes away.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here are read back in onCreate; the scroll position is taken from the
        // live dialog view only while it is showing.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadPageHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll_view = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scroll_view != null) {
                trackInfoScrollY = scroll_view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager with a playlist that carries only the path, the modes and the owner class,
     * then sends EXPAND with the resource ids, the filename and a request to save afterwards. The
     * result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, which ends the animation
     * started here.
     */
    private void expandPlaylist() {
        Intent refresh_intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39507.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39507_PlaylistManager.class);
        Playlist.PlaylistExpander playlist_builder = new Playlist.PlaylistExpander(this);
        playlist_builder.path = "Audio39507/playlist_342287_214224_39507";
        playlist_builder.loadMode = LoadMode.AUTOMATIC;
        playlist_builder.shuffleMode = getShuffleMode();
        playlist_builder.repeatMode = getRepeatMode();
        playlist_builder.ownerClassName = getClass().getName();
        Audio39507_PlaylistManager.setCurrentPlaylist(playlist_builder.build());
        refresh_intent.putExtra(
                "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39507_track_files);
        refresh_intent.putExtra(
                "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39507_track_titles);
        refresh_intent.putExtra(
                "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39507_track_descriptions);
        refresh_intent.putExtra(
                "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39507_track_types);
        refresh_intent.putExtra(
                "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39507_playlist.json");
        refresh_intent.putExtra(
                "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(refresh_intent);

        startRefreshAnimation();
    }

    /**
     * The adapter is created once and later only given the new playlist, so the list keeps its
     * view holders.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio39507));
        } else {
            PlaylistAdapter current_adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (current_adapter != null) {
                current_adapter.setPlaylist(playlist);
            }
        }

        // Set current list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int list_index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(list_index);
            }
        }

        // Applies the same auto-play rule as onServiceConnected, but only once the service is
        // bound; with no service, the pending index waits for the connection callback.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean is_same_playlist = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !is_same_playlist)) {
                    // Playback is not active or a different playlist
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Returns early and leaves the flag as it was when nothing is pending.
                if (!autoPlayFirstPending) {
                    return;
                }
                boolean is_same_playlist = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !is_same_playlist)) {
                    // Playback is not active or a different playlist
                    playTrack(0);
                }
            }
            // Handled, clear autoPlayFirstPending flag
            autoPlayFirstPending = false;
        }
    }

    @Override
    public final void onTrackClick(final int index) {
        // Negative indices from the adapter are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        // Record event
        getEventName();
        getString(R.string.Audio39507_activity_title);
        Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio39507");
    }

    /**
     * Play track at supplied index.
     *
     * @param index Which track to be played.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter playlist_adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlist_adapter != null) {
            item = (AudioItem) playlist_adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // Ensure correct playlist
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent start_service_intent
                        = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                start_service_intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
                        index);

                startService(start_service_intent);

                // Make sure title text view is current
                trackTitleView = null;

                // If the connection has dropped, the play intent is also used to bind again so the
                // UI follows once connected.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(start_service_intent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Mode settings live in their own preferences file, named from the namespace plus
     * ".AudioActivity", separate from the activity preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                PREF_NAMESPACE + ".AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the icon, then commits it
     * synchronously to preferences before showing the optional message.
     */
    private void setRepeatMode(RepeatMode mode, final String message_text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences.Editor editor = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message_text != null) && (message_text.length() > 0)) {
            showToast(message_text);
        }
    }

    /**
     * Turning shuffle on reorders the local playlist; the service playlist is reshuffled only when
     * hasSameOrder says its order differs from the local one, or when there is no local playlist,
     * so an instance shared with the service is not shuffled twice. Turning shuffle off only
     * changes the mode flag.
     */
    private void setShuffleMode(ShuffleMode shuffle_mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle_mode;
            if (shuffle_mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audio_service_playlist = null;
        if (audioService != null) {
            audio_service_playlist = audioService.getPlaylist();
        }
        if (audio_service_playlist != null) {
            audio_service_playlist.shuffleMode = shuffle_mode;
            if (shuffle_mode == ShuffleMode.SHUFFLE) {
                boolean do_regenerate = false;
                if (playlist != null) {
                    if (!audio_service_playlist.hasSameOrder(
                            playlist)) {
                        // Original playlist differs from audio playlist, regeneration is needed
                        do_regenerate = true;
                    }
                } else {
                    // Original playlist does not exist, regeneration is needed
                    do_regenerate = true;
                }
                if (do_regenerate) {
                    audio_service_playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffle_mode);

        SharedPreferences.Editor editor = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE,
                        shuffle_mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The stored name defaults to OFF, and valueOf throws if the stored string is not a RepeatMode
     * name; the fallbacks to the playlist, then the service, then OFF apply only when no
     * preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeat_mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeat_mode = RepeatMode.valueOf(preferences.getString(KEY_REPEAT_MODE,
                    RepeatMode.OFF.name()));
        }

        if (repeat_mode == null) {
            if (playlist != null) {
                repeat_mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeat_mode = audioService.getRepeatMode();
                } else {
                    repeat_mode = RepeatMode.OFF;
                }
            }
        }

        return repeat_mode;
    }

    /**
     * Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffle_mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            shuffle_mode = ShuffleMode.valueOf(preferences.getString(KEY_SHUFFLE_MODE,
                    ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffle_mode == null) {
            if (playlist != null) {
                shuffle_mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffle_mode = audioService.getShuffleMode();
                } else {
                    shuffle_mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffle_mode;
    }

    /**
     * Stores the first fully visible row (0 when none is, since the layout manager returns -1),
     * plus the playlist's player state and current index, in the activity preferences.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // Save the current list position
        int list_index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (list_index == -1) {
            list_index = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", list_index);
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar; otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the refresh action is needed, and an animation
        // requested earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored mode; any shuffle mode other than
        // SEQUENTIAL counts as on.
        MenuItem parent_menu_item = menu.findItem(R.id.shuffle_mode);
        if (parent_menu_item != null) {
            SubMenu sub_menu = parent_menu_item.getSubMenu();
            if (sub_menu != null) {
                ShuffleMode shuffle_mode = getShuffleMode();
                MenuItem item = null;
                if (shuffle_mode == ShuffleMode.SEQUENTIAL) {
                    item = sub_menu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = sub_menu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        parent_menu_item = menu.findItem(R.id.repeat_mode);
        if (parent_menu_item != null) {
            SubMenu sub_menu = parent_menu_item.getSubMenu();
            if (sub_menu != null) {
                RepeatMode repeat_mode = getRepeatMode();

                MenuItem item = null;
                // The off entry is the default, used for RepeatMode.OFF and any other value.
                int id = R.id.repeat_mode_off;
                switch (repeat_mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sub_menu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        // The shuffle cases leave processed false, so the item is also passed to super; the repeat
        // cases are marked handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the "no current track" message.
                processed = true;
                final Toast toast = Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG);
                toast.show();
                break;
            case R.id.refresh:
                processed = true;

                // Save the playback state
                savePlaybackState();

                // Run expander task
                expandPlaylist();

                getEventName();
                getString(R.string.Audio39507_activity_title);
                Analytics.trackEvent(ANALYTICS_CATEGORY, "Refresh", "Audio39507");

                Analytics.trackEvent(ANALYTICS_CATEGORY, "Refresh", null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Only repeat if there is a playlist to repeat!
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                // Only repeat if there is a playlist to repeat!
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                // Only repeat if there is a playlist to repeat!
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.share:
                processed = true;
                // With a track in the service, the text is "listening to" plus the now-playing
                // text (skipped when that is the "no track" string), followed by the uri for
                // remote items. Without one, it is built from the playlist's current item, and as
                // a last resort from AudioLabels.
                String message_text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String now_playing = audioService.getNowPlayingText();
                    if ((now_playing != null)
                            && (now_playing.length() > 0)
                            && !now_playing.equals(getString(R.string.no_track))) {
                        message_text = getString(
                                R.string.listening_to, now_playing);
                    }
                    AudioItem current_item = audioService.getCurrentItem();
                    if ((current_item != null) && current_item.isRemote()) {
                        if (message_text.length() > 0) {
                            message_text += " ";
                        }
                        message_text += current_item.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message_text = buildNowPlayingText(playlist.getCurrentItem());
                }

                String now_playing_text = message_text;
                if (message_text.length() == 0) {
                    now_playing_text = getString(R.string.listening_to,
                            AudioLabels.getLabel(this, trackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, now_playing_text);
                startActivity(shareIntent);
                break;
            // Stop is sent as a service intent only when the service is bound.
            case R.id.stop:
                processed = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service exists and holds a playlist that isSamePlaylist matches with the
     * local one; most playback UI updates depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's item id is the row position, so onContextItemSelected reads the playlist index
     * back from getItemId; the groups are 6 info, 1 ringtone (only on devices with phone service),
     * 2 notification, 3 alarm and 4 share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int position) {
        if (playlist == null) {
            // No playlist to supply info about which track was selected
            return;
        }
        if (playlist.isValidIndex(position) == false) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            if (hasPhoneService()) {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationSoundEnabled) {
            menu.add(2,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Items with id -1 did not come from this menu and go to super.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        final int group_id = item.getGroupId();
        final int item_id = id;

        AudioItem selected_item = null;

        switch (group_id) {
            case 1: // Set ringtone
            case 2: // Set notification sound
            case 3: // Set alarm sound
                // The feature flag is checked again for the selected group so a disabled action
                // does nothing.
                if (group_id == 1) {
                    if (!ringtoneEnabled) {
                        break;
                    }
                } else if (group_id == 2) {
                    if (!notificationSoundEnabled) {
                        break;
                    }
                } else {
                    if (!alarmSoundEnabled) {
                        break;
                    }
                }

                // WRITE_SETTINGS is checked first; without it the request continues through
                // onActivityResult, otherwise the storage permission is requested straight away.
                if (!canWriteSettings()) {
                    requestSettingsPermission(group_id, id);
                    break;
                }
                requestSoundPermission(group_id, id);
                break;
            case 4: // Share
                if (!shareEnabled) {
                    break;
                }

                Intent shareIntent = null;
                // Share needs the selected playlist item; a missing playlist or item shows an
                // error instead of the share sheet.
                if (playlist != null) {
                    selected_item = playlist.getItem(item_id);
                    if (selected_item != null) {
                        String message_text = buildNowPlayingText(selected_item);
                        if (message_text.length() == 0) {
                            message_text = getString(R.string.listening_to,
                                    AudioLabels.getLabel(this, trackIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message_text);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // No current playlist populated
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            case 6: // Track info
                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual fetch.
                if (playlist != null) {
                    selected_item = playlist.getItem(item_id);
                    if (selected_item != null) {
                        selected_item.type.isLiveStream();
                        pendingTrackInfoItem = selected_item;
                        // Fetch the info while a progress dialog is showing
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            // Builds a PLAY PendingIntent with the track index, playlist id, manager prefix,
            // optional title and a nested PendingIntent that reloads the playlist file, and hands
            // it to the download so playback starts once the file is ready. Fresh request codes
            // from IdGenerator keep separate PendingIntents from being merged, since with flag 0
            // an existing one matching the intent and code would be reused with its old extras.
            case 11: // Download and play
                if (playlist != null) {
                    selected_item = playlist.getItem(item_id);
                    if ((selected_item != null) && selected_item.isDownloadable()
                            && !selected_item.type.isLiveStream()) {
                        final int request_code
                                = IdGenerator.next();
                        Playlist selected_item_playlist
                                = playlist;
                        final String title = selected_item.title;

                        Intent new_intent = new Intent(
                                "com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
                                null, this, AudioService.class);
                        new_intent.putExtra(
                                "com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
                                item_id);
                        new_intent.putExtra(
                                "com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE",
                                0);
                        if (selected_item_playlist != null) {
                            new_intent.putExtra(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID",
                                    selected_item_playlist.id);
                        }
                        new_intent.putExtra(
                                "com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39507_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            new_intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                        }
                        Intent playlist_load_intent
                                = Audio39507_PlaylistManager.createLoadIntent(this,
                                "Audio39507_playlist.json");
                        new_intent.putExtra(
                                "com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        playlist_load_intent,
                                        0));

                        // Build a PendingIntent that will start playback
                        PendingIntent pending_play_intent = PendingIntent
                                .getService(this, request_code,
                                        new_intent, 0);
                        if (pending_play_intent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected_item.uri, false, true,
                                        pending_play_intent);
                            } else {
                                Intent download_intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download_intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
                                        selected_item.uri);
                                download_intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                download_intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT",
                                        pending_play_intent);

                                startService(download_intent);
                            }

                            getEventName();
                            getString(R.string.Audio39507_activity_title);
                            Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio39507");
                        } else {
                            // Service error
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    selected_item = playlist.getItem(item_id);
                    if ((selected_item != null) && selected_item.isDownloadable()
                            && !selected_item.type.isLiveStream()) {
                        // Without a bound cache service, the same download is requested through an
                        // intent with AUTOPLAY off.
                        if (audioCacheService != null) {
                            audioCacheService.downloadUrl(selected_item.uri);
                        } else {
                            Intent download_intent
                                    = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download_intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
                                    selected_item.uri);
                            download_intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                            startService(download_intent);
                        }
                    }
                }
                break;
            case 13: // Remove from cache
                // Cancelling a download requires the bound cache service; no intent fallback is
                // used.
                if ((playlist != null) && (audioCacheService != null)) {
                    selected_item = playlist.getItem(item_id);
                    if (selected_item != null) {
                        audioCacheService.cancelDownload(selected_item.uri);
                    }
                }
                break;
            case 14: // Play stream
            // Both entries simply play the selected row.
            case 15: // Play file
                {
                    playTrack(item_id);
                    // Record event
                    getEventName();
                    getString(R.string.Audio39507_activity_title);
                    Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio39507");
                    break;
                }
            case 16: // Pause
                if (audioService != null) {
                    // Pause and stop apply only when the row is the current track of the playlist
                    // the service is playing.
                    if (isPlayingPlaylist() && playlist.isCurrentIndex(item_id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent start_service_intent
                                = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(start_service_intent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null) {
                    if (isPlayingPlaylist() && playlist.isCurrentIndex(item_id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent start_service_intent
                                = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(start_service_intent);
                    }
                }
                break;
            case 18: // Reset position
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;
                    // The current track is also seeked to 0; for any other row only the stored
                    // progress is cleared, and only when the cache service is bound; the list
                    // redraws only if something was reset.
                    if (isPlayingPlaylist() && playlist.isCurrentIndex(item_id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(item_id), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(item_id), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete
                if (playlist != null) {
                    selected_item = playlist.getItem(item_id);
                    if (selected_item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selected_item.uri);
                        } else {
                            Intent delete_intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete_intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
                                    selected_item.uri);
                            startService(delete_intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The group id doubles as the permission request code, so onRequestPermissionsResult can map
     * the result back to the sound type; with storage permission already granted, the sound is set
     * at once and the pending ids are cleared.
     */
    private void requestSoundPermission(int group_id, int item_id) {
        pendingRequestType = group_id;
        pendingItemId = item_id;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio39507.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Reset pending request type
                                        pendingRequestType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Reset pending request type
                                pendingRequestType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        group_id);
            }
        } else {
            switch (group_id) {
                case 1:
                    setAsSound(item_id, TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(item_id, TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(item_id, TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Reset request tracking
            pendingRequestType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Both buttons share one listener that switches on which button was pressed; the cancel
     * listener covers dismissal by back.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancel_listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel_listener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1–3 match the context-menu groups; the stored pendingItemId gives the
        // track, and both pending values are reset afterwards for every code, including ones
        // passed to super.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }

        // Reset pending request type
        pendingRequestType = -1;
        pendingItemId = -1;
    }

    /**
     * Kept distinct from the permission request codes 1–3 so onActivityResult recognises the
     * settings screen's result.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Always shows the rationale first; OK opens the system write-settings screen for this
     * package, and the outcome arrives in onActivityResult.
     */
    private void requestSettingsPermission(int group_id, int item_id) {
        pendingRequestType = group_id;
        pendingItemId = item_id;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the write settings screen for this app
                                Intent intent = new
                                        Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset pending request type
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset pending request type
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * WRITE_SETTINGS is a runtime-checked special permission only from API 23 (M) on.
     */
    private boolean canWriteSettings() {
        boolean can_write_settings = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                can_write_settings = true;
            }
        } else {
            // Below Android M, write settings is always allowed
            can_write_settings = true;
        }
        return can_write_settings;
    }

    /**
     * Called from task callbacks: the task references are cleared immediately, and the dialog work
     * is posted to the UI thread through the handler.
     */
    private void showTrackInfo(final AudioItem item,
                               final StreamMetadata metadata) {
        // Task no longer running
        trackInfoTaskRef = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // Uses a reference comparison against StreamMetadata.empty(). With a song
                    // title, the dialog title becomes the item title, a blank line and the song,
                    // for example "Station" plus "Now Song" gives "Station\n\nNow Song"; the
                    // stream details are built one per line.
                    if ((metadata != null) &&
                            (metadata != StreamMetadata.empty())) {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + separator + separator
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder metadata_builder =
                                new StringBuilder()
                                        .append(getString(metadata.status != 0 ?
                                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                        )
                                        .append(separator)
                                        .append(getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners))
                                        .append(separator)
                                        .append(getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners))
                                        .append(separator)
                                        .append(getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners))
                                        .append(separator)
                                        .append(getString(R.string.metadata_bitrate,
                                                metadata.bitrate));
                        trackInfoShoutcast = metadata_builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so values from an earlier file-track
                    // dialog do not carry over.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // When the fetch failed, the listener has already stored this uri in
                    // lastBadPageHtml, so the check is false and the event is logged under the
                    // invalid label.
                    boolean isValid = isPageChanged(item.uri);

                    if (isValid) {
                        Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info",
                                "Valid 7.html");
                    } else {
                        Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info",
                                "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null uri or for the uri recorded as a failed fetch; true otherwise.
     */
    private boolean isPageChanged(String item_uri) {
        return (item_uri != null) && !item_uri.equals(lastBadPageHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Managed dialogs are created once and reused until removeDialog; the info dialog inflates
        // a fresh view each time it is created.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Load the track info layout
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Called when user presses back
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // Cancelling it cancels the task and removes the dialog so it is not shown again when
            // the activity resumes.
            case DIALOG_TRACK_INFO_PROGRESS: {
                // No progress is known
                dialog = new ProgressDialog(this);

                ((ProgressDialog) dialog)
                        .setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);

                // Can accept a cancel here
                ((ProgressDialog) dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel the task and the task is no longer running
                                if (trackInfoTaskRef != null) {
                                    trackInfoTaskRef.cancel(true);
                                    trackInfoTaskRef = null;
                                    pendingTrackInfoItem = null;
                                    // Prevent it from showing again when resuming
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            }
                        });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs on every showDialog and when managed dialogs are restored after
        // recreation, so the progress case restarts the fetch from pendingTrackInfoItem restored
        // from the bundle.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Copy track info values to views
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }

                TextView text_view = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (text_view != null) {
                    if ((trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0)) {
                        text_view.setText(trackInfoTitle);
                    } else {
                        text_view.setText(getString(R.string.track_has_no_title));
                    }
                }

                View label_view
                        = trackInfoView.findViewById(R.id.artist_heading);
                View value_view
                        = trackInfoView.findViewById(R.id.artist_line);
                text_view = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if ((trackInfoArtist != null)
                        && (trackInfoArtist.length() > 0)) {
                    if (label_view != null) {
                        label_view.setVisibility(View.VISIBLE);
                    }
                    if (value_view != null) {
                        value_view.setVisibility(View.VISIBLE);
                    }
                    if (text_view != null) {
                        text_view.setText(trackInfoArtist);
                        text_view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label_view != null) {
                        label_view.setVisibility(View.GONE);
                    }
                    if (value_view != null) {
                        value_view.setVisibility(View.GONE);
                    }
                    if (text_view != null) {
                        text_view.setVisibility(View.GONE);
                    }
                }

                label_view
                        = trackInfoView.findViewById(R.id.album_heading);
                value_view
                        = trackInfoView.findViewById(R.id.album_line);
                text_view = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if ((trackInfoAlbum != null)
                        && (trackInfoAlbum.length() > 0)) {
                    if (label_view != null) {
                        label_view.setVisibility(View.VISIBLE);
                    }
                    if (value_view != null) {
                        value_view.setVisibility(View.VISIBLE);
                    }
                    if (text_view != null) {
                        text_view.setText(trackInfoAlbum);
                        text_view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label_view != null) {
                        label_view.setVisibility(View.GONE);
                    }
                    if (value_view != null) {
                        value_view.setVisibility(View.GONE);
                    }
                    if (text_view != null) {
                        text_view.setVisibility(View.GONE);
                    }
                }

                label_view
                        = trackInfoView.findViewById(R.id.year_heading);
                value_view
                        = trackInfoView.findViewById(R.id.year_line);
                text_view = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if ((trackInfoYear != null)
                        && (trackInfoYear.length() > 0)) {
                    if (label_view != null) {
                        label_view.setVisibility(View.VISIBLE);
                    }
                    if (value_view != null) {
                        value_view.setVisibility(View.VISIBLE);
                    }
                    if (text_view != null) {
                        text_view.setText(trackInfoYear);
                        text_view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label_view != null) {
                        label_view.setVisibility(View.GONE);
                    }
                    if (value_view != null) {
                        value_view.setVisibility(View.GONE);
                    }
                    if (text_view != null) {
                        text_view.setVisibility(View.GONE);
                    }
                }

                label_view = trackInfoView.findViewById(R.id.shoutcast_heading);
                value_view = trackInfoView.findViewById(R.id.shoutcast_line);
                text_view = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                    if (label_view != null) {
                        label_view.setVisibility(View.VISIBLE);
                    }
                    if (value_view != null) {
                        value_view.setVisibility(View.VISIBLE);
                    }
                    if (text_view != null) {
                        text_view.setText(trackInfoShoutcast);
                        text_view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label_view != null) {
                        label_view.setVisibility(View.GONE);
                    }
                    if (value_view != null) {
                        value_view.setVisibility(View.GONE);
                    }
                    if (text_view != null) {
                        text_view.setVisibility(View.GONE);
                    }
                }

                label_view = trackInfoView.findViewById(R.id.description_heading);
                value_view = trackInfoView.findViewById(R.id.description_line);
                text_view = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                    if (label_view != null) {
                        label_view.setVisibility(View.VISIBLE);
                    }
                    if (value_view != null) {
                        value_view.setVisibility(View.VISIBLE);
                    }
                    if (text_view != null) {
                        text_view.setText(trackInfoDescription);
                        text_view.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable because
                        // scrolling before layout would have no content to move.
                        final ScrollView scroll_view = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scroll_view != null) {
                            // Restore the scroll position once laid out
                            scroll_view.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll_view.scrollTo(
                                                    0,
                                                    trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (label_view != null) {
                        label_view.setVisibility(View.GONE);
                    }
                    if (value_view != null) {
                        value_view.setVisibility(View.GONE);
                    }
                    if (text_view != null) {
                        text_view.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // Make sure info has been passed
                final AudioItem item = pendingTrackInfoItem;
                // With no item there is nothing to fetch; the dialog removal is posted rather than
                // done during preparation.
                if (item == null) {
                    // No item to get track info on
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                    Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info", "Error (AudioItem null)");
                    break;
                }

                // Live streams get server metadata unless their uri is recorded as a failed fetch,
                // in which case only the stream's own name and description are shown.
                if (item.type.isLiveStream()) {
                    if (isPageChanged(item.uri)) {
                        pendingTrackInfoItem = item;

                        // Start the stream metadata task
                        TrackInfoTask.Listener metadata_listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                                    // Remember the page so it is not requested again
                                    lastBadPageHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask metadata_task = new MetadataFetchTask(metadata_listener);
                        trackInfoTaskRef = metadata_task;
                        metadata_task.execute(new String[]{item.uri});
                        break;
                    }
                    // Page known to be bad; just show name of stream for track info
                    showTrackInfo(item, StreamMetadata.empty());
                    break;
                }

                // File tracks read their tags on a task whose callback fills the dialog fields; an
                // empty tag title falls back to the item title.
                pendingTrackInfoItem = item;
                MetadataCallback file_listener = new MetadataCallback() {
                    @Override
                    public void onMetadata(TrackMetadata m) {
                        final String title = m.title, album = m.album, artist = m.artist, year = m.year;
                        // Task no longer running
                        trackInfoTaskRef = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                    if ((title != null) && (title.length() > 0)) {
                                        trackInfoTitle = title;
                                    } else {
                                        trackInfoTitle = item.title;
                                    }
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask asset_task = new AssetInfoTask(file_listener);
                    trackInfoTaskRef = asset_task;
                    try {
                        String item_uri = item.uri;
                        // The asset path is the playlist folder joined to the uri when the folder
                        // is non-empty, for example "audio" and "a.mp3" give "audio/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        String asset_path = (folder != null) && !"".equals(folder)
                                ? folder + "/" + item_uri : item_uri;
                        asset_task.execute(new AssetFileDescriptor[]{getAssets().openFd(asset_path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTaskRef = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Fall back to the basic item info
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                    break;
                }
                FileMetadataTask file_task = new FileMetadataTask(file_listener);
                trackInfoTaskRef = file_task;
                file_task.execute(new String[]{item.uri});
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen closes, a request that is now allowed continues to the storage
        // permission step with the saved group and item ids.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Request same type
                if ((pendingRequestType != -1) &&
                        (pendingItemId != -1)) {
                    requestSoundPermission(pendingRequestType, pendingItemId);
                }
            } else {
                // Still no access, clear request details
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device without a TelephonyManager is treated as having phone service; otherwise any phone
     * type other than PHONE_TYPE_NONE counts.
     */
    private boolean hasPhoneService() {
        boolean has_service = false;
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            has_service = true;
        } else {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                has_service = true;
            }
        }
        return has_service;
    }

    /**
     * Set the selected item as ringtone, notification or alarm sound.
     *
     * @param item_id The playlist index of the selected item to set as sound.
     * @param type The type of sound (TYPE_RINGTONE | TYPE_NOTIFICATION | TYPE_ALARM)
     */
    private void setAsSound(final int item_id, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(item_id)) {
                    item = playlist.getItem(item_id);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        if (!hasPhoneService() && (type == TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Pass the audio to be stored in a background task
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        final String BROADCAST_EXTRA_AUDIO_ITEM = "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM";
                        intent.putExtra(BROADCAST_EXTRA_AUDIO_ITEM, item);
                        final String BROADCAST_EXTRA_AUDIO_FOLDER = "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER";
                        intent.putExtra(BROADCAST_EXTRA_AUDIO_FOLDER,
                                playlist.folder);
                        final String BROADCAST_EXTRA_RINGTONE_TYPE = "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE";
                        intent.putExtra(BROADCAST_EXTRA_RINGTONE_TYPE, type);
                        startService(intent);
                    }
                } else {
                    // Selected item not found
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                // No current playlist populated
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage not ready for audio
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Return the type name of the specified sound type.
     *
     * @param type The sound type.
     * @return The type name as result.
     */
    private String getSoundTypeName(final int type) {
        String type_name = "";
        switch (type) {
            case TYPE_RINGTONE:
                type_name = getString(R.string.ringtone);
                break;
            case TYPE_NOTIFICATION:
                type_name = getString(R.string.notification_sound);
                break;
            case TYPE_ALARM:
                type_name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return type_name;
    }

    /**
     * Build the now playing text.
     * If the item has at least one of these metadata:
     *  artist, album, year
     * then the item is annotated with the available metadata in brackets:
     *   [TITLE] ([ARTIST][, ALBUM][, YEAR])
     *
     * @param item The audio item to build the text from.
     * @return The combined text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String message_text = "";
        if (item != null) {
            if ((item.title != null) &&
                    (item.title.length() > 0)) {
                String annotation = "";
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean has_artist = false;
                boolean has_album = false;
                boolean has_year = false;
                if ((artist != null) && (artist.length() > 0)) {
                    has_artist = true;
                }
                if ((album != null) && (album.length() > 0)) {
                    has_album = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    has_year = true;
                }
                if (has_artist || has_album || has_year) {
                    annotation = item.title + " (";
                    if (has_artist) {
                        annotation += artist;
                        if (has_album) {
                            annotation += ", " + album;
                            if (has_year) {
                                annotation += ", " + year;
                            }
                        } else if (has_year) {
                            annotation += ", " + year;
                        }
                    } else if (has_album) {
                        annotation += album;
                        if (has_year) {
                            annotation += ", " + year;
                        }
                    } else if (has_year) {
                        annotation += year;
                    }
                    annotation += ")";
                } else {
                    annotation = item.title;
                }
                message_text = annotation;
                if (item.isRemote()) {
                    if (message_text.length() > 0) {
                        message_text += " ";
                    }
                    message_text += item.uri;
                }
            } else {
                if ((item.uri != null) &&
                        (item.uri.length() > 0)) {
                    message_text = item.uri;
                }
            }
        }

        message_text = getString(R.string.listening_to, message_text);

        return message_text;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * These stored key strings are what saved settings are read back with; changing them drops
     * users' saved modes.
     */
    private static final String PREF_NAMESPACE       = "com.dalvitix.dev11.englishaudiobiblenrsv";
    private static final String KEY_REPEAT_MODE    = "REPEAT_MODE";
    private static final String KEY_SHUFFLE_MODE   = "PLAYLIST_MODE";

    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Interval in milliseconds between seek bar updates while playing.
     */
    private static final int UPDATE_FREQUENCY = 1000;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last title passed to setTrackTitle; comparisons with the "no track" string decide whether it
     * is refreshed or cleared, and it is saved across recreation.
     */
    private String statusText;

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            // Play resumes at the playlist's current index (0 when there is no playlist) after
            // handing the service this playlist.
            if (audioService != null) {
                // Ensure correct playlist
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

                startService(intent);

                // Record event
                getEventName();
                getString(R.string.Audio39507_activity_title);
                Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio39507");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only while it plays this playlist;
            // otherwise they move the local index and redraw the list.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a message saying which is now on.
            ShuffleMode shuffle_mode = getShuffleMode();
            String message_text = null;
            if (shuffle_mode == ShuffleMode.SEQUENTIAL) {
                shuffle_mode = ShuffleMode.SHUFFLE;
                message_text = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffle_mode = ShuffleMode.SEQUENTIAL;
                message_text = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffle_mode, message_text);
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeat_mode = getRepeatMode();
            String message_text = null;
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            switch (repeat_mode) {
                case OFF:
                    repeat_mode = RepeatMode.ONE_TRACK;
                    message_text = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    repeat_mode = RepeatMode.ALL_TRACKS;
                    message_text = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    repeat_mode = RepeatMode.OFF;
                    message_text = getString(R.string.repeat_is_off);
                    break;
            }
            setRepeatMode(repeat_mode, message_text);
        }
    }

    /**
     * Expanding the action view shows the item's progress; with no menu item yet, the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        // If the menu item is not created yet, make a note that the
        // animation should start as soon as it is available.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call because onStop nulls it; without it nothing is
     * updated.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Update seek bar and text labels
        if ((audioService != null) && isPlayingPlaylist()) {
            seekBar.setEnabled(true);

            // Max is the service's duration; the title is refreshed from the service when the view
            // was dropped or the title is unset or "no track", and the updater chain is started
            // while playing.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seek_position = audioService.getPosition();
                if (seek_position != -1) {
                    seekBar.setProgress(seek_position);
                    setCurrentTime(TimeFormatter
                            .format(seek_position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int max_value = audioService.getDuration();
                if (max_value != -1) {
                    setTotalTime(TimeFormatter
                            .format(max_value));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Reschedule check if still playing
                    seekBar.postDelayed(progressUpdater, UPDATE_FREQUENCY);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is set on each call; only user drags seek, only while this playlist
            // is playing, and the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter
                                .format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            setPlayPauseVisible(audioService.isPlaying());

        } else {
            // With no service or a different playlist, the controls are disabled, reset to 0:00
            // and "no track", and the list is redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            setPlayPauseVisible(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(
                    getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager loads the named file only when it is younger than max_age milliseconds and
     * replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long max_age) {
        Intent load_intent = new Intent(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39507.PlaylistManager.action.LOAD",
                null, this, Audio39507_PlaylistManager.class);
        load_intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39507_playlist.json");
        load_intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
        startService(load_intent);
    }

    private void savePlaylist() {
        Intent save_intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39507.PlaylistManager.action.SAVE",
                null, this, Audio39507_PlaylistManager.class);
        save_intent.putExtra(
                "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39507_playlist.json");
        // The manager's current playlist is set before the SAVE request starts, since that is what
        // gets written.
        Audio39507_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save_intent);
    }

    private void setPlayPauseVisible(boolean playing) {
        // The pause button shows only while playing this activity's playlist; in every other case
        // the play button shows.
        if ((playing) && (isPlayingPlaylist())) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Off uses accentColor and shuffle uses primaryColorDefault; the SHUFFLE case keeps the
     * drawable already set.
     */
    private void updateShuffleIcon(ShuffleMode shuffle_mode) {
        ImageButton shuffle_button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle_button != null) {
            switch (shuffle_mode) {
                case SEQUENTIAL:
                    shuffle_button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle_button.setColorFilter(primaryColorDefault, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle_button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets its own drawable, while OFF and ALL_TRACKS share one and differ only by tint,
     * accentColor versus primaryColorDefault.
     */
    private void updateRepeatIcon(RepeatMode repeat_mode) {
        ImageView repeat_button = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat_button != null) {
            switch (repeat_mode) {
                case OFF:
                    repeat_button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_button.setColorFilter(
                            accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat_button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat_button.setColorFilter(primaryColorDefault, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat_button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat_button.setColorFilter(primaryColorDefault, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat_button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message_text) {
        if ((message_text != null) && (message_text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message_text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time_string) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time_string);
        }
    }

    private void setCurrentTime(String time_string) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time_string);
        }
    }

    private void setTrackTitle(String message) {
        // statusText is updated even when the view is not found, so the saved state and the title
        // comparisons still see it.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private void stopBlinking() {
        // Does nothing until currentTimeView has been found; otherwise it stops the timer and
        // leaves the time visible.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Also resets the current-time label to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Both icons come from the stored preferences, not from the playlist objects.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Whether the cached file with the given name exists on storage.
     */
    private boolean cacheFileExists(String file_name) {
        return (audioCacheService != null) && (file_name != null) && (file_name.length() > 0)
                && new File(audioCacheService.getFilePath(file_name)).exists();
    }

    /**
     * Hand the newly loaded playlist to the audio service, keeping the current
     * track when the service is already playing the same tracks.
     */
    private void syncServicePlaylist(Playlist new_playlist) {
        if ((audioService != null) && (new_playlist != null)) {
            Playlist audio_service_playlist = audioService.getPlaylist();
            if (audio_service_playlist != null) {
                Playlist.checkState();
                if (!audio_service_playlist.isEqualTo(playlist)) {
                    if (!audio_service_playlist.isSamePlaylist(new_playlist)) {
                        return;
                    }
                    // Same track(s) to be played as before
                    int track_index = audio_service_playlist.getCurrentIndex();
                    if (track_index == -1 ||
                            !AudioItem.areSame(audio_service_playlist.getItem(track_index),
                                    audioService.getCurrentItem())) {
                        AudioItem current_item = audioService.getCurrentItem();
                        if (current_item != null) {
                            track_index = new_playlist.indexOf(current_item);
                            if (track_index == -1) {
                                track_index = new_playlist.indexOfUri(current_item.uri);
                            }
                        } else {
                            track_index = -1;
                        }
                    }
                    if (new_playlist.isValidIndex(track_index)) {
                        new_playlist.setCurrentIndex(track_index);
                    }
                }
                // The service's playback state is copied so the new playlist reflects what is
                // actually happening.
                new_playlist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or the playlists matched; the service then
            // takes the new one, starting from offset 0.
            audioService.setPlaylist(new_playlist);
            audioService.startPosition = 0;
        }
    }

}
