/*
 * Shows an audio playlist screen: it builds or loads a Playlist from resource arrays, lists it in
 * a RecyclerView, and forwards play, pause, seek, skip, shuffle and repeat requests to a bound
 * AudioService while mirroring that service's state back into the on-screen controls. onStart
 * binds AudioService and AudioCacheService and registers three local broadcast receivers, and
 * onStop saves the playlist, cancels the cache sync task, unbinds both services and unregisters
 * the receivers, so service-driven updates arrive only while the activity is started. Loading,
 * expanding and saving the playlist go through Audio39571_PlaylistManager as service intents, and
 * the results come back as broadcasts that PlaylistManagerReceiver applies. Row context menus open
 * track info dialogs, control cache downloads, and set a track as ringtone, notification or alarm
 * sound through a chain of write-settings and storage permission requests held in two pending
 * fields.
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

public class Audio39571 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {
    /**
     * Label index passed to AudioLabels.getLabel when the share text built from the track itself
     * comes out empty, both in the options-menu share and the context-menu share.
     */
    int trackIndex = -1;
    /**
     * Background colour of the music controls strip, stored by applyThemeColors whenever it is
     * given a colour other than -1.
     */
    private int controlsBackgroundColor;
    private boolean cacheServiceBound;
    /**
     * Set in cacheServiceConnection.onServiceConnected and read by CacheSyncTask and the cache
     * context actions; while it is null those actions fall back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled with interruption and cleared in onStop, so an in-flight sync cannot post a list
     * refresh to a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and reused by onPrepareDialog to fill in the fields
     * and by onSaveInstanceState to read the current scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; saved in the bundle so a recreated dialog can be
     * scrolled back to the same place after rotation, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog, filled by fillTrackInfo or the tag-reading callback and
     * saved in the bundle; onPrepareDialog hides a section whose string is null or empty, except
     * the title, which falls back to a no-title string.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; it is saved as a
     * Parcelable so onCreate can tell that a fetch was in progress, and it is cleared when the
     * result arrives, the fetch fails or the progress dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch for the progress dialog; the progress dialog's cancel listener and
     * onDestroy cancel it, and result handlers clear it before showing the info dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri restored from and saved under the bundle key "LastBad7Html"; a live-stream item whose
     * uri equals it skips the network metadata fetch and shows empty metadata instead.
     */
    volatile String lastInvalidInfoUrl;
    /**
     * playlistExpandable is true when the resource arrays describe tracks that
     * Audio39571_PlaylistManager must expand; autoPlayPending asks for track 0 once service and
     * playlist are ready; configChanging is set while the activity is being retained across a
     * configuration change and cleared in onPause.
     */
    private boolean playlistExpandable, autoPlayPending, configChanging;
    /**
     * Refresh action item found in onCreateOptionsMenu; null before the menu exists or when the
     * refresh action is removed, in which case progress requests are deferred through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    boolean showingTrackInfo;
    private MetadataLoader metadataLoader;
    /**
     * Permission chain state: the request type (1 ringtone, 2 notification, 3 alarm) and the track
     * position waiting on a permission; -1 in both means nothing is pending, and every path that
     * ends the chain resets them to -1.
     */
    private int pendingPermissionRequest = -1, pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * startProgressWhenReady remembers a refresh-progress request made before the refresh menu
     * item existed, and onCreateOptionsMenu replays it; needRefreshAction decides whether the
     * refresh item stays in the menu. Both survive rotation through the bundle.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * Tints for controls; both start at the same fixed value and applyControlColors replaces them
     * from the toolbar theme in onCreate, using activeColor for enabled indicators and
     * inactiveColor for disabled ones.
     */
    private int activeColor = -536870913, inactiveColor = -536870913;
    /**
     * bindRequested stops onStart from issuing a second bindService while an earlier bind has not
     * yet connected; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * Gates for context menu entries; only the two share flags start true, so the ringtone,
     * notification and alarm entries appear only if these fields are changed.
     */
    private boolean ringtoneEnabled = false, notificationSoundEnabled = false, alarmSoundEnabled = false, shareEnabled = true, shareOptionEnabled = true;
    /**
     * Toggled by the blink timer on every tick to alternate the current-time label between visible
     * and invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * it is consumed once both the service and playlist are available and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private static boolean firstLaunch = true;
    /**
     * Reconciles the cache service's record of each playlist track with the files on disk and with
     * the player's live state, off the UI thread, and refreshes the list afterwards when any
     * record changed. The activity field must be assigned before execute because doInBackground
     * dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio39571 activity;
        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean dataChanged) {
            // Skips the refresh when the task was cancelled, which onStop does, or when no record
            // changed, so an idle sync causes no redraw.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(final Object[] objects) {
            // Without a playlist or a connected cache service there is nothing to reconcile, so
            // the task reports no change.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    final AudioCacheService cs = activity.audioCacheService;
                }
                return Boolean.FALSE;
            }
            // Read once per run: autoCache decides whether saved files are kept marked as saved,
            // and autoDelete decides whether queued entries are sent for download in the loop
            // below.
            final boolean autoCache = CacheSettings.isCacheEnabled();
            final boolean autoDelete = CacheSettings.isAutoDownloadEnabled();
            boolean dataChanged = false;
            // With a bound audio service the loop also rewrites the playing, streaming and paused
            // states of the current track; without one, the else branch only reconciles saved
            // flags against the files on disk.
            if (activity.audioService != null) {
                final boolean playingThisQueue = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service is playing another playlist, comparing against
                // AudioItem.empty() makes isSameAs fail for the tracks here, so none of them is
                // treated as the current track.
                final AudioItem playingItem = playingThisQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();
                final int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String uri = item.uri;
                    final boolean isPlayingItem = item.isSameAs(playingItem);
                    // Tracks without a cache record skip the reconcile step but can still receive
                    // a live state below, since that block sits outside this check.
                    if (activity.audioCacheService.containsItem(uri)) {
                        final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        // A record marked saved is demoted when caching is off or its file has
                        // vanished; for example, with caching on and the file deleted,
                        // setSaved(uri, false) runs and the list is flagged for a redraw.
                        if (cacheItem.cached) {
                            if (!autoCache || !activity.cachedFileExists(cacheItem.fileName)) {
                                activity.audioCacheService.setSaved(uri, false);
                                dataChanged = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
                                activity.audioCacheService.setSaved(uri, true);
                            }
                            else {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            dataChanged = true;
                        }
                        final CacheItem.CacheState state = cacheItem.state;
                        // Queued entries are handed to downloadUrl only when the auto-download
                        // setting is on and the item is downloadable and not a live stream.
                        if (autoDelete && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.downloadUrl(item.uri);
                            }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisQueue || !isPlayingItem)) {
                            activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                            dataChanged = true;
                        }
                    }
                    // The current track's state mirrors the service: streaming while playing from
                    // the network, playing otherwise, paused when paused; a stopped service leaves
                    // the record as it is.
                    if (playingThisQueue && isPlayingItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                            }
                            else {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                            }
                            dataChanged = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            dataChanged = true;
                        }
                    }
                }
            }
            else {
                // Service not bound: same saved-flag reconciliation as above, but with no live
                // state to copy, tracks without a cache record are skipped outright.
                final int trackCount2 = activity.playlist.size();
                for (int j = 0; j < trackCount2; ++j) {
                    if (isCancelled()) {
                        break;
                    }
                    final AudioItem item2 = activity.playlist.getItem(j);
                    if (item2 == null) {
                        continue;
                    }
                    final String uri2 = item2.uri;
                    if (!activity.audioCacheService.containsItem(uri2)) {
                        continue;
                    }
                    final CacheItem cacheItem2 = activity.audioCacheService.getCacheItem(uri2);
                    if (cacheItem2.cached) {
                        if (!autoCache || !activity.cachedFileExists(cacheItem2.fileName)) {
                            activity.audioCacheService.setSaved(uri2, false);
                            dataChanged = true;
                        }
                    }
                    else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                        if (autoCache && activity.cachedFileExists(cacheItem2.fileName)) {
                            activity.audioCacheService.setSaved(uri2, true);
                        }
                        else {
                            activity.audioCacheService.setState(uri2, CacheItem.CacheState.NONE);
                        }
                        dataChanged = true;
                    }
                }
            }
            return dataChanged;
        }
    }
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Shared helper across instances; isAdEnabled asks it with the fixed key "none" for this
     * screen.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    @Override
    protected final boolean isAdEnabled() {
        return Audio39571.activityHelper.isEnabled(this, "none");
    }
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Applies playback broadcasts from AudioService to the controls; every broadcast is ignored
     * unless the service is playing this screen's playlist, so events from another playlist never
     * disturb these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState, so
                // the service must always send a valid state name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing: the duration is not yet known, so the seek bar and time label are
                    // reset to zero and the now-playing text is shown straight from the service.
                    case Preparing: {
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing: updateControls reloads duration and position and restarts the
                        // once-a-second progress updater.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Paused: the current-time label starts blinking until play, stop or
                        // prepare stops it.
                        startBlinking();
                        break;
                    }
                    // Stopped: progress goes back to zero and the status text is blanked, unless
                    // it already shows the no-track string, which is kept.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                            break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows draw their state from the service, so every state change redraws the whole
                // list.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and the time label together; with no seek
                // bar found, the label is left as it is.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string; while the service is stopped
                // and the label shows something else, the label is blanked instead of showing
                // stale text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setStatusText(nowPlayingText);
            }
            else if (!"com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action) && "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from Audio39571_PlaylistManager: loaded and expanded playlists replace the
     * current one and are handed to the service, a playlist that could not be loaded triggers an
     * expansion, and errors stop the refresh spinner where relevant.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds this same playlist, meaning the new instance should replace the
                // service's copy.
                boolean oldPlaylistWasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat and shuffle modes come from preferences and are written onto the incoming
                // playlist, so the user's current choice overrides whatever modes it was saved
                // with.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playMode = getShuffleMode();
                // The manager hands the playlist over through a static slot; when it is null the
                // current playlist and views stay as they are.
                final Playlist newPlaylist = Audio39571_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is saved right away, carrying the modes just written
                    // onto it.
                    savePlaylist();
                    if (oldPlaylistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // A paused service is otherwise shown with a steady time label, so blinking is
                    // restarted after updateControls.
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, but without saving here, because the expand
                // request already asks the manager to save after expanding.
                boolean oldPlaylistWasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playMode = getShuffleMode();
                final Playlist newPlaylist = Audio39571_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (oldPlaylistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is stopped even when the manager returned no playlist, so a failed
                // expansion does not leave the refresh action spinning.
                stopRefreshProgress();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39571.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses, only an expansion failure changes the UI here, by
                // stopping the refresh spinner; save and load failures return silently.
                final String statusText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Created during construction on the main thread, so posted runnables run there and can touch
     * dialogs and views.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    /**
     * Connects the activity to AudioService: on connect it adopts or seeds the service's playlist,
     * refreshes the controls and starts any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            // The service comes out of a reference held by the binder; the result can be null, and
            // later code checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist; if it already holds the same playlist,
                // the service's instance is adopted so that current index and shuffle order match
                // what is actually playing, and the adapter is pointed at it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play only starts when the service is stopped, or paused on another
                // playlist; for example, with the service playing another playlist, the requested
                // track is discarded and the field reset to -1 without interrupting playback.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            // Links the cache service; mergeAndDelete is called with the shared cache file before
            // setCurrentFile selects this screen's own file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio39571_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheServiceBound = false;
            // metadataLoader is cleared along with the binding flag when the cache service goes
            // away.
            metadataLoader = null;
        }
    };
    /**
     * Each tick shows the current-time label if blinkVisible is set and hides it otherwise, then
     * flips the flag, producing the blink used while paused; stopBlinking forces the label visible
     * again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Toast toast = null;
    private ImageButton playButton, pauseButton;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private SeekBar seekBar;
    private String statusText;
    /**
     * Updates the seek bar and time label and reschedules itself every 1000 ms while the service
     * is playing; it stops as soon as playback stops or onStop clears seekBar. A position of -1
     * shows 0:00, and SeekBar clamps the negative progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                final int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio39571_activity_title);
    }
    
    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Builds the UI, restores bundle state, then either starts a playlist load through the
     * manager, builds the playlist synchronously from resources, or waits for a load already
     * running in the manager.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio39571_activity_title);
        // The controls layout is inflated from a ViewStub; setInflatedId(-1) is View.NO_ID, so the
        // inflated root keeps its own id, which applyThemeColors later looks up as
        // R.id.music_controls.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            final View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons may already be cached, so they are looked up only when null; every control
        // routes its clicks to onClick in this activity.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener((View.OnClickListener)this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager((Context)this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean showTrackInfo = false;
        // Bundle restore after rotation or process death; a saved pendingTrackInfoItem means a
        // track info fetch was under way, which makes the load below use a zero max age.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                showTrackInfo = true;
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
                this.setStatusText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not start the same
        // track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON with a
        // maximum age of zero while track info is being restored, otherwise one day (86,400,000
        // ms); a fixed playlist is built directly from the four resource arrays.
        if (!Audio39571_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39571_track_types, R.array.Audio39571_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(showTrackInfo || this.showingTrackInfo ? 0L : 86400000L);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander((Context)this);
                expander.path = "Audio39571/playlist_342287_214224_39571";
                final Playlist.PlaylistExpander loadedExpander = expander.addTracks(this, R.array.Audio39571_track_files, R.array.Audio39571_track_titles, R.array.Audio39571_track_descriptions, R.array.Audio39571_track_types);
                // A directly built playlist takes the shuffle and repeat modes from preferences
                // and records this class name as its owner.
                loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedExpander.shuffleMode = this.getShuffleMode();
                loadedExpander.repeatMode = this.getRepeatMode();
                loadedExpander.ownerClassName = this.getClass().getName();
                this.playlist = loadedExpander.build();
                this.updatePlaylistView();
            }
        }
        else {
            // The manager is already loading or expanding, so its broadcast will deliver the
            // playlist; on a fresh start the refresh flags are still computed, and an expansion in
            // progress shows the spinner.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39571_track_types, R.array.Audio39571_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio39571_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume
        // on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 tells applyControlColors to take the colour from the toolbar theme rather than use an
        // explicit one.
        this.applyControlColors(-1);
    }

    /**
     * With color -1 the active colour is the text colour of the toolbar theme, if the theme
     * defines one; any other value is used as is. The inactive colour starts equal to the active
     * one and is then replaced by the theme's secondary text colour when available. Play, pause,
     * skip, title and times take the active colour, while shuffle and repeat start with the
     * inactive one.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            if ((color = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme)) != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, color));
            }
        }
        else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int color2;
        if ((color2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme)) != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, color2), this.activeColor);
        }
        final ImageView playImageView = (ImageView)this.findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageView = (ImageView)this.findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleTextView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(this.activeColor);
        }
        final TextView currentTextTextView = (TextView)this.findViewById(R.id.time_current);
        if (currentTextTextView != null) {
            currentTextTextView.setTextColor(this.activeColor);
        }
        final ImageView prevImageView = (ImageView)this.findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImageView = (ImageView)this.findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeTextView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.activeColor);
        }
    }

    @Override
    protected final void applyThemeColors(final int bgColor, final int toolbarTextColor) {
        // A background of -1 leaves the controls background unchanged; the text colour is passed
        // through to applyControlColors, where -1 again means use the theme.
        if (bgColor != -1) {
            this.controlsBackgroundColor = bgColor;
            final LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyControlColors(toolbarTextColor);
    }
    
    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Binds both services, registers the three receivers and refreshes the controls; each step is
     * guarded so repeated onStart calls without an onStop do not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType((Context)this);
        // Flag 1 is Context.BIND_AUTO_CREATE, so binding creates AudioService if it is not
        // running; bindRequested is set before the call so a second onStart before the connection
        // arrives does not bind again.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, (Context)this, (Class)AudioService.class);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, 1);
        }
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }
        // Receivers are registered with LocalBroadcastManager only when their field is null;
        // onStop unregisters them and nulls the fields, so each start registers exactly one of
        // each.
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39571.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39571.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39571.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.playlistManagerReceiver, filter);
            }
        }
        // Runs before the service connects, so it first shows the no-track state, and
        // onServiceConnected refreshes again once the service is bound.
        this.updateControls();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio39571_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Saves the list scroll position and playlist index to preferences so updatePlaylistView
        // can scroll back later.
        this.saveListState();
        this.configChanging = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio39571_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cleared so later lookups re-find the views; a null seekBar also makes a pending
        // progressUpdater run do nothing, which ends its rescheduling.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
        // Stopping the timer can leave the label hidden mid-blink, so it is forced visible
        // afterwards.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected void onDestroy() {
        // Only the track info fetch is cancelled here; the services were already unbound in
        // onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears it again.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state that onCreate reads back; the scroll offset is read from
     * the live view only while the info dialog is showing, so a hidden dialog keeps the last known
     * value.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastInvalidInfoUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    /**
     * Starts an expansion in Audio39571_PlaylistManager: an empty playlist with this screen's
     * path, modes and owner is placed in the manager's shared slot before the intent is sent, and
     * the intent carries the four resource array ids, the JSON file name and the
     * save-after-expanding flag. The refresh spinner starts immediately and stops when
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39571.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), (Class)Audio39571_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander((Context)this);
        expander.path = "Audio39571/playlist_342287_214224_39571";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio39571_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39571_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39571_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39571_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39571_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39571_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }
    
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the scroll
     * position saved by saveListState, and runs any pending auto-play when the service is already
     * bound.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter((RecyclerView.Adapter)new PlaylistAdapter((Context)this, (PlaylistAdapter.OnTrackClickListener)this, (PlaylistAdapter.TrackClickListener)this, this.playlist, R.layout.audio_list_row_audio39571));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences settings = this.getPreferences(0);
        if (settings != null) {
            // listIndex is the first fully visible row saved in onPause, defaulting to 0.
            final int listIndex = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final Playlist servicePlaylist = this.audioService.getPlaylist();
                final boolean services_playlist_same = this.playlist.isSamePlaylist(servicePlaylist);
                // Same rule as in onServiceConnected: auto-play only when the service is stopped,
                // or paused on a different playlist.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !services_playlist_same)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if (this.autoPlayPending) {
                final Playlist servicePlaylist = this.audioService.getPlaylist();
                final boolean services_playlist_same = this.playlist.isSamePlaylist(servicePlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !services_playlist_same)) {
                    this.playTrack(0);
                }
            }
            else {
                // Neither auto-play request is pending, so autoPlayPending is left untouched.
                return;
            }
            this.autoPlayPending = false;
        }
    }
    
    @Override
    public final void onTrackClick(final int position) {
        // Negative positions come from rows without an adapter position and are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getString(R.string.Audio39571_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio39571");
        }
    }

    /**
     * Marks the position as current in the local playlist, then, when the adapter has an item
     * there and the service is bound, hands the whole playlist to the service and sends its play
     * action with the track index. With no service bound nothing is sent.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem playItem = (adapter != null) ? ((AudioItem)adapter.getItem(position)) : null;
        if (playItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, (Context)this, (Class)this.audioService.getClass());
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes the next updateControls replace the status text
            // with the service's now-playing text.
            this.trackTitleView = null;
            // If the binding was lost, the same play intent is used to bind again, and
            // onServiceConnected refreshes the controls when it arrives.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, 1);
            }
            else {
                this.updateControls();
            }
        }
    }
    
    private SharedPreferences getAudioPreferences() {
        // Repeat and shuffle modes live in this named preferences file, separate from the
        // activity's own preferences used for list position.
        return this.getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the preferences,
     * in that order; commit writes synchronously, so getRepeatMode reads the new value straight
     * away. A non-empty str is shown as a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        this.updateRepeatIndicator(newMode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (str != null && str.length() > 0) {
            this.showToast(str);
        }
    }
    
    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, shuffling each
     * when turning shuffle on; the service's copy is reshuffled only when its order does not
     * already match the local playlist. The new mode is then shown and committed to preferences.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, final String str) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist != null) ? (!servicePlaylist.hasSameOrder(this.playlist)) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(newMode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (str != null && str.length() > 0) {
            this.showToast(str);
        }
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences settings = this.getAudioPreferences();
        if (settings != null) {
            // Preferences are the source of truth, defaulting to OFF; valueOf throws if the stored
            // string names no RepeatMode.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // This fallback is reached only when no preferences object is returned; it then prefers
        // the local playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playbackMode = null;
        final SharedPreferences settings = this.getAudioPreferences();
        if (settings != null) {
            // Mirrors getRepeatMode: the stored PLAYLIST_MODE name wins, defaulting to SEQUENTIAL,
            // with the playlist and service used only if no preferences object is returned.
            playbackMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playbackMode == null) {
            if (this.playlist != null) {
                playbackMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                playbackMode = this.audioService.getShuffleMode();
            }
            else {
                playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackMode;
    }
    
    private void saveListState() {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
            // as on an empty list, so that case is stored as row 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences settings = this.getPreferences(0);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        // Player state and current index are saved only when a playlist exists;
                        // listIndex is saved either way.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon when sharing is enabled, and
        // removed from the menu otherwise.
        if (this.shareOptionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; if an expansion started before
        // the menu existed, its deferred spinner is started now that the item can be found.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // SEQUENTIAL checks the off entry and any other mode checks the on entry of the
                // shuffle submenu.
                final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                final MenuItem subItem = shuffleMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS check their own entries; OFF and any other value keep
                // the default off entry.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem subItem = repeatMenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // 1 means the item was consumed here; when it stays 0, the superclass gets the item.
        int handled = 1;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                // Repeat choices need a loaded playlist; without one the item is passed to the
                // superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = 0;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, (Context)this, (Class)this.audioService.getClass()));
                    break;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText((Context)this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so the refreshed list scrolls back
                // to the same row.
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getString(R.string.Audio39571_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39571");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            }
            case R.id.share: {
                // Share text is built from the service's now-playing text plus the track's uri
                // when remote; without a service track, the local playlist's current item is used;
                // if both give nothing, the text falls back to the labelled trackIndex. For
                // example, a now-playing text of "Psalm 23" on a remote item gives the
                // listening-to string for it followed by a space and the uri.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackName = this.audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[] { trackName });
                    }
                    final AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getShareText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AudioLabels.getLabel((Context)this, this.trackIndex) });
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                break;
            }
            default: {
                handled = 0;
                break;
            }
        }
        return handled != 0 || super.onOptionsItemSelected(item);
    }
    
    private boolean isServicePlayingPlaylist() {
        // True only when both service and playlist exist and the service holds this same playlist;
        // most control updates depend on it.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        // Entries carry the track position as their item id and use group ids 6 (info), 1
        // (ringtone), 2 (notification), 3 (alarm) and 4 (share), which onContextItemSelected
        // decodes.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle((CharSequence)audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally requires telephony, since a device without a phone
            // cannot use a ringtone.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id carries the track position and the group id selects the action; an id of -1
        // is left to the superclass.
        final int menuItemId = menuItem.getItemId();
        if (menuItemId != -1) {
            final int groupId = menuItem.getGroupId();
            // Track info: the item is remembered before showDialog(3), whose onPrepareDialog
            // starts the fetch for it.
            if (groupId == 6) {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
            }
            else {
                switch (groupId) {
                    case 1: {
                        if (this.ringtoneEnabled) {
                            // Sound actions first need permission to write system settings; once
                            // that is granted the storage permission is checked, and only then
                            // does setSound run.
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(1, menuItemId);
                            }
                            else {
                                this.requestSettingsPermission(1, menuItemId);
                            }
                        }
                        return true;
                    }
                    case 2: {
                        if (this.notificationSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(2, menuItemId);
                            }
                            else {
                                this.requestSettingsPermission(2, menuItemId);
                            }
                        }
                        return true;
                    }
                    case 3: {
                        if (this.alarmSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(3, menuItemId);
                            }
                            else {
                                this.requestSettingsPermission(3, menuItemId);
                            }
                        }
                        return true;
                    }
                    case 4: {
                        if (this.shareEnabled) {
                            Intent shareIntent = null;
                            // The share text comes from the selected item; an empty result falls
                            // back to the labelled trackIndex, and a missing item or playlist
                            // shows an error toast instead of sharing.
                            if (this.playlist != null) {
                                final AudioItem audioItem2 = this.playlist.getItem(menuItemId);
                                if (audioItem2 != null) {
                                    String shareText = this.getShareText(audioItem2);
                                    if (shareText.length() == 0) {
                                        shareText = this.getString(R.string.listening_to, new Object[] { AudioLabels.getLabel((Context)this, this.trackIndex) });
                                    }
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                }
                                else {
                                    Toast.makeText((Context)this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                            }
                        }
                        return true;
                    }
                    // Groups 11 to 19 are not added by onCreateTrackContextMenu above; they follow
                    // the same convention of carrying the track position as item id.
                    case 14: {
                        this.playTrack(menuItemId);
                        getEventName();
                        this.getString(R.string.Audio39571_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio39571");
                        break;
                    }
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem audioItem2 = this.playlist.getItem(menuItemId);
                            if (audioItem2 != null) {
                                // Deleting a cached copy goes straight to the bound cache service,
                                // otherwise through a DELETE intent that starts the service with
                                // the item's uri.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCached(audioItem2.uri);
                                }
                                else {
                                    final Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, this.getApplicationContext(), (Class)AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem2.uri);
                                    this.startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    case 18: {
                        // Resets the saved position to zero: for the track the service is
                        // currently playing from this playlist, the service also seeks to 0;
                        // otherwise only the cache service's stored progress is reset. The list is
                        // redrawn only if something was reset.
                        if (this.audioService != null && this.playlist != null) {
                            boolean positionReset = false;
                            final boolean servicesPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                            final boolean isCurrentTrack = servicesPlayingThisPlaylist && this.playlist.isCurrentIndex(menuItemId);
                            if (isCurrentTrack) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoResume(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUri(menuItemId), 0);
                                }
                                positionReset = true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(menuItemId), 0);
                                positionReset = true;
                            }
                            if (positionReset) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case 17: {
                        // Stop applies only to the track the service is currently playing from
                        // this playlist; requests for other rows are ignored.
                        if (this.audioService != null && this.playlist != null) {
                            final boolean servicesPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                            if (servicesPlayingThisPlaylist && this.playlist.isCurrentIndex(menuItemId)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoResume(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, (Context)this, (Class)this.audioService.getClass()));
                            }
                        }
                        break;
                    }
                    case 16: {
                        // Pause follows the same rule as stop: only the service's current track of
                        // this playlist.
                        if (this.audioService != null && this.playlist != null) {
                            final boolean servicesPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                            if (servicesPlayingThisPlaylist && this.playlist.isCurrentIndex(menuItemId)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoResume(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), null, (Context)this, (Class)this.audioService.getClass()));
                            }
                        }
                        break;
                    }
                    case 15: {
                        this.playTrack(menuItemId);
                        getEventName();
                        this.getString(R.string.Audio39571_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio39571");
                        break;
                    }
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem audioItem2 = this.playlist.getItem(menuItemId);
                            if (audioItem2 != null) {
                                this.audioCacheService.cancelDownload(audioItem2.uri);
                            }
                        }
                        break;
                    }
                    // Plain download: only downloadable, non-live items, through the bound cache
                    // service or a DOWNLOAD intent with AUTOPLAY false.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem audioItem2 = this.playlist.getItem(menuItemId);
                            if (audioItem2 != null && audioItem2.isDownloadable()) {
                                if (!audioItem2.type.isLiveStream()) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.downloadUrl(audioItem2.uri);
                                    }
                                    else {
                                        final Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), (Class)AudioCacheService.class);
                                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem2.uri);
                                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                                        this.startService(intent);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // Download then play: a PendingIntent for the play action, carrying track
                    // index, playlist id, manager prefix and title, is handed to the cache service
                    // to fire later. Each PendingIntent gets a fresh IdGenerator request code
                    // because PendingIntents with the same request code and equal intents ignoring
                    // extras resolve to the same token, which would reuse older extras.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem audioItem2 = this.playlist.getItem(menuItemId);
                            if (audioItem2 != null && audioItem2.isDownloadable()) {
                                if (!audioItem2.type.isLiveStream()) {
                                    final int requestCode = IdGenerator.next();
                                    final Playlist playlist = this.playlist;
                                    final String title = audioItem2.title;
                                    final Intent serviceIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, (Context)this, (Class)AudioService.class);
                                    serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", menuItemId);
                                    serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39571_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                                    }
                                    // A second PendingIntent that reloads this screen's playlist
                                    // file travels inside the play intent, under its own request
                                    // code.
                                    final Intent notificationIntent = Audio39571_PlaylistManager.createLoadIntent((Context)this, "Audio39571_playlist.json");
                                    serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService((Context)this, IdGenerator.next(), notificationIntent, 0));
                                    final PendingIntent intent2 = PendingIntent.getService((Context)this, requestCode, serviceIntent, 0);
                                    if (intent2 != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(audioItem2.uri, false, true, intent2);
                                        }
                                        else {
                                            final Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), (Class)AudioCacheService.class);
                                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem2.uri);
                                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", intent2);
                                            this.startService(intent);
                                        }
                                        getEventName();
                                        this.getString(R.string.Audio39571_activity_title);
                                        Analytics.trackEvent("Audio", "Play", "Audio39571");
                                    }
                                    else {
                                        Toast.makeText((Context)this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Records the pending request, then either sets the sound right away when storage write
     * permission is already granted (check result 0), shows a rationale dialog, or asks the system
     * directly. The request type is used as the permission request code so
     * onRequestPermissionsResult can map it back; types 1, 2 and 3 become sound types 1, 2 and 4.
     */
    private void requestStoragePermission(final int requestType, final int position) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // -2 is the negative button and -1 the positive one; only the positive
                        // button continues with the system permission request, anything else ends
                        // the chain.
                        switch (which) {
                            case -2: {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                return;
                            }
                            case -1:
                                ActivityCompat.requestPermissions(Audio39571.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
                                return;
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
            return;
        }
        switch (requestType) {
            case 1:
                this.setSound(position, 1);
                break;
            case 2:
                this.setSound(position, 2);
                break;
            case 3:
                this.setSound(position, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; dismissing
        // the dialog goes through cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults means the request was interrupted; 0 is
                // PERMISSION_GRANTED, and only then is the pending track's sound set.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSound(this.pendingPermissionTrack, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSound(this.pendingPermissionTrack, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSound(this.pendingPermissionTrack, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the outcome, so a later result cannot act on a
        // stale track.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Asks the user to allow writing system settings; the positive button opens the system screen
     * for this package with request code 50, and onActivityResult continues with the storage
     * permission when the grant succeeded.
     */
    private void requestSettingsPermission(final int requestType, final int position) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionTrack = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case -2: {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                        Audio39571.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Fields are cleared first, then the dialog swap is posted to the handler so it runs on
        // the main thread even when the listener is called from elsewhere.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether the item's uri was usable for the
                    // network fetch or matched the last invalid one.
                    if (isUsableInfoUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    // An info URL is usable unless it is the one that last failed.
    private boolean isUsableInfoUrl(final String url) {
        // A null uri is never usable.
        return url != null && !url.equals(this.lastInvalidInfoUrl);
    }

    /**
     * Dialog 2 is the track info dialog, whose OK button and cancel both clear showingTrackInfo;
     * dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch and
     * removes itself. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog each time it is shown: a missing title gives the no-title string,
        // and each other section's heading, line and text are shown only when its string is
        // non-empty.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable so it runs after
                        // layout; this restore happens only when a description is present.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3) {
            // Starts the fetch for the pending item: live streams query stream metadata unless the
            // uri matches the last invalid one, assets are read through an AssetFileDescriptor,
            // and other items through FileMetadataTask. Each result removes the progress dialog
            // and opens the info dialog.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isUsableInfoUrl(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        final TrackInfoTask.Listener shoutcastListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        final MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                // The tag callback prefers the embedded title and falls back to the playlist
                // title, leaves the stream section empty and takes the description from the
                // playlist item.
                final MetadataCallback tagListener = new MetadataCallback() {
                    @Override
                    public void onMetadata(TrackMetadata m) {
                        final String title = m.title, album = m.album, artist = m.artist, year = m.year;
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.trackInfoTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are joined with the playlist folder when it is set, for
                        // example folder "audio" and uri "a.mp3" open "audio/a.mp3"; with a null
                        // or empty folder the uri is used alone.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                final FileMetadataTask remoteTask = new FileMetadataTask(tagListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }
            // No pending item, for example when the dialog is rebuilt after the fetch state was
            // lost: the progress dialog is removed and an error toast shown.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText((Context)Audio39571.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Return from the write-settings screen: if the grant succeeded and a request is still
        // pending, the chain continues with the storage permission, otherwise the pending request
        // is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                    this.requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private boolean canWriteSettings() {
        // Writing system settings needs no runtime grant below API 23.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite((Context)this);
    }
    
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        // 0 is TelephonyManager.PHONE_TYPE_NONE; a missing manager is treated as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * Sends the track to SetRingtoneService with its folder and sound type (1 ringtone, 2
     * notification, 4 alarm) after checking that external storage is mounted, the playlist and
     * item exist, the item is not a live stream, and a ringtone is not requested on a device
     * without telephony. Each failed check shows its own toast.
     */
    private void setSound(final int pos, final int type) {
        final String storageState = Environment.getExternalStorageState();
        if ("mounted".equals(storageState)) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(pos)) {
                    audioItem = this.playlist.getItem(pos);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText((Context)this, (CharSequence)this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && type == 1) {
                        Toast.makeText((Context)this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent((Context)this, (Class)SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText((Context)this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText((Context)this, (CharSequence)this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
        }
    }
    
    private String getSoundTypeName(final int type) {
        String name = null;
        switch (type) {
            case 1: {
                name = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                name = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                // Only the three sound types above are accepted; any other type throws.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }
    
    /**
     * Builds "title (album, artist, year)" using only the parts present, then adds the uri for
     * remote items; for example title "Genesis 1" with only year "1989" gives "Genesis 1 (1989)".
     * A missing title falls back to the uri alone, and everything is wrapped in the listening-to
     * string, so the result is never empty even when the song is null.
     */
    private String getShareText(final AudioItem song) {
        String str = "";
        if (song != null) {
            final String title = song.title;
            if (title != null && title.length() > 0) {
                String album = song.album;
                String artist = song.artist;
                String date = song.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;
                String songInfo;
                if (!hasAlbum && !hasArtist && !hasDate) {
                    songInfo = title;
                }
                else {
                    songInfo = title + " (";
                    if (hasAlbum) {
                        songInfo += album;
                        if (hasArtist) {
                            songInfo = songInfo + ", " + artist;
                        }
                        if (hasDate) {
                            songInfo = songInfo + ", " + date;
                        }
                    }
                    else if (hasArtist) {
                        songInfo = songInfo + artist;
                        if (hasDate) {
                            songInfo = songInfo + ", " + date;
                        }
                    }
                    else if (hasDate) {
                        songInfo = songInfo + date;
                    }
                    songInfo += ")";
                }
                if (song.isRemote()) {
                    if (songInfo.length() > 0) {
                        songInfo += " ";
                    }
                    songInfo += song.uri;
                }
                str = songInfo;
            }
            else {
                final String url = song.uri;
                if (url != null && url.length() > 0) {
                    str = song.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { str });
    }
    
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int viewId = v.getId();
            // Play pushes the playlist to the service and starts its current index, or track 0
            // when there is no playlist; without a bound service the click does nothing.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    this.startService(new Intent(this.audioService.getPlayAction(), null, (Context)this, (Class)this.audioService.getClass()).putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0).putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0));
                    getEventName();
                    this.getString(R.string.Audio39571_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39571");
                }
            }
            else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, (Context)this, (Class)this.audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, (Context)this, (Class)this.audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // Skip goes through the service when it is playing this playlist; otherwise only
                // the local current index moves and the list is redrawn to show it.
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, (Context)this, (Class)this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, (Context)this, (Class)this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // mode in a toast.
                final Playlist.ShuffleMode playMode = this.getShuffleMode();
                if (playMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
    
    private void startRefreshProgress() {
        // Expands the refresh action view to show progress; before the menu exists, the request is
        // stored in startProgressWhenReady and replayed by onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }
    
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Clearing the flag also cancels a deferred start that never ran.
        this.startProgressWhenReady = false;
    }
    
    /**
     * Rebuilds the control state from the service: when it plays this playlist, the seek bar gets
     * the duration as maximum, the current position and time labels, and a seek listener, and the
     * progress updater starts if playing; otherwise all controls reset to the no-track state and
     * the list is redrawn.
     */
    private void updateControls() {
        // Looked up on every call because onStop clears the field.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The status text is replaced by the service's now-playing text only when the
                    // title view was reset, nothing is shown yet, or the no-track string is
                    // showing, so an error message stays visible.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setStatusText(this.audioService.getNowPlayingText());
                    }
                    final int pos = this.audioService.getPosition();
                    // -1 from the service means unknown, shown as 0:00; the same rule applies to
                    // the duration below.
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int dur = this.audioService.getDuration();
                    if (dur != -1) {
                        this.setTotalTime(TimeFormatter.format(dur));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener)new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time label follows the thumb either way.
                        if (fromUser && Audio39571.this.audioService != null) {
                            if (Audio39571.this.isServicePlayingPlaylist()) {
                                Audio39571.this.audioService.seekTo(progress);
                            }
                            Audio39571.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setStatusText(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Asks the manager to load this screen's saved playlist JSON; maxAge is passed through in
     * milliseconds and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent job = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39571.PlaylistManager.action.LOAD", null, (Context)this, (Class)Audio39571_PlaylistManager.class);
        job.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39571_playlist.json");
        job.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(job);
    }
    
    private void savePlaylist() {
        final Intent job = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39571.PlaylistManager.action.SAVE", null, (Context)this, (Class)Audio39571_PlaylistManager.class);
        job.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39571_playlist.json");
        // The playlist is placed in the manager's shared slot before the save intent is sent.
        Audio39571_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(job);
    }
    
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean showPause = false;
        // Pause is shown only while playing this playlist; in every other case the play button is
        // shown, so exactly one of the two is visible.
        if (isPlaying && this.isServicePlayingPlaylist()) {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Shuffle on uses the active tint and off uses the inactive one.
            switch (shuffleMode) {
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // Any repeat mode other than ONE_TRACK or ALL_TRACKS shows the plain repeat icon in
            // the inactive tint, the same as OFF; ONE_TRACK switches to the repeat-one icon.
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    private void showToast(final String str) {
        // A single Toast is reused and its text replaced, so rapid mode changes update one toast
        // instead of queueing several.
        if (str != null && str.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText((Context)this, (CharSequence)"", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText((CharSequence)str);
                this.toast.show();
            }
        }
    }
    
    private void setTotalTime(final String s) {
        // Views are looked up lazily and cached; onStop does not clear this one.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText((CharSequence)s);
        }
    }
    
    private void setCurrentTime(final String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText((CharSequence)s);
        }
    }
    
    private void setStatusText(final String s) {
        // The text is stored even when no view exists, so it still reaches the bundle in
        // onSaveInstanceState.
        this.statusText = s;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText((CharSequence)s);
        }
    }
    
    private void stopBlinking() {
        // The label is forced visible only when the view is known, since blinking may have left it
        // hidden.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(final String fileName) {
        // False for a missing service or an empty name; otherwise the service resolves the name to
        // a path that is checked on disk.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    private void fillTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // With real stream metadata, the title becomes the playlist title, a blank line and the
        // stream's song title when it has one, and the stream section lists status, current and
        // unique listeners, peak, maximum and bitrate, one per line. Without metadata only the
        // playlist title is used. Artist, album and year are always blanked, which hides them in
        // the dialog.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            final String property = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + property + property + metadata.getSongTitle();
            }
            else {
                this.trackInfoTitle = item.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(property)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(property)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private void resetSeekBar() {
        // Resets only progress and the time label; duration and status text are left for the next
        // update.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // With a service playlist present, the new playlist is passed on only if it is the same
        // playlist the service plays or equal to the current one; a different playlist makes the
        // method return without handing anything over.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the playing item;
                    // otherwise the playing item is searched in the new playlist, first as an item
                    // and then by uri. For example, if index 3 now holds another track but the
                    // playing track sits at 5 in the new list, 5 becomes current; when nothing
                    // matches, the index stays unset.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist records the service's playback state so rows can show it.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators() {
        // Both indicators are read from preferences, so they show the saved modes even before a
        // playlist exists.
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }
    
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {}
}
