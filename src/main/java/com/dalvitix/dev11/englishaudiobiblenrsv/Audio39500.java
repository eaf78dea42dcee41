/*
 * Runs one playlist screen for audio tracks. It lists the tracks in a RecyclerView, drives a bound
 * AudioService through play, pause, stop, previous and next intents, and mirrors the service's
 * state in a seek bar, time labels, a title line and the shuffle and repeat indicators. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio39500_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver and passes the list through its static current-playlist slot. onStart
 * binds both services and registers the three receivers; onStop saves, unbinds and unregisters
 * them, so broadcast-driven UI updates happen only between those calls. The playlist, audioService
 * and cacheService fields are shared by the receivers, service connections, click handlers and
 * menus, and most paths null-check them because the services connect asynchronously.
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * The activity is its own click listener for the transport buttons and its own track-click
 * listener for the list: refreshAdapter passes this three times to the PlaylistAdapter
 * constructor, and onTrackClick and onCreateTrackContextMenu are the callbacks that result.
 */
public class Audio39500 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener
{
    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one helper; isAdEnabled asks it with the
     * key "none".
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers; the lifecycle runs onCreate before onStart, so it is set by the time it is
     * needed.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Turns playback broadcasts from AudioService into UI changes: button visibility, seek
     * position, time labels, title text and row redraws. onStart creates and registers it, and
     * onStop unregisters it and drops the reference.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so playback started from another list does not move this screen's seek bar or title.
            if (!isPlayingPlaylist()) return;

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra(
                        "com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE",
                        0);
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the STATE extra is missing,
                // so the sender must always include a valid state name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast that arrives before
                        // updateControls runs again has to look the view up here.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(
                                    R.id.seekbar);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayButtonVisible(false);
                        resetBlink();

                        // The title is blanked only while it shows something other than the "no
                        // track" text. If statusText already equals that text, it is left in place
                        // rather than replaced by an empty line.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;

                    case Playing:
                        showProgress();
                        // updateControls rereads duration, position and title from the service
                        // and, while playing, posts progressUpdater so the seek bar starts
                        // advancing.
                        updateControls();

                        // Passing true shows the pause button and hides the play button;
                        // setPlayButtonVisible also rechecks that this playlist is the playing
                        // one.
                        setPlayButtonVisible(true);
                        resetBlink();
                        break;

                    case Paused:
                        // Paused shows the play button again and starts the blinker, which flashes
                        // the current-time label until resetBlink stops it.
                        setPlayButtonVisible(false);

                        if (blinker != null) blinker.start();
                        break;

                    // Preparing shows the service's now-playing text at once and zeroes the seek
                    // bar and time label, since the new track has no position yet.
                    case Preparing:
                        if (audioService != null)
                            setTitle(audioService.getNowPlayingText());

                        setPlayButtonVisible(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // A row redraw is requested after every state change so the adapter can repaint
                // per-track playing or paused marks. recyclerView is assigned in onCreate, before
                // onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent; the same value drives both the
                    // bar and the formatted label, so the two stay in agreement.
                    int time = intent.getIntExtra(
                            "com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                } else {
                    isAlbumActivity();
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showNowPlaying();
                String nowPlayingText = intent.getStringExtra(
                        "com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the "no track" string. Non-empty text is cleared
                // instead when the service is already Stopped and the title shows something other
                // than "no track". For example, a late "T" broadcast after a stop, with title "T",
                // yields an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                // The private setTitle(String) stores the text in statusText, which
                // onSaveInstanceState persists, as well as showing it.
                setTitle(nowPlayingText);
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra(
                        "com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                // A missing message leaves the current title untouched rather than blanking it.
                if (errorText != null) {
                    setTitle(errorText);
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
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's playlist,
     * NOT_LOADED falls back to expanding from resources, and ERROR stops the refresh spinner when
     * the failure was in expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39500.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced below, so it compares the
                // service's list with the old playlist. It is true when the service has no list or
                // is already playing this one, and only then is the service handed the new list.
                boolean merge = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved repeat and shuffle modes are read first and written onto the loaded
                // playlist, so user preferences override whatever modes the stored file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps its result in a static slot, the same one expandPlaylist and
                // savePlaylist write before starting the service; a null here means nothing usable
                // was produced and the broadcast is ignored.
                Playlist p = Audio39500_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The field has just been set to the new list, so mergeWithCurrent receives
                    // the same object it later compares against; it moves the service's current
                    // track index across and hands the list to the service.
                    mergeWithCurrent(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load the list is written back through the manager, which also resets
                    // the manager's static slot to this instance.
                    savePlaylist();

                    // Repeats the hand-over that mergeWithCurrent may already have done, and
                    // zeroes startPosition so playback of the new list starts from the beginning
                    // of a track.
                    if (merge) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    showProgress();
                    updateControls();
                    isAlbumActivity();

                    // If this list was paused when it was replaced, the blinking time label is
                    // restarted, since refreshing the controls does not restart it.
                    if (audioService != null) {
                        if (isPlayingPlaylist() &&
                                (audioService.getState() ==
                                        AudioService.PlaybackState.Paused)) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }

                    playFromCache();
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so the activity asks the manager to build one
                // from the resource arrays; that request ends in a PLAYLIST_EXPANDED or ERROR
                // broadcast.
                expandPlaylist();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39500.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the LOADED branch except that nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean merge = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio39500_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithCurrent(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (merge) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    playFromCache();
                }

                // The spinner is stopped whether or not a playlist came back, so a null result
                // does not leave the refresh action spinning.
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39500.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39500.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; valueOf throws if the name is not a
                // PlaylistStatus constant. Only ERROR_EXPANDING needs UI work, because only
                // expanding starts the spinner.
                String statusString = intent.getStringExtra(
                        "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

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
    /**
     * Every broadcast it receives, whatever its action, goes straight to playFromCache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            playFromCache();
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with the service's playback state, off the main thread. The activity field must be assigned
     * before execute, because doInBackground dereferences it without a check.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio39500 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Set whenever a record is changed, so onPostExecute redraws the list only when
            // something actually moved.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change made mid-run takes effect on
                // the next run.
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean cacheQueue = CacheSettings.isAutoDownloadEnabled();
                // With the player service connected, the loop also refreshes playing, streaming
                // and paused states; the branch below does only the file checks.
                if (activity.audioService != null) {
                    // When this list is not the one playing, the comparison item is
                    // AudioItem.empty(), so no row is treated as the current track.
                    boolean isPlayingPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem curItem = isPlayingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // The loop tests isCancelled each step, so the cancel(true) in onStop ends a
                    // long pass early.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioPath = item.uri;
                            boolean itemIsCurrent = item.isSameAs(curItem);

                            // Only items the cache service already has a record for are
                            // reconciled; items without a record are left alone.
                            if (activity.cacheService.containsItem(audioPath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioPath);
                                // A record marked cached stays cached only if caching is enabled
                                // and its file exists. For example, with caching off,
                                // treatAsUncached is true even when the file is present, and the
                                // record is marked unsaved.
                                if (cacheItem.cached) {
                                    boolean treatAsUncached =
                                            !(useCache && activity.cachedFileExists(cacheItem.fileName));

                                    if (treatAsUncached) {
                                        activity.cacheService.setSaved(audioPath, false);
                                        changed = true;
                                    }
                                } else {
                                    // A download that finished but was never marked saved is
                                    // settled either way: a missing file resets it to NONE, while
                                    // an existing one is marked saved. Both outcomes count as a
                                    // change.
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean treatAsUncached =
                                                !(useCache && activity.cachedFileExists(cacheItem.fileName));

                                        if (treatAsUncached) {
                                            activity.cacheService.setState(audioPath,
                                                    CacheItem.CacheState.NONE);
                                        } else {
                                            activity.cacheService.setSaved(audioPath, true);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are fetched only when auto-download is on, the item
                                // is downloadable and it is not a live stream.
                                if (cacheQueue && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.downloadUrl(item.uri);
                                        }
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING))) {
                                    if (!isPlayingPlaylist || !itemIsCurrent) {
                                        activity.cacheService.setState(audioPath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track gets the live state: STREAMING or PLAYING while
                            // the service plays, PAUSED while paused. Other service states leave
                            // the record as the steps above set it.
                            if (isPlayingPlaylist) {
                                if (itemIsCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setState(audioPath,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setState(audioPath, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setState(audioPath, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service there is no current track to mark, so only the
                    // cached-file checks from the branch above are repeated.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioPath = item.uri;
                            if (activity.cacheService.containsItem(audioPath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioPath);
                                if (cacheItem.cached) {
                                    boolean treatAsUncached =
                                            !(useCache && activity.cachedFileExists(cacheItem.fileName));

                                    if (treatAsUncached) {
                                        activity.cacheService.setSaved(audioPath, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean treatAsUncached =
                                                !(useCache && activity.cachedFileExists(cacheItem.fileName));

                                        if (treatAsUncached) {
                                            activity.cacheService.setState(audioPath,
                                                    CacheItem.CacheState.NONE);
                                        } else {
                                            activity.cacheService.setSaved(audioPath, true);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The task is raw-typed, so the flag is boxed as an Object here and unboxed in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object cacheUpdated) {
            // A cancelled task does not touch the views, since the activity may already be
            // stopping.
            if (!isCancelled()) {
                boolean changed = ((Boolean) cacheUpdated).booleanValue();
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Connection for the AudioService binding started in onStart or playTrack. On connect it
     * stores the service, refreshes the controls and reconciles the activity's playlist with the
     * one the service holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The service comes out of the binder's serviceRef; if get() yields null, every later
            // step here that needs the service is skipped by its null check.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Marks the binding live, so onStart will not bind again and onStop knows to unbind.
            serviceBound = true;

            updateControls();
            isAlbumActivity();

            if (audioService != null) {
                if (isPlayingPlaylist() &&
                        (audioService.getState() ==
                                AudioService.PlaybackState.Paused)) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Three cases. If the service holds a non-empty list that is the same playlist, the
            // activity adopts the service's instance so both share one position. If the service
            // holds nothing or an empty list, it is given ours. If it plays another list, it is
            // left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null && currentPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(currentPlaylist)) {
                            playlist = currentPlaylist;

                            audioService.startPosition = 0;
                            // playFromCache returns false, so auto-resume is switched off here.
                            audioService.setAutoResume(playFromCache());
                            playFromCache();

                            PlaylistAdapter adapter =
                                    (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(playFromCache());
                    }

                    playFromCache();

                    // autoPlayIndex comes from the launch intent's AutoPlayTrack extra. It plays
                    // only when the service is stopped, or paused on another list, so a track
                    // already playing or paused here is not restarted. The index is then cleared
                    // so a later rebind does not replay it.
                    if (autoPlayIndex >= 0) {
                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrack(autoPlayIndex);
                        }
                        autoPlayIndex = -1;
                        startPlaying = false;
                    } else if (startPlaying) {
                        playTrack(0);
                        startPlaying = false;
                    }
                }
            }

            // The indicators are refreshed last because the mode getters may fall back on the
            // playlist or service that were just settled above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The cache service is taken from the same kind of binder as the player service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).
                    serviceRef.get();
            cacheBound = true;

            // The shared cache file is passed to mergeAndDelete before the per-activity file is
            // made current, in that order.
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCurrentFile("Audio39500_cache.dat");
            playFromCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clears the MetadataLoader reference held in currentDialog.
            currentDialog = null;
            playFromCache();
        }
    };
    /**
     * Builds the text "audio_event": "Audio" lower-cased is "audio", then "_event" is appended.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Flashes the current-time label while playback is paused. Each tick applies blinkVisible and
     * then flips it; it starts false, so the first tick hides the label and the second shows it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Moves the seek bar to the service's position and reposts itself after 1000 ms on the seek
     * bar for as long as the service reports playing, so the loop ends on its own once playback
     * pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means the service has none; the label then reads 0:00 instead
                // of a formatted -1.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                return;
            }

            isAlbumActivity();
        }
    };
    /**
     * Only user drags act: they seek the service when this playlist is the one playing, and
     * otherwise just move the time label. Changes made in code have fromUser false and are
     * ignored.
     */
    private SeekBar.OnSeekBarChangeListener seekListener =
            new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar,
                                      int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isPlayingPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    /**
     * Passed to AudioLabels.getLabel for share text when no track details are available.
     */
    int currentIndex = -1;
    /**
     * Ringtone request in flight: the action type (1 ringtone, 2 notification, 3 alarm) and the
     * track index, kept across the permission dialogs and callbacks. -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private Playlist playlist;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask loadTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int controlsBackgroundColor;
    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast statusToast = null;
    /**
     * Both tints stand until applyColors recomputes them, which onCreate and applyThemeColors
     * trigger.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;

    private ImageButton playButton;

    private ImageButton pauseButton;
    /**
     * serviceBound is true only once onServiceConnected has run; bindRequested covers the gap
     * between bindService and that callback, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the tracks must go through the playlist manager's load and expand cycle; saved in
     * the instance state so a recreated activity keeps the answer while the manager is still busy.
     */
    private boolean playlistExpandable;
    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    @Override
    protected final boolean isAdEnabled() {
        // Delegates to the shared static helper with the key "none".
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().
                getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39500_activity_title);
    }

    /**
     * A background color of -1 means none was supplied, so the controls keep their previous
     * background. The toolbar color goes on to applyColors, where -1 selects the theme's text
     * color.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int toolbarColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(
                    R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyColors(toolbarColor);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views, restores dialog and title state, then obtains the playlist either
     * directly from resources or through the playlist manager, depending on whether the tracks
     * need expanding and whether the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39500_activity_title);

        // The music controls are inflated from the stub here, before any button lookup;
        // setInflatedId(-1) passes View.NO_ID, so the inflated root keeps the id from its own
        // layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields; setPlayButtonVisible looks them up again only if they are
        // still null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; several methods later dereference it without
        // a check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A non-null parcelable means a track-info fetch was in progress when the old instance
            // was saved; the restored item lets onPrepareDialog restart it.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title text is shown again at once, before either service has connected.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on first creation, so recreating the activity after
        // rotation does not start the track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaying = false;

        // When the manager is idle, the playlist is obtained now; when it is already loading or
        // expanding, the pending broadcast will deliver it instead.
        if (!Audio39500_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39500_track_types, R.array.Audio39500_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 60 × 60 × 24 × 1000 = 86,400,000 ms, one day, passed as the maximum age of a
                // stored playlist. While track info is shown or being fetched, 0 is passed
                // instead.
                long age = 60 * 60 * 24 * 1000;
                if (showingTrackInfo || gettingTrackInfo) {
                    age = 0;
                }

                loadPlaylist(age);
            } else {
                // Non-expandable tracks are built synchronously from the four resource arrays with
                // the saved modes, so the adapter can be filled immediately without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio39500/playlist_342287_214224_39500";
                Playlist.PlaylistExpander resourceBuilder =
                        builder.addTracks(this, R.array.Audio39500_track_files,
                                R.array.Audio39500_track_titles,
                                R.array.Audio39500_track_descriptions,
                                R.array.Audio39500_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On recreation the restored playlistExpandable value is kept; it is recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio39500_track_types,
                                R.array.Audio39500_track_files);
                needRefreshAction = playlistExpandable;
            }

            // startRefreshAnimation defers the spinner if the options menu does not exist yet;
            // onCreateOptionsMenu starts it then.
            if (Audio39500_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
                getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColors to take the tint from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Computes primaryTint (from toolbarColor, or the toolbar theme's text color when it is -1)
     * and a secondaryTint derived from it, then tints the transport buttons and time labels with
     * the primary tint and the shuffle and repeat indicators with the secondary one.
     */
    private void applyColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With no toolbar theme and toolbarColor -1, primaryTint keeps its current value, the
            // field default or an earlier result.
            if (theme != 0) {
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, theme));
            }
        } else {
            primaryTint = toolbarColor;
        }

        secondaryTint = primaryTint;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemeColor(this, theme), primaryTint);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * Reads the player type, binds each service at most once, registers each receiver if it is not
     * registered yet, and refreshes the controls from whatever state exists so far.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The binding intent carries the START action and player type 0 as an extra.
            Intent i = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START",
                    null,
                    this, AudioService.class);
            i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE",
                    0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound only becomes true in onServiceConnected, so a second onStart before that
        // callback arrives binds the cache service again.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so each start registers exactly one fresh instance.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            filter.
                    addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.
                    addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            filter.
                    addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new
                    IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39500.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39500.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39500.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Run before the player service connects, so the controls start in the disabled "no track"
        // state and are corrected in onServiceConnected.
        updateControls();
    }

    /**
     * For expandable playlists the ad is refreshed and the manager's status decides what happens:
     * EXPANDED triggers a new expansion, SAVED reloads with the one-day limit (1000 × 60 × 60 × 24
     * ms); any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio39500_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the first fully visible row and the playlist's state, read back by
        // refreshAdapter.
        savePlaylistState();

        // Reset here and set again in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down what onStart set up: saves the playlist unless the manager is busy saving or
     * expanding, cancels the cache task, unbinds both services, unregisters the receivers and
     * stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio39500_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // bindRequested is reset together with serviceBound, so the next onStart binds again.
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any track-info task before the activity goes away and stops the blinker before
     * calling the superclass.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads back. The dialog's scroll offset is taken live from its
     * scroll view only while the info dialog is showing; otherwise the last stored value is
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY",
                            trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager's static slot with a playlist that has the path, modes and owner but no
     * tracks added, then starts the EXPAND action with the four resource array ids and the file
     * name. SAVE_AFTER_EXPANDING makes the manager save the result, and the outcome comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39500.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39500_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio39500/playlist_342287_214224_39500";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio39500_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39500_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39500_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39500_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39500_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39500_playlist.json");

        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it afterwards, scrolls to the
     * row saved by savePlaylistState, and starts any pending auto-play once the service is known.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio39500));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences pref = getPreferences(0);
        if (pref != null) {
            // Defaults to row 0 when nothing was saved.
            int index = pref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // autoPlayIndex takes precedence over startPlaying. Either plays only when the service
            // is stopped, or paused on a different list. For example, with the service paused on
            // this playlist, merge is true and play is false, yet the index is still cleared.
            if (autoPlayIndex >= 0) {
                boolean merge = playlist.
                        isSamePlaylist(audioService.getPlaylist());
                boolean play =
                        audioService.isStopped() ||
                                (audioService.isPaused() && !merge);

                if (play) playTrack(autoPlayIndex);

                autoPlayIndex = -1;
            } else if (startPlaying) {
                boolean merge = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean play =
                        audioService.isStopped() ||
                                (audioService.isPaused() && !merge);
                if (play) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so there is no flag to clear.
                return;
            }

            startPlaying = false;
        }
    }

    /**
     * Moves the playlist's current index, then, if the adapter has an item there and the service
     * is known, hands the playlist to the service with auto-resume off and sends the play action
     * with the track index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is taken through the adapter rather than the playlist; recyclerView must be
        // non-null here.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
            startService(intent);

            // titleView is cleared so the next setTitle looks the view up again.
            titleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // updateControls waits for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    /**
     * Repeat and shuffle modes live in this named preferences file, separate from the
     * activity-private getPreferences store used for list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Returns the saved mode, defaulting to OFF when none is stored. valueOf throws if the stored
     * name is not a RepeatMode constant. The playlist, service and OFF fallbacks are reached only
     * when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(value);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Applies the mode to the activity's list and the service's list, updates the indicator, saves
     * the mode and shows the toast text if there is any. Turning shuffle on reshuffles the
     * activity's list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playingPlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only if its order differs from the activity's,
                // so a list whose order already matches is not reshuffled a second time.
                if (playlist == null || !playingPlaylist.hasSameOrder(playlist)) {
                    playingPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        // Options-menu callers pass null, so they change the mode without a toast; the indicator
        // buttons pass text.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on the service and on the playlist, updates the indicator and persists it
     * under REPEAT_MODE, toasting only non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Records the request, then makes sure external-storage write permission is held before
     * starting SetRingtoneService. Without it, either a rationale dialog or the system prompt is
     * shown and the request continues in onRequestPermissionsResult, with type as the request
     * code. With it, type 1, 2 or 3 maps to the ringtone, notification or alarm RingtoneManager
     * type.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;

        int permission = android.support.v4.content.ContextCompat.
                checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message =
                        getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The pending request code is read when the user confirms, so the
                                // later result arrives under the same code.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    String[] perms = new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    };
                                    ActivityCompat.requestPermissions(
                                            Audio39500.this,
                                            perms,
                                            pendingRequestCode);
                                } else {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        };
                showPermissionDialog(message, listener, cancelListener);
                // The pending fields are kept on these return paths because the permission result
                // still needs them.
                return;
            } else {
                String[] perms = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                ActivityCompat.requestPermissions(this,
                        perms,
                        type);
                return;
            }
        }

        switch (type) {
            case 1:
                startRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // In the already-granted path the request is finished here, so the pending state is
        // cleared at once.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * The request code is the ringtone type stored earlier, and pendingItemIndex supplies the
     * track. An empty grantResults array, as when the request is interrupted, counts as a denial.
     * Pending state is always cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains the need, then on confirmation opens the system screen that lets this package
     * modify system settings, with request code 50, which onActivityResult matches.
     */
    private void requestWriteSettings(int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            String name = "com.dalvitix.dev11.englishaudiobiblenrsv";
                            String action =
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS;
                            Intent intent = new Intent(action);
                            intent.setData(Uri.parse("package:" + name));

                            Audio39500.this.startActivityForResult(intent, 50);
                        } else {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * From API 23 the system-settings write right must be granted by the user and is checked with
     * Settings.System.canWrite; below that it is granted at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Code 50 returns from the write-settings screen. If the right was granted and a request is
     * pending, setRingtoneWithPermission runs again, which may still ask for storage permission;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int reqCode, int result, Intent data) {
        switch (reqCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) &&
                            (pendingItemIndex != -1)) {
                        setRingtoneWithPermission(pendingRequestCode,
                                pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(reqCode, result, data);
    }

    /**
     * Each menu entry carries the track index as its item id and the action as its group id (6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes.
     * Invalid indexes produce no menu entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null) return;

        if (!playlist.isValidIndex(index)) return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }


        // The ringtone entry also needs telephony, since a device without a phone cannot ring.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the track index from the item id and the action from the group id. An item id of -1
     * cannot be a track index and goes to the superclass, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int item_id = item.getGroupId();

        switch (item_id) {
            // The enabled flag is checked again here. The write-settings right is obtained first,
            // then storage permission.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }

            // Shares the track's now-playing text as plain text through the system chooser; the
            // label fallback applies only if that text comes out empty.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String listeningToText = getNowPlayingText(audioItem);
                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to,
                                        AudioLabels.getLabel(this,
                                                currentIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        } else {
                            Toast.makeText(this, R.string.
                                    error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            }

            // Stores the item and shows progress dialog 3, whose onPrepareDialog starts the
            // metadata fetch for pendingItem.
            case 6: {
                if (playlist != null) {
                    AudioItem obj = playlist.getItem(index);
                    if (obj != null) {
                        obj.type.isLiveStream();

                        pendingItem = obj;
                        showDialog(3);
                    }
                }
                break;
            }

            // Download-then-play. A PLAY intent for this track, carrying the playlist id, manager
            // prefix, title and a pending reload of the stored playlist file, is wrapped in a
            // PendingIntent that the cache service fires when the download completes. Distinct
            // request codes from IdGenerator keep these PendingIntents from replacing each other,
            // since PendingIntent matching ignores extras.
            case 11: {
                if (playlist != null) {
                    AudioItem obj = playlist.getItem(index);
                    if (obj != null && obj.isDownloadable() && !obj.type.isLiveStream()) {
                        int code = IdGenerator.next();
                        Playlist p = playlist;
                        String title = obj.title;

                        Intent intent = new Intent(
                                "com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
                                null,
                                Audio39500.this, AudioService.class);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
                                index);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE",
                                0);
                        if (p != null) {
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID",
                                    p.id);
                        }
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39500_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.
                                    putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE",
                                            title);
                        }

                        Intent loadIntent =
                                Audio39500_PlaylistManager.createLoadIntent(Audio39500.this,
                                        "Audio39500_playlist.json");
                        PendingIntent pending =
                                PendingIntent.getService(Audio39500.this,
                                        IdGenerator.next(),
                                        loadIntent, 0);
                        intent.
                                putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                                        pending);

                        PendingIntent pendingIntent =
                                PendingIntent.getService(Audio39500.this,
                                        code, intent,
                                        0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY true and the pending play intent attached.
                            if (cacheService != null) {
                                cacheService.download(obj.uri, false,
                                        true,
                                        pendingIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.
                                        putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
                                        obj.uri);
                                downloadIntent.
                                        putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                downloadIntent.
                                        putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventPrefix();
                            getString(R.string.Audio39500_activity_title);
                            Analytics.trackEvent("Audio",
                                    "Play",
                                    "Audio39500");
                        } else {
                            Toast.makeText(Audio39500.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download only: the same two routes as above, but with AUTOPLAY false and no play
            // intent.
            case 12: {
                if (playlist != null) {
                    AudioItem obj = playlist.getItem(index);
                    if (obj != null && obj.isDownloadable() && !obj.type.isLiveStream()) {
                        if (cacheService != null) {
                            String audioPath = obj.uri;
                            cacheService.downloadUrl(audioPath);
                        } else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.
                                putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
                                         obj.uri);
                            intent.
                                putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY",
                                        false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing is done.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem obj = playlist.getItem(index);
                    if (obj != null) {
                        String audioPath = obj.uri;
                        cacheService.cancelDownload(audioPath);
                    }
                }
                break;
            }

            case 14: {
                playTrack(index);

                getEventPrefix();
                getString(R.string.Audio39500_activity_title);
                Analytics.trackEvent("Audio",
                        "Play",
                        "Audio39500");
                break;
            }

            case 15: {
                playTrack(index);

                getEventPrefix();
                getString(R.string.Audio39500_activity_title);
                Analytics.trackEvent("Audio",
                        "Play",
                        "Audio39500");
                break;
            }

            // Pauses only when this playlist is the one playing and the chosen row is its current
            // track; other rows are ignored.
            case 16: {
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            boolean currentSong =
                                    playlist.isCurrentIndex(index);
                            if (currentSong) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);

                                Intent intent =
                                    new Intent(audioService.getPauseAction(), null,
                                               this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            // Stop, guarded the same way as pause.
            case 17: {
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            boolean currentSong =
                                    playlist.isCurrentIndex(index);
                            if (currentSong) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);

                                Intent intent =
                                    new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            // Resets a track's saved progress. If it is the current track of this playing list,
            // the service also seeks to 0; otherwise only the cache record is reset, which needs
            // the cache service. The list is redrawn when anything changed.
            case 18: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean reloadCache = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                String audioPath = playlist.getUri(index);
                                cacheService.setProgress(audioPath, 0);
                            }
                            reloadCache = true;
                        } else if (cacheService != null) {
                            String audioPath = playlist.getUri(index);
                            cacheService.setProgress(audioPath, 0);
                            reloadCache = true;
                        }

                        if (reloadCache) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }

            // Deletes the cached file directly through the bound service, or through a DELETE
            // intent when the service is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (cacheService != null) {
                            String audioPath = item2.uri;
                            cacheService.deleteCached(audioPath);
                        } else {
                            Intent intent = new Intent(
                                "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                            intent.
                                putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
                                    item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Handled groups return true even when their enabled flag blocked the action.
        return true;
    }

    /**
     * Maps RingtoneManager's type constants to display names: 1 is TYPE_RINGTONE, 2
     * TYPE_NOTIFICATION and 4 TYPE_ALARM. Any other value, such as TYPE_ALL (7), throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String name;

        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;

            case 2:
                name = getString(R.string.notification_sound);
                break;

            case 4:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager counts
     * as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager tm =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream, and for ringtones that telephony exists, then starts
     * SetRingtoneService with the item, the playlist folder and the type. Each failed check shows
     * its own toast.
     */
    private void startRingtoneService(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                boolean valid = playlist.isValidIndex(index);
                if (valid) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() &&
                            (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.
                            putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM",
                                    item);
                    intent.
                            putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                    intent.
                            putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                    startService(intent);
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are present, appends the URI for
     * remote items, and falls back to the URI alone when there is no title. The result is
     * formatted into listening_to. For example, title T, artist A, no album and year Y give "T (A,
     * Y)".
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    String audioUrl = item.uri;
                    title += audioUrl;
                }

                text = title;
            } else {
                String audioUrl = item.uri;
                if (audioUrl != null && audioUrl.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // A null item, or one with neither title nor URI, is still formatted, with an empty
        // string.
        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Holds the URL whose metadata fetch last failed; volatile so a write from the fetch callback
     * is visible to the thread that reads it.
     */
    volatile String lastBadUrl;

    /**
     * Track-info dialog state, saved and restored across recreation and rendered by
     * onPrepareDialog for dialog 2.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private View trackInfoView;

    /**
     * True for a non-null URL other than the last one that failed. For example, after a failure on
     * U, a repeated request for U skips the network fetch until some other URL fails.
     */
    private boolean hasNewInfo(String lastUrl) {
        return (lastUrl != null) && !lastUrl.equals(lastBadUrl);
    }

    /**
     * The item whose info is being fetched; non-null means a fetch is pending, and it is saved so
     * a recreated activity can resume it.
     */
    AudioItem pendingItem;

    TrackInfoTask infoTask;

    /**
     * Clears the pending task state, then on the main thread closes progress dialog 3, fills the
     * info fields from the item and metadata, and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item,
                               final StreamMetadata result) {
        infoTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The metadata object from StreamMetadata.empty() is treated like no result,
                    // so only the item's own title is shown.
                    if ((result != null) && (result != StreamMetadata.empty())) {
                        String separator =
                            System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            // The item title and the song title are separated by a blank line, two
                            // line separators.
                            trackInfoTitle =
                                item.title + separator + separator +
                                    result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the stream statistics block: online or offline depending on
                        // whether status is non-zero, then current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        trackInfoShoutcast =
                            getString(result.status != 0 ?
                                R.string.
                                    metadata_status_online :
                                R.string.
                                    metadata_status_offline) +
                                separator +
                                getString(R.string.
                                        metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners) +
                                separator +
                                getString(R.string.
                                        metadata_peak_listeners,
                                        result.peakListeners) +
                                separator +
                                getString(R.string.
                                        metadata_max_listeners,
                                        result.maxListeners) +
                                separator +
                            getString(R.string.
                                    metadata_bitrate,
                                    result.bitrate);
                    } else {
                        trackInfoTitle =
                            item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared so onPrepareDialog hides those sections
                    // for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label records whether this URL had a failed fetch last time.
                    if (hasNewInfo(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while it is fetched; both are managed
     * dialogs, so the activity re-creates them after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog pd = null;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // considered open when state is next saved.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one and triggers a new
                        // onPrepareDialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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

    /**
     * Runs every time a managed dialog is shown, including when it is restored after recreation,
     * so it both fills dialog 2 from the saved fields and starts or restarts the fetch for dialog
     * 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Nothing is filled unless the dialog is meant to be showing and its view was
                // inflated.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }

                TextView title = (TextView)trackInfoView.
                                              findViewById(R.id.title_text);
                if (title != null) {
                    if ((trackInfoTitle == null) ||
                                            (trackInfoTitle.length() <= 0)) {
                        title.setText(getString(R.string.track_has_no_title));
                    } else {
                        title.setText(trackInfoTitle);
                    }
                }

                View heading =
                    trackInfoView.findViewById(R.id.artist_heading);
                View line =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.
                                                         findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are hidden together when the value
                // is empty, and shown together otherwise; the same pattern follows for album,
                // year, statistics and description.
                if ((trackInfoArtist == null) ||
                                            (trackInfoArtist.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.
                                              findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) ||
                                            (trackInfoAlbum.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.
                                              findViewById(R.id.year_text);
                if ((trackInfoYear == null) ||
                                            (trackInfoYear.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.
                                              findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) ||
                                            (trackInfoShoutcast.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.
                                              findViewById(R.id.description_text);
                if ((trackInfoDescription == null) ||
                                            (trackInfoDescription.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.
                                findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, once the text has a
                            // height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                break;
            }

            case 3: {
                // The item comes from pendingItem, set by the context menu or restored from the
                // saved state.
                final AudioItem item = pendingItem;

                // With no item there is nothing to fetch: a toast is posted and the event
                // recorded, and the progress dialog stays up.
                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                    Audio39500.this,
                                    R.string.
                                        error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).
                                    show();
                            }
                        });
                    }

                    Analytics.trackEvent("Audio",
                                                    "Show Track Info",
                                                    "Error (AudioItem null)");

                    break;
                }

                // Live streams get their info from the stream's metadata
                if (item.type.isLiveStream()) {
                    // A stream whose last fetch failed skips the network and opens the dialog with
                    // empty metadata.
                    if (hasNewInfo(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener callback =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(final StreamMetadata result) {
                                    // A null result is the failure case: task state is cleared, a
                                    // toast shown, the progress dialog removed and the URL
                                    // remembered as bad.
                                    if (result != null) {
                                    showTrackInfo(item, result);
                                    } else {
                                    infoTask = null;
                                    pendingItem = null;

                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.
                                                     makeText(Audio39500.this,
                                                         R.string.
                                                             error_getting_track_info,
                                                         Toast.LENGTH_LONG).
                                                    show();

                                                removeDialog(3);
                                            }
                                        });
                                    }

                                    lastBadUrl = item.uri;

                                    Analytics.trackEvent("Audio",
                                                     "Show Track Info",
                                                     "Error (onInfoFailed)");
                                    }
                                }
                            };

                        infoTask = new MetadataFetchTask(callback);
                        ((MetadataFetchTask)infoTask).execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                    break;
                }

                // Non-stream items read metadata locally: assets through an AssetFileDescriptor,
                // anything else through FileMetadataTask on the URI.
                pendingItem = item;
                TrackInfoTask.Listener callback =
                    new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final StreamMetadata result) {
                            if (result != null) {
                            showTrackInfo(item, result);
                            } else {
                            infoTask = null;
                            pendingItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.
                                             makeText(Audio39500.this,
                                                R.string.
                                                    error_getting_track_info,
                                                Toast.LENGTH_LONG).
                                            show();
                                        removeDialog(3);
                                    }
                                });
                            }

                            Analytics.trackEvent("Audio",
                                            "Show Track Info",
                                            "Error (onInfoFailed)");
                            }
                        }
                    };

                if (item.isAsset()) {
                    infoTask = new AssetInfoTask(callback);
                    try {
                        String audiopath = item.uri;
                        // The playlist folder, if not empty, is prefixed to the asset path; folder
                        // F and URI a give "F/a".
                        String audiofolder = playlist != null ? playlist.folder : null;
                        if ((audiofolder != null) &&
                                !"".equals(audiofolder)) {
                            audiopath = audiofolder + "/" + audiopath;
                        }

                        ((AssetInfoTask)infoTask).
                            execute(new AssetFileDescriptor[]{getAssets().openFd(audiopath)});
                    } catch(IOException e) {
                        // An asset that cannot be opened follows the failure path, except that no
                        // bad URL is recorded.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(
                                        Audio39500.this,
                                        R.string.
                                            error_getting_track_info,
                                        Toast.LENGTH_LONG).
                                        show();

                                    removeDialog(3);
                                }
                            });
                        }
                    }
                } else {
                    infoTask = new FileMetadataTask(callback);
                    ((FileMetadataTask)infoTask).execute(new String[]{item.uri});
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * True means "show as playing", but only when this playlist is the one playing. For example,
     * while the service plays another list, true becomes false and the play button is shown
     * instead of pause.
     */
    private void setPlayButtonVisible(boolean state) {
        if (state) {
            state = isPlayingPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (state) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (state) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the seek bar again on each call. When the service is playing this playlist, the bar
     * is enabled with duration and position from the service and the title is refreshed; otherwise
     * every control is reset to the disabled "no track" state.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached or
                    // the title is empty or "no track", so an error shown by the receiver is not
                    // overwritten here.
                    if ((titleView == null) ||
                                            (statusText == null) ||
                                            statusText.equals(getString(R.string.no_track))) {
                        setTitle(audioService.getNowPlayingText());
                    }

                    int seekTime = audioService.getPosition();
                    if (seekTime != -1) {
                        seekBar.setProgress(seekTime);
                        setCurrentTime(TimeFormatter.format(seekTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-per-second progressUpdater loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Re-attached because onStop drops the seek bar reference and the view is looked
                // up afresh.
                seekBar.setOnSeekBarChangeListener(seekListener);

                setPlayButtonVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when both are known and the service holds this same playlist; most controls use it
     * to decide whether to talk to the service.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes, which no row can have, are ignored.
        if (index < 0) return;

        playTrack(index);

        getEventPrefix();
        getString(R.string.Audio39500_activity_title);
        Analytics.trackEvent("Audio",
                                    "Play",
                                    "Audio39500");
    }

    /**
     * -1 means no track is waiting to auto-play.
     */
    private int autoPlayIndex = -1;

    /**
     * The text last passed to setTitle; several checks compare it with the "no track" string.
     */
    private String statusText;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True when the spinner was requested before the menu item existed.
     */
    private boolean startProgressWhenReady;
    private boolean startPlaying;
    /**
     * The refresh menu item, or null when the menu has not been created or the item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise remembers the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Keeps or removes the share and refresh items according to the flags, starts any deferred
     * spinner, then returns through the superclass helper createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the saved modes; any shuffle mode other than
     * SEQUENTIAL checks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;

                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices leave handled false, so the superclass also receives them; repeat choices
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track,
                           Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        case R.id.stop: {
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getStopAction(), null, this,
                               audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

            case R.id.repeat_mode_off:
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

            case R.id.share: {
                String listeningToText = "";

                // With a current track in the service, its text is used unless it is the "no
                // track" text, with the URI appended for remote items; otherwise the playlist's
                // current item, if any, supplies the text.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String noTrackText = getString(R.string.no_track);
                        if (!title.equals(noTrackText)) {
                            listeningToText =
                                    getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (listeningToText.length() > 0) {
                                listeningToText += " ";
                            }

                            String audioUrl = item2.uri;
                            listeningToText += audioUrl;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int curIndex = playlist.getCurrentIndex();

                        if (curIndex != -1) {
                            AudioItem itemFromPlaylist = playlist.getCurrentItem();
                            listeningToText = getNowPlayingText(itemFromPlaylist);
                        }
                    }
                }

                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to,
                                                AudioLabels.getLabel(this, currentIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);
                handled = true;
                break;
            }

            // The scroll position is saved before expanding so the row can be restored after the
            // list is replaced.
            case R.id.refresh: {
                savePlaylistState();

                expandPlaylist();

                getEventPrefix();
                getString(R.string.Audio39500_activity_title);
                Analytics.trackEvent("Audio",
                                    "Refresh",
                                    "Audio39500");

                Analytics.trackEvent("Audio",
                                    "Refresh",
                                    null);

                handled = true;
                break;
            }
        }

        if (handled) {
            return handled;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Transport and indicator buttons. Previous and next go to the service when this list is
     * playing; otherwise they only move the playlist's cursor and redraw. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before every play, and the current index, or
                // 0 without a playlist, picks the track.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent =
                    new Intent(audioService.getPlayAction(), null, this,
                               audioService.getClass());
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
                } else {
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", 0);
                }

                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventPrefix();
                getString(R.string.Audio39500_activity_title);
                Analytics.trackEvent("Audio",
                                "Play",
                                "Audio39500");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getPauseAction(), null, this,
                               audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getStopAction(), null, this,
                               audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent =
                    new Intent(audioService.getPreviousAction(), null, this,
                               audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent =
                    new Intent(audioService.getNextAction(), null, this,
                               audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon with the secondary tint, ONE_TRACK the repeat-one icon with the
     * primary tint, ALL_TRACKS the repeat icon with the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
            case OFF:
                image.setImageDrawable(getResources().
                                       getDrawable(
                                                   R.drawable.
                                                   ic_repeat_black_24dp));
                image.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                image.setImageDrawable(getResources().
                                       getDrawable(
                                                   R.drawable.
                                                   ic_repeat_one_black_24dp));
                image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                image.setImageDrawable(getResources().
                                       getDrawable(
                                                   R.drawable.
                                                   ic_repeat_black_24dp));
                image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                break;

                default:
                    image.setImageDrawable(getResources().
                                           getDrawable(
                                                    R.drawable.
                                                    ic_repeat_black_24dp));
                    image.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the secondary tint; SHUFFLE only changes the tint to
     * primary and keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton image = (ImageButton)findViewById(R.
            id.indicator_shuffle);
        if (image != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().
                                           getDrawable(
                                                    R.
                                                    drawable.
                                                    ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                    default:
                        image.setImageDrawable(getResources().
                                               getDrawable(
                                                    R.
                                                    drawable.
                                                    ic_shuffle_black_24dp));
                        image.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                        break;
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * messages.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast =
                    Toast.makeText(this, "",
                                   Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Asks the manager to load the stored playlist file if it is no older than maxAge
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39500.PlaylistManager.action.LOAD", null,
                this, Audio39500_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
               "Audio39500_playlist.json");
        intent.
            putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39500.PlaylistManager.action.SAVE", null,
                this, Audio39500_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
               "Audio39500_playlist.json");
        // The playlist is placed in the manager's static slot before the service starts, since the
        // SAVE intent carries only the file name.
        Audio39500_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state and the
     * "no track" checks still see the latest text.
     */
    private void setTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(
                                           R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Both time setters look their view up lazily and keep it for later calls.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(
                                            R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(
                                            R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private boolean blinkVisible = false;

    /**
     * Stops blinking and leaves the label visible; it does nothing until the time view has been
     * looked up.
     */
    private void resetBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created during construction on the main thread, so runnables posted to it from fetch
     * callbacks run on the main thread.
     */
    private final Handler mainHandler = new Handler();
    private MetadataLoader currentDialog;

    /**
     * Saves the first fully visible row, or 0 when none is, together with the player state name
     * and current track index, in the activity-private preferences; refreshAdapter reads listIndex
     * back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences pref = getPreferences(0);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks that the
     * service's path for the name exists on disk.
     */
    private boolean cachedFileExists(String localName) {
        return cacheService != null && localName != null && localName.length() > 0 &&
                new File(cacheService.getFilePath(localName)).exists();
    }

    // Moves the current track position over to a freshly loaded playlist
    private void mergeWithCurrent(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list. Callers first assign the playlist
        // field the new list, so the isEqualTo test compares the service's list with that same
        // object. The index search runs only when the service holds another instance of the same
        // playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                if (!current.isEqualTo(playlist)) {
                    // A service playing a different playlist is left untouched: no index transfer
                    // and no hand-over.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is kept when its item matches the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item and then by URI, and the result is applied only if it is a valid
                    // index there.
                    int index = current.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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

                // The new list takes over the service's playback state before the service is
                // handed it.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Returns a fixed true.
     */
    private static boolean showProgress() {
        return true;
    }

    /**
     * Returns a fixed false.
     */
    private static boolean isAlbumActivity() {
        return false;
    }

    /**
     * Returns a fixed true.
     */
    private static boolean showNowPlaying() {
        return true;
    }

    /**
     * Returns a fixed false, so setAutoResume(playFromCache()) in onServiceConnected receives
     * false.
     */
    private static boolean playFromCache() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }
}
