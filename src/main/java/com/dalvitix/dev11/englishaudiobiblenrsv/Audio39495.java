/*
 * Drives a single audio-playlist screen: it lists the tracks in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloaded files, and keeps a player bar
 * (seek bar, times, title, play/pause, shuffle and repeat) in step with them. The playlist is
 * built straight from resource arrays, or, when it is expandable, comes from
 * Audio39495_PlaylistManager, which loads, expands and saves it and reports back through local
 * broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver turns the service's state,
 * position and text broadcasts into UI updates, but only while the service holds this screen's
 * playlist. Bindings and receivers are set up in onStart and released in onStop. Shuffle and
 * repeat modes persist in a named preferences file, and the list scroll position persists in the
 * activity's own preferences. Context-menu actions cover track info dialogs, sharing, cache
 * downloads and setting a track as a system sound through a chain of permission steps.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click target for the player bar buttons through View.OnClickListener,
 * and for row taps and row context menus through the two PlaylistAdapter listener interfaces. That
 * is why refreshList passes this activity three times when it creates the adapter.
 */
public class Audio39495 extends AndromoActivity
implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener,
    PlaylistAdapter.TrackClickListener
{

    /**
     * This receiver receives intents broadcast by the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This receiver receives intents broadcast by the service that handles setting
     * a ringer tone.
     */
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
     * This receiver receives intents broadcast by the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED means the manager has read the saved playlist file. The new Playlist
            // object is fetched from the manager's static holder through getLoadedPlaylist, not
            // from the intent, so this branch depends on the manager having stored it there before
            // broadcasting.
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be decided before the playlist field is replaced. It is true when the
                // service is bound and either has no playlist yet or holds one that isSamePlaylist
                // with the old local copy, which means the reloaded list may be handed to the
                // service below without taking over another playlist.
                boolean playerMatches = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playerMatches = true;
                }
                // The modes come from preferences, not from the loaded object, so the user's
                // latest shuffle and repeat choice overrides whatever was stored in the playlist
                // file when it was saved.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedList = Audio39495_PlaylistManager.getLoadedPlaylist();
                // When the manager returns null, the current playlist, the list and the player bar
                // are left untouched.
                if (updatedList != null) {
                    playlist = updatedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing comes before the redraw. It copies the service's current index and
                    // playback state onto the new object so the row of the track being played is
                    // marked correctly when refreshList shows it.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // This writes the merged playlist, with the re-applied modes and the synced
                    // index, back to file through the manager.
                    savePlaylist();

                    // Every setPlaylist call in this class is paired with startPosition = 0, so
                    // the handed-over list is treated the same way as a newly chosen one.
                    if (playerMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // If the service is paused on this playlist, the current-time view starts
                    // blinking, the same cue the Paused state broadcast gives, so the paused state
                    // is visible right after a reload.
                    if ((audioService != null) &&
                            isCurrentPlaylistPlaying() &&
                            (audioService.getState() ==
                                    AudioService.PlaybackState.Paused)) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, for example when it is missing or older than the
                // age passed to loadPlaylist, so the playlist is built again through expansion.
                // The PLAYLIST_EXPANDED broadcast then finishes the update.
                expandPlaylist();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED mirrors the LOADED branch with two differences: it does not call
                // savePlaylist, because expandPlaylist already asks the manager to save after
                // expanding, and it stops the refresh animation even when no playlist came back.
                boolean playerMatches = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playerMatches = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedList = Audio39495_PlaylistManager.getLoadedPlaylist();
                if (updatedList != null) {
                    playlist = updatedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39495.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold the exact name of a PlaylistStatus constant. valueOf
                // throws IllegalArgumentException for any other text, and a missing extra skips
                // the whole switch.
                String s = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        // Only an expansion failure has a visible effect: the refresh animation
                        // started by expandPlaylist is stopped so it does not keep running with no
                        // result coming.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * This receiver receives intents broadcast by the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service is unbound or holds a different
            // playlist, so this screen's bar never shows another playlist's progress, state or
            // title.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be present and valid: PlaybackState.valueOf throws
                // NullPointerException on null and IllegalArgumentException on an unknown name.
                String s = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                int playerType = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // Stopped resets the bar to zero, shows the play button, stops the blink and
                    // clears the title, unless the title already shows the no-track string, which
                    // is left visible.
                    case Stopped:
                        // seekBar is nulled in onStop and in updatePlaybackUi's lookup can be
                        // null, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTrackTitleBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused leaves the position and title on screen and starts blinkHandler,
                    // which toggles the current-time view until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    // Playing re-reads duration, position and title from the service through
                    // updatePlaybackUi, which also restarts the once-a-second progress polling.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTrackTitleBlink();
                        break;
                    // Preparing shows the new track's text and the pause button at once, with the
                    // seek bar and time reset to 0:00 until the first position update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTrackTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's playing or paused marker
                // follows the service. recyclerView is set in onCreate, so it is not null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION is in the same units as getDuration, which updatePlaybackUi
                    // set as the seek bar's maximum; a missing extra shows position 0 and 0:00.
                    int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no-track string. A non-empty text is
                // replaced by an empty title while the service is stopped, unless the title
                // already shows the no-track string, matching what the Stopped branch does.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                // Errors replace the title text so the user sees the message in the player bar; a
                // missing message leaves the current title as it was.
                String msg = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the stored files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute: doInBackground and onPostExecute read the playlist, both
         * services and the list through owner without checking owner itself for null.
         */
        Audio39495 owner;

        /**
         * Runs off the UI thread. For each track of the owner's playlist that has a cache entry it
         * checks stored files, resubmits queued downloads and clears stale playing markers, then
         * mirrors the player's state onto the current track. The result is true when any cache
         * entry was changed.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean updated = false;
            // Without both a playlist and a bound cache service nothing is checked and the task
            // returns false, so the list is not redrawn.
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                // With caching disabled, no file is looked at and every file check below yields
                // false, so stored entries are marked unsaved and DOWNLOADED entries drop to NONE.
                boolean enableAutoCache = CacheSettings.isCacheEnabled();
                boolean autoDownloadActive = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    Playlist servicePlaylist = owner.audioService.getPlaylist();
                    // isCurrentTrack is acted on only together with isCurrentPlaylist, so rows of
                    // this playlist are never marked as playing while the service plays another
                    // playlist.
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(servicePlaylist);
                    AudioItem currentTrack = isCurrentPlaylist
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does; changes
                    // already made to earlier entries are kept.
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            // Tracks without a cache entry skip the file checks and the marker
                            // cleanup and only reach the mirroring step below.
                            if (owner.audioCacheService.containsItem(id)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(id);
                                if (cacheItem.cached) {
                                    // Stored items must still have their file.
                                    boolean fileExists = false;
                                    if (enableAutoCache &&
                                            (owner.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        String filePath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setSaved(id, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (enableAutoCache &&
                                            (owner.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        String filePath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        // Create a stored item entry.
                                        owner.audioCacheService.setSaved(id, true);
                                    } else {
                                        // Remove the DOWNLOADED state because the file doesn't exist.
                                        owner.audioCacheService.setState(id, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Resubmission needs auto-download enabled and a downloadable,
                                // non-live item. downloadUrl is called without setting updated, so
                                // a resubmission alone does not redraw the list.
                                if (autoDownloadActive && (state == CacheItem.CacheState.QUEUED)) {
                                    // Queue the download again.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadUrl(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING marker on any row that is not the
                                    // service's current track of this playlist is set to STOPPED,
                                    // so after the mirroring step at most the current row carries
                                    // a playing marker.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        owner.audioCacheService.setState(id, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // Mirroring runs whether or not the track had a cache entry. A playing
                            // service maps to STREAMING or PLAYING depending on isStreaming, a
                            // paused one maps to PAUSED, and any other state leaves the entry
                            // unchanged.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                // Mirror the player's state on the current track.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(id, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(id, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(id, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Caching service is available but not audio service. Only sync cache items.
                    int trackCount = owner.playlist.size();
                    // Same file checks as in the branch with a bound player, but without QUEUED
                    // resubmission or playing markers, because there is no player state to compare
                    // rows with.
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            if (owner.audioCacheService.containsItem(id)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(id);
                                if (cacheItem.cached) {
                                    // Stored items must still have their file.
                                    boolean fileExists = false;
                                    if (enableAutoCache &&
                                            (owner.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        String filePath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setSaved(id, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (enableAutoCache &&
                                            (owner.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        String filePath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        // Create a stored item entry.
                                        owner.audioCacheService.setSaved(id, true);
                                    } else {
                                        // Remove the DOWNLOADED state because the file doesn't exist.
                                        owner.audioCacheService.setState(id, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            // The flag is boxed to fit AsyncTask's raw Object result type; onPostExecute unboxes
            // it again.
            return new Boolean(updated);
        }


        /**
         * Runs on the UI thread. The cast unboxes the Boolean returned by doInBackground, and the
         * adapter is redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = (boolean) result;
            if (!isCancelled() && updated) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private static boolean initialLaunch = true;
    /**
     * Static, so all instances of this activity share one helper, which outlives recreation on
     * rotation; isAdEnabled asks it with the key "none".
     */
    private static AndromoActivity.ActivityHelper sharedThemeHelper = new AndromoActivity.ActivityHelper();

    /**
     * The track list. Its adapter is created in refreshList and is cast to PlaylistAdapter
     * elsewhere, so any adapter set on it must be a PlaylistAdapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * All receivers are registered and unregistered through this manager, so they only receive
     * broadcasts sent with LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * This screen's playlist. It may be replaced by the manager's loaded copy in
     * PlaylistManagerReceiver or by the service's own object in onServiceConnected, after which
     * the activity and the service share and change one instance.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. onServiceDisconnected
     * only clears serviceConnected, so code in this class checks audioService for null rather than
     * relying on the flag.
     */
    private AudioService audioService;
    /**
     * Together with serviceBinding this keeps onStart from binding twice: onStart sets
     * serviceBinding before bindService, the connection callback sets serviceConnected, and onStop
     * clears both after unbinding.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Bound in onStart through cacheConnection. audioCacheBound mirrors the binding, so onStart
     * binds only when unbound and onStop unbinds only once.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private MetadataLoader metadataLoader;
    /**
     * Cached view lookups for the player bar. seekBar and trackTitleView are nulled in onStop, and
     * trackTitleView also in playTrackAt, so the next access finds them again; the setters re-find
     * any view that is null.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Phase of the blink: true means the next tick shows the current-time view, false means it
     * hides it; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Cancelled and cleared in onStop together with the service bindings.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Exists only after onCreateOptionsMenu and only when needRefreshAction is true. While it is
     * null, startRefreshAnimation records the request in refreshPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager
     * to be loaded or expanded. It is saved across recreation and decides whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set when a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then starts it. Saved under the key StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item in the menu; true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * When true and no specific track was requested, refreshList and onServiceConnected start
     * track 0. onCreate sets it to false on every creation.
     */
    private boolean pendingAutoRefresh;
    /**
     * The last text given to setTrackTitle. Other methods compare it with the no-track string to
     * decide whether a new title may overwrite it, and it is restored in onCreate.
     */
    private String statusText;
    /**
     * URI of the last live stream whose metadata fetch returned null; onPrepareDialog skips the
     * fetch for that URI and showTrackInfo logs it as invalid. Kept across recreation under the
     * key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Text for the track info dialog, filled by showTrackInfo and saved across recreation so a
     * restored dialog shows the same content. showTrackInfo always sets artist, album and year to
     * empty strings, so their dialog sections stay hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView, captured in onSaveInstanceState while the
     * dialog shows and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The view inflated for the track info dialog in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The track whose info is being fetched; non-null while the progress dialog waits. Saved as
     * GettingTrackInfo so onCreate can skip the playlist refresh during restoration.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; cancelled by the progress dialog's cancel listener and in
     * onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog is open; cleared by its OK button and its cancel listener,
     * and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Label index passed to AudioLabels.getLabel for share text when no track text is available.
     */
    int titleIndex = -1;

    /**
     * Created while the activity instance is constructed on the main thread, so runnables posted
     * to it run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingConfig;
	/**
	 * Rotation of the default display recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Last bar colour received by applyThemeColors, used as the background of the music controls.
	 */
	private int barColor;

    // Permissions section
    private int pendingPermissionRequest = -1;
    /**
     * Track index for the waiting sound action, or -1. Both pending fields are reset together
     * whenever a request ends, is declined or is cancelled.
     */
    private int pendingPermissionAction = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated mode changes replace the visible message instead
     * of queueing several toasts.
     */
    private Toast toast = null;

    // Colors of the player controls
    private int primaryColor = 0xdfffffff;
    /**
     * The colour for inactive shuffle and repeat indicators; derived from primaryColor in
     * applyToolbarColors.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * Feature switches for the track context menu and the share action. With these initial values,
     * the context menu gets only the track info and share entries.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Ids of the two managed dialogs passed to showDialog and handled in onCreateDialog and
     * onPrepareDialog.
     */
    static final int ID_TRACK_INFO = 2;
    static final int ID_CACHING_METADATA = 3;

    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, or -1. It is consumed
     * once by refreshList or onServiceConnected, whichever runs first with both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected final boolean isAdEnabled()
    {
        return sharedThemeHelper.isEnabled(this, "none");
    }
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override protected final String getActivityTitle()
    {
        return getString(R.string.Audio39495_activity_title);
    }
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the player bar and list, restores dialog and refresh state, then obtains the
     * playlist: built from resource arrays when it is not expandable, or requested from the
     * playlist manager, whose broadcasts complete the job later. The playback and cache services
     * are bound in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39495_activity_title);
		boolean trackInfoShown = false;

        // The controls layout is inflated into the stub. NO_ID keeps the inflated root's own id,
        // so the buttons below are found through findViewById directly.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
        // buttons only need a click listener, and every click goes to onClick.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // setHasFixedSize declares that adapter changes do not change the RecyclerView's own size,
        // letting it skip relayout of itself when rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores what onSaveInstanceState wrote: track info dialog text and scroll, the last
        // failed stream URI, the title and the refresh flags. The keys must match exactly,
        // including LastBad7Html.
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShown = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending metadata request also counts as showing track info, so the playlist reload
            // below is told not to refresh while the dialog is being restored.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoShown = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown at once; updatePlaybackUi may replace it once the service is
            // bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh launch, so a recreated activity does not start the
        // requested track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoRefresh = false;

        // When the manager is idle, the playlist source is chosen here. When it is already loading
        // or expanding, its pending broadcast will deliver the playlist instead.
        if (!Audio39495_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39495_track_types,
                        R.array.Audio39495_track_files);
            if (playlistExpandable) {
                // Reload the playlist when it is older than 24 hours.
                long cacheDuration = 24*60*60*1000;
                // 24*60*60*1000 is 86,400,000 ms, one day, passed to the manager as
                // MAX_AGE_MILLISECS. Expandable playlists get the refresh menu item.
                needRefreshAction = true;
                if (showingTrackInfo || trackInfoShown) {
                    // If we're restoring the "Track Info" dialog, do NOT refresh.
                    cacheDuration = 0;
                }
                // The manager answers LOAD with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second
                // one triggers expandPlaylist.
                loadPlaylist(cacheDuration);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the stored shuffle and repeat modes and are shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio39495/playlist_342287_214224_39495";
                Playlist.PlaylistExpander configured = expander.addTracks(this,
                                R.array.Audio39495_track_files,
                                R.array.Audio39495_track_titles,
                                R.array.Audio39495_track_descriptions,
                                R.array.Audio39495_track_types);
                configured.loadMode = Playlist.LoadMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.ownerClassName = getClass().getName();
                Playlist newPlaylist = configured.build();
                playlist = newPlaylist;
                refreshList();
            }
        } else {
            // Manager is already running.
            if (savedInstanceState == null) {
                // Only a fresh launch recomputes these flags; a recreated activity has already
                // restored them from the bundle above.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39495_track_types,
                        R.array.Audio39495_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh animation. If the menu item does not exist
            // yet, startRefreshAnimation records the request in refreshPending.
            if (Audio39495_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        // -1 tells applyToolbarColors to take the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

	/**
	 * Sets primaryColor from toolColor, or from the toolbar theme's text colour when toolColor is
	 * -1, derives secondaryColor from it and tints every player bar control. With toolColor -1 and
	 * no toolbar theme (id 0), the previous primaryColor, initially the field default, stays in
	 * place.
	 */
	private void applyToolbarColors(int toolColor) {
		if (toolColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeId));
			}
		} else {
			primaryColor = toolColor;
		}
        // secondaryColor starts equal to primaryColor and is only changed to a secondary text
        // colour when a toolbar theme exists.
        secondaryColor = primaryColor;
        int appThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (appThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, appThemeId), primaryColor);
        }

        // Shuffle and repeat are tinted with the inactive colour here; updateShuffleIndicator and
        // updateRepeatIndicator switch an active indicator to primaryColor.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }


        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null){
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null){
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv =  (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null){
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null){
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }


    }
    /**
     * barColor -1 leaves the controls' background alone. The secondaryColor parameter shadows the
     * field and is passed on as toolColor, so -1 there falls back to the theme colours.
     */
    @Override
    protected final void applyThemeColors(int barColor, int secondaryColor)
    {
        if (barColor != -1)
        {
            this.barColor = barColor;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
            {
                ll.setBackgroundColor(this.barColor);
            }
        }
		applyToolbarColors(secondaryColor);
    }

    /**
     * Returns "audio_event", the lower-cased "Audio" plus "_event".
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the three local receivers. Each step is guarded, so a
     * second onStart without an onStop does not bind or register twice. It ends with
     * updatePlaybackUi so the bar reflects whatever state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
		
        // serviceBinding is set before bindService, so a second onStart does not bind again while
        // the first connection is still pending.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and PLAYER_TYPE 0; with BIND_AUTO_CREATE
            // the service is created if it is not running.
            Intent i = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            // Each filter also carries CATEGORY_DEFAULT; intents without categories still match,
            // because matching only requires the intent's categories to be in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39495.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39495.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39495.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }


    /**
     * On return from the stopped state, an expandable playlist is re-synced with the manager: an
     * EXPANDED status expands again, and a SAVED status reloads from file with the one-day limit
     * of 86,400,000 ms. Any other status does nothing and leaves a running job to broadcast its
     * result.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio39495_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload the playlist when it is older than 24 hours.
                long cacheDuration = 24*60*60*1000;
                loadPlaylist(cacheDuration);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position, player state and current track index on every pause, before the
     * activity can be stopped or killed.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }


    @Override
    public final void reloadAds()

	{
		super.reloadAds();
		
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
    }


        /**
         * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds both
         * services, unregisters the receivers, forgets cached views and stops the refresh
         * animation.
         */
        @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable)
        {
            // The save is skipped while the manager is saving or expanding; expansions started
            // here already ask the manager to save their result.
            if (!Audio39495_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens only when connected; both flags are then cleared so the next onStart
        // binds again.
        if (serviceConnected) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these references makes the next access find the views again. With seekBar null,
        // progressRunnable stops reposting itself.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any metadata task and stops the blink timer so neither keeps changing this
     * activity's views after it is destroyed.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkHandler.stop();
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate restores: the pending metadata item, the failed stream URI, dialog
     * text and scroll, the refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the dialog shows; otherwise no
        // TrackInfoScrollY key is written and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Asks the playlist manager to expand the playlist.
     */
    private void expandPlaylist() {
        // The manager receives an empty playlist shell carrying the path, load mode, modes and
        // owner, plus the resource ids of the track arrays to expand. It is told to save to
        // Audio39495_playlist.json afterwards and answers with PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39495.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio39495_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio39495/playlist_342287_214224_39495";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The shell goes into the manager's static holder, the same place the receivers read the
        // finished playlist from, before the EXPAND intent is started.
        Audio39495_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39495_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39495_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39495_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39495_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39495_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Stopped again by PLAYLIST_EXPANDED, by ERROR_EXPANDING and in onStop.
        startRefreshAnimation();
    }


    /**
     * Shows the current playlist in the list, scrolls back to the saved index and fulfils a
     * one-time auto-play request once both a playlist and a service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
		// The adapter is created once; later calls swap the new playlist object into the existing
		// adapter so its views and listeners are kept.
		if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
					this,
                    playlist,
                    R.layout.audio_list_row_audio39495));
        } else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
        // listIndex is written by savePlaybackState into the activity's own preferences, not into
        // the named file that stores the modes; it defaults to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            // An explicit track from the launch intent wins over pendingAutoRefresh. It interrupts
            // the service only when it is stopped, or paused on a different playlist, and the
            // request is cleared either way.
            if (autoPlayTrack >= 0) {
                // We were launched with the request to play a specific track in the playlist.
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(this.autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoRefresh) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
            } else {
                // With no request pending there is nothing to clear, so the method returns here.
                return;
            }
            pendingAutoRefresh = false;
        }
    }

    /**
     * Row taps arrive with the adapter position. A negative position, such as
     * RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override
    public final void onTrackClick(final int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        getEventKey();
        getString(R.string.Audio39495_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39495");
    }


    /**
     * Moves the local playlist to position, hands it to the service and asks the service to play
     * that index. The item is looked up through the adapter; when it is null or no service is
     * bound, only the local index changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The play action and the class come from the service instance, so the intent reaches
            // the same service that is bound.
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
            startService(i);

            // Forgetting the title view makes the next setTrackTitle find it again, and makes
            // updatePlaybackUi treat the title as unset and refill it from the service.
            trackTitleView = null;

            // When not connected yet, the same play intent is used to bind (flag 1 is
            // BIND_AUTO_CREATE); onServiceConnected then updates the player bar.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(i, playerConnection, 1);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Returns the named preferences file holding REPEAT_MODE and PLAYLIST_MODE. The file name does
     * not depend on the playlist, so every screen using this name shares the modes.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = null;
        if (prefs == null) {
            prefs = getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Applies mode to the service and the local playlist, updates the indicator, stores the mode
     * and toasts description when it is not empty. commit writes synchronously, so a following
     * getRepeatMode already reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if ((description != null) && (description.length() > 0)) {
            showToast(description);
        }
    }

    /**
     * Applies mode to the local playlist and to the service's playlist, shuffling each when
     * SHUFFLE is chosen, then updates the indicator, stores the mode with commit and toasts
     * description when it is not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from the local
                // one. When it is the same object, adopted in onServiceConnected, the local
                // shuffle above already reordered it, so it is not shuffled a second time.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if ((description != null) && (description.length() > 0)) {
            showToast(description);
        }
    }

    /**
     * The stored value wins, with OFF as the default when the key is missing. valueOf never
     * returns null, so the fallback chain below runs only when getPrefs returns null, and a stored
     * name that is not a RepeatMode constant throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same rule as getRepeatMode with SEQUENTIAL as the default; the stored value must name a
     * ShuffleMode constant or valueOf throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, for example with an
     * empty list, as listIndex, plus the playlist's player state name and current index, all in
     * the activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int lastVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisible == RecyclerView.NO_POSITION) {
                // There are no completely visible items, so just use the first one.
                lastVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", lastVisible);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Inflates the options, keeps share as an always-visible action when shareActionEnabled is set
     * and keeps refresh only for playlists that need it. A refresh animation requested before this
     * point is started now through refreshPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }


    /**
     * Checks the shuffle and repeat submenu entries matching the stored modes each time the menu
     * opens. SHUFFLE maps to shuffle_mode_on; OFF and any repeat mode not listed map to
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem selected = submenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selected = submenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not marked handled, including the two shuffle entries and repeat entries chosen
     * without a playlist, are also passed to the base class, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
				// The scroll position is saved first so refreshList can scroll back to it when the
				// expanded playlist arrives.
				savePlaybackState();
                expandPlaylist();
                getEventKey();
                getString(R.string.Audio39495_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39495");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows the no-current-track message.
                Toast.makeText(Audio39495.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // The share text is built from the service's now-playing text, unless it is the
                // no-track string, plus the URI of a remote item. Without a service track the
                // local current item is formatted, and a label from AudioLabels is the last
                // resort.
                String playing = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        playing = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isRemote()) {
                        if (playing.length() > 0) {
                            playing += " ";
                        }
                        playing += item1.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // buildListeningText returns the formatted listening_to string even when the
                    // item has no title or URI.
                    playing = buildListeningText(playlist.getCurrentItem());
                }

				if ((playing == null) || (playing.length() == 0)) {
					playing = getString(R.string.listening_to, AudioLabels.getLabel(this, titleIndex));
				}
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, playing);
				startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * True whenever the bound service's playlist is this screen's playlist, whether the service is
     * playing, paused or stopped; most player bar updates are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Every entry uses the track index as its item id and a group number as its action;
     * onContextItemSelected decodes both. An invalid index gets no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Don't include ringtone options unless this is a phone device.
        if ((ringtoneEnabled && isPhoneCapable())) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareContextEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, with the item id as the track index. Groups 1 to 3 start the
     * permission chain for ringtone, notification or alarm; 4 shares; 6 opens track info; 11
     * downloads and then plays; 12 downloads; 13 cancels a download; 14 and 15 play; 16 pauses and
     * 17 stops the current track; 18 rewinds; 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // -1 is not a track index, so such items go to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    // Writing system settings is checked first. Without it the user is sent to the
                    // platform settings screen, and onActivityResult resumes with
                    // requestRingtonePermission.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareContextEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            String playing = buildListeningText(item1);
                            if ((playing == null) || (playing.length() == 0)) {
                                playing = getString(R.string.listening_to,
                                        AudioLabels.getLabel(Audio39495.this, titleIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playing);
                        } else {
                            Toast.makeText(Audio39495.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio39495.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download-then-play: the play intent carries everything the service needs to play
            // this track once the download ends, including the playlist id, the manager's action
            // prefix, the title and a PendingIntent from createLoadIntent for
            // Audio39495_playlist.json.
            case 11:
                if (playlist != null) {
                    AudioItem itemAtPosition = playlist.getItem(position);
                    if (itemAtPosition != null) {
                        if (itemAtPosition.isDownloadable()) {
                            if (!itemAtPosition.type.isLiveStream()) {
                                // Request codes from IdGenerator keep the two PendingIntents
                                // distinct, so one does not replace the other or an earlier one
                                // built from an equal intent.
                                int intentIndex = IdGenerator.next();
                                Playlist playList = playlist;
                                String title = itemAtPosition.title;
                                final String AUDIO_SERVICE_PLAY_ACTION = "com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY";
                                Intent playIntent = new Intent(AUDIO_SERVICE_PLAY_ACTION, null, this, AudioService.class);
                                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                                if (playList != null) {
                                    playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", playList.id);
                                }
                                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio39495_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                                }
                                Intent loadListIntent = Audio39495_PlaylistManager.createLoadIntent(this,
                                        "Audio39495_playlist.json");
                                PendingIntent pendingLoadListIntent = PendingIntent.getService(this,
                                        IdGenerator.next(), loadListIntent, 0);
                                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                                        pendingLoadListIntent);
                                PendingIntent pending = PendingIntent.getService(this, intentIndex, playIntent, 0);
                                if (pending != null) {
                                    // A bound cache service is called directly. Otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true and the same
                                    // PendingIntent starts the cache service.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(itemAtPosition.uri, false, true, pending);
                                    } else {
                                        Intent cacheIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", itemAtPosition.uri);
                                        cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", pending);
                                        startService(cacheIntent);
                                    }
                                    getEventKey();
                                    getString(R.string.Audio39495_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio39495");
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            // Download only: the same downloadable, non-live checks as group 11, with AUTOPLAY
            // false when the intent route is used.
            case 12:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null) {
                        if (cacheItem.isDownloadable()) {
                            if (!cacheItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadUrl(cacheItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", cacheItem.uri);
                                    cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one, nothing happens.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track and log the same analytics event.
            case 14:
                playTrackAt(position);
                getEventKey();
                getString(R.string.Audio39495_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39495");
                break;
            case 15:
                playTrackAt(position);
                getEventKey();
                getString(R.string.Audio39495_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39495");
                break;
            case 16:
                // Pause and stop act only when this row is the service's current track in this
                // playlist; for any other row the request is ignored.
                if (audioService != null) {
                    if ((playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent i = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(i);
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if ((playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent i = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(i);
                    }
                }
                break;
            case 6:
                AudioItem trackItem = null;
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // The item is stored and the progress dialog is shown; onPrepareDialog
                        // starts the fetch from pendingItem.
                        trackItem.type.isLiveStream();
                        pendingItem = trackItem;
                        showDialog(Audio39495.ID_CACHING_METADATA);
                    }
                }
                break;
            // Rewind: the current track seeks to 0 and its saved progress is reset; other rows
            // only get their saved progress reset, which needs the cache service. The list is
            // redrawn only when something changed.
            case 18:
                if (audioService != null) {
                    boolean needsGroupUpdate = false;
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            needsGroupUpdate = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                needsGroupUpdate = true;
                            }
                        }
                    }
                    if (needsGroupUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly through the bound service, or through a DELETE
            // intent that starts the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(cacheItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", cacheItem.uri);
                            startService(cacheIntent);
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
     * Second step of the chain, needing WRITE_EXTERNAL_STORAGE. When granted, the sound is set at
     * once with soundType 1, 2, 3 mapped to setAsSound types 1, 2, 4. Otherwise the permission is
     * requested with soundType as request code, after an explanation dialog when the platform asks
     * for one, and onRequestPermissionsResult finishes.
     */
    private void requestRingtonePermission(int soundType, int actionArgument) {
        pendingPermissionRequest = soundType;
        pendingPermissionAction = actionArgument;
        int permissionCheckStatus = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheckStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog_, final int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio39495.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionAction = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(
                                final DialogInterface dialog_)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionAction = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // The pending fields are cleared right after, since no request is outstanding.
            switch (soundType) {
                case 1:
                    setAsSound(actionArgument, 1);
                    break;
                case 2:
                    setAsSound(actionArgument, 2);
                    break;
                case 3:
                    setAsSound(actionArgument, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionAction = -1;
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by which; back or an outside touch
     * goes to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onPermissionDialogButtonClickListener, final DialogInterface.OnCancelListener onPermissionDialogCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onPermissionDialogButtonClickListener)
                .setNegativeButton(android.R.string.cancel, onPermissionDialogButtonClickListener)
                .setOnCancelListener(onPermissionDialogCancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the soundType values and map to types 1, 2, 4 as in
     * requestRingtonePermission; an empty or denied result does nothing. The pending fields are
     * cleared for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionAction, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionAction, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionAction, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
    }

    /**
     * First step of the chain: asks the user to allow writing system settings. OK opens the
     * platform screen for this package with request code 50, which onActivityResult checks before
     * resuming the chain.
     */
    private void requestWriteSettingsPermission(int soundType, int actionArgument) {
        pendingPermissionRequest = soundType;
        pendingPermissionAction = actionArgument;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog_, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(
                            final DialogInterface dialog_)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                    }
                }
        );
    }

    /**
     * Settings.System.canWrite exists from API 23 (Android 6.0); on earlier versions this reports
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Clears the task and pending item, then on the UI thread removes the progress dialog, fills
     * the dialog fields and shows the track info dialog. Stream statistics are shown only for
     * non-empty metadata, and artist, album and year are always blank.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Audio39495.ID_CACHING_METADATA);
                    // Example: for item title "T" and song title "S", trackInfoTitle becomes "T",
                    // two line separators, then "S"; without a song title it is just "T".
                    if ((info != null) && (info != StreamMetadata.empty())) {
                        final String EOL = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + EOL + EOL + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status is shown as online, zero as offline, followed by
                        // listener counts and the bitrate, one per line.
                        String shoutcastStatus = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        trackInfoShoutcast = shoutcastStatus + EOL +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + EOL +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + EOL +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + EOL +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio39495.ID_TRACK_INFO);
                    // A URI equal to lastBadHtml is logged as invalid. For null metadata the
                    // listener sets lastBadHtml to the URI before calling showTrackInfo, so that
                    // case is always logged as invalid.
                    if (Audio39495.this.isNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewTrackInfo(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Creates each of the two managed dialogs; showDialog reuses them afterwards, and
     * onPrepareDialog fills them on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case ID_TRACK_INFO:
                // Inflated without a parent and kept in the field so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog_, final int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(
                                final DialogInterface dialog_)
                            {
                                showingTrackInfo = false;
                            }
                        });


                return builder.create();
            case ID_CACHING_METADATA:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item, so it is
                // not restarted after recreation; nothing happens when no task is running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(ID_CACHING_METADATA);
                        }
                    }
                });
                return dialog;
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs before each show, including when the platform restores a managed dialog after
     * recreation, so for ID_CACHING_METADATA the fetch restarts from the restored pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == ID_TRACK_INFO) {
            // Each optional section (artist, album, year, stream statistics, description) follows
            // one pattern: heading, divider and text are shown together when the text is non-empty
            // and are all hidden otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);


                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Scrolling is posted so it runs after layout, when the restored
                            // trackInfoScrollY can be reached.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == ID_CACHING_METADATA) {
            // Chooses the fetch by item kind. Each listener ends in showTrackInfo, which removes
            // this progress dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams: fetch the stream's stats.
                    if (isNewTrackInfo(item.uri)) {
                        // Live streams fetch statistics from item.uri unless that URI failed
                        // before, in which case empty metadata is shown without a request. A null
                        // result stores the URI in lastBadHtml.
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                if (metadata == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    // Bundled assets are opened inside the playlist folder when one is set; for
                    // example folder "a" and uri "b.mp3" open "a/b.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if ((folderName != null) && !"".equals(folderName)) {
                                fileName = folderName + "/" + fileName;
                            }
                            AssetFileDescriptor afd = Audio39495.this.getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(ID_CACHING_METADATA);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is handed to FileMetadataTask with its uri.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});

                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the dialog is removed on a later
                // pass of the UI loop and the case is logged.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(ID_CACHING_METADATA);
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used by requestWriteSettingsPermission. The chain resumes only if
        // settings are now writable and a sound action is still pending; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionAction != -1)) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionAction);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE reports false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Final step: with external storage mounted and a valid, non-live track, sends the item, the
     * playlist folder and the type (1 ringtone, 2 notification, 4 alarm) to SetRingtoneService.
     * Ringtones also need telephony. Every failed check shows a toast instead.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.MEDIA_UNKNOWN;
        state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Don't allow setting a ringtone on devices without telephony.
                    if (!isPhoneCapable() && type == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service reports back through the RINGTONE_SET or ERROR broadcasts that
                    // SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Maps setAsSound types to display names. 3 or any other value throws
     * IllegalArgumentException, so callers must pass 1, 2 or 4.
     */
    private String getTypeName(int type)
    {
        switch (type)
        {
            case 4:
                return getString(R.string.alarm_sound);
            case 2:
                return getString(R.string.notification_sound);
            case 1:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Formats an item for sharing: the title, then artist, album and year in parentheses when
     * present, then the URI for remote items. Example: title "Intro", artist "X", album "Y", a
     * local file, gives "Intro (X, Y)" inside the listening_to string. Without a title the URI is
     * used, and a null item gives an empty name.
     */
    private String buildListeningText(AudioItem item) {
        String item_text = "";
        if (item != null) {
            item_text = "";
            if ((item.title != null) && (item.title.length() > 0)) {
                item_text = item.title;
                boolean haveArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean haveAlbum  = (item.album != null) && (item.album.length() > 0);
                boolean haveYear   = (item.year != null) && (item.year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    item_text += " (";
                    if (haveArtist) {
                        item_text += item.artist;
                        if (haveAlbum) {
                            item_text += ", " + item.album;
                        }
                        if (haveYear) {
                            item_text += ", " + item.year;
                        }
                    } else if (haveAlbum) {
                        item_text += item.album;
                        if (haveYear) {
                            item_text += ", " + item.year;
                        }
                    } else if (haveYear) {
                        item_text += item.year;
                    }
                    item_text += ")";
                }
                // The URI of a remote item is appended after a space, so the shared text carries
                // the stream or file address.
                if (item.isRemote()) {
                    if (item_text.length() > 0) {
                        item_text += " ";
                    }
                    item_text += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                item_text = item.uri;
            }
        }
        return getString(R.string.listening_to, item_text);
    }

    /**
     * Handles the player bar buttons. Play, pause and stop go to the service whenever it is bound;
     * previous and next go to it only when it holds this playlist, and otherwise just move the
     * local current index and redraw the list.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands the local playlist over first and starts at its current index, or at 0
            // when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent i = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventKey();
                getString(R.string.Audio39495_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39495");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // The service moves its own index, and the change comes back through its broadcasts.
            if (isCurrentPlaylistPlaying()) {
                Intent i = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                // Without the service, only the highlighted row moves; nothing starts playing.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent i = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
            // with a toast naming the new mode.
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
     * Expands the refresh item's action view, or records refreshPending when the menu has not been
     * built yet.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
		} else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view if it exists, and always clears refreshPending so a later menu
     * build does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
        refreshPending = false;
    }

    /**
     * Rebuilds the player bar from the service. The seek bar is looked up on each call and nothing
     * changes without it. When the service holds this playlist, the bar is enabled and filled from
     * getDuration and getPosition; otherwise everything is reset and the title shows the no-track
     * string.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) Audio39495.this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view is cached, no title is set
                    // yet or it shows the no-track string, so a title such as an error message set
                    // through setTrackTitle stays while the view is cached.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getPosition();
                    // -1 from getPosition or getDuration is shown as 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Start tracking the remaining time if we're playing.
                    if (audioService.isPlaying()) {
                        // Starts progressRunnable, which repeats every 1000 ms while the service
                        // keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Connect the seek bar to the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service still holds this
                        // playlist; the time label follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is not null in this branch, so the button state follows its playing
                // flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without a matching service the bar is disabled and reset to zero, and the rows
                // are redrawn to drop any playing markers.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTrackTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to read Audio39495_playlist.json when it is no older than maxAgeMillis; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39495.PlaylistManager.action.LOAD",
                null,
                this,
                Audio39495_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39495_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The current playlist is placed in the manager's static holder before the SAVE intent starts;
     * PLAYLIST_SAVED triggers no further action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39495.PlaylistManager.action.SAVE",
                null,
                this,
                Audio39495_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39495_playlist.json");
        Audio39495_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Shows exactly one of the two buttons: pause only when playing is true and the service holds
     * this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon in the inactive colour; SHUFFLE keeps the current icon
     * and tints it with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                        shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and any unlisted mode show the repeat icon in the inactive colour; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the repeat icon, both ending tinted with primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:

                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() == 0)) {
            return;
        }
        // The Toast is created once with empty text and reused for every later message.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * state still see the new text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    /**
     * Stops the blink and forces the current-time view visible; does nothing before that view has
     * been looked up.
     */
    private void resetTrackTitleBlink() {
        if ((blinkHandler != null) && (timeCurrentView != null)) {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prepares a newly loaded playlist for the service. If the service holds a different playlist,
     * nothing changes. If it holds an unequal copy of this one, the current track is found through
     * the service's index when that still points at the playing item, otherwise by searching for
     * the item and then its URI. The new object takes the service's state and replaces its
     * playlist; with no service playlist it is handed over directly.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if ((audioService == null) || (playlist == null)) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();
            // The equality test reads the playlist field; both callers set that field to the
            // parameter just before calling.
            if (!servicePlaylist.isEqualTo(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    // The service plays another playlist; leave it alone.
                    return;
                }
                int trackIndex = servicePlaylist.getCurrentIndex();
                // Example: service index 3 whose item no longer matches getCurrentItem; the item
                // is searched with indexOf, then indexOfUri, and a result of -1 leaves the new
                // playlist's index unchanged because isValidIndex fails.
                if ((trackIndex == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                audioService.getCurrentItem())) {
                    // Look up the service's current track in the new playlist.
                    AudioItem current = audioService.getCurrentItem();
                    int index = -1;
                    if (current != null) {
                        index = playlist.indexOf(current);
                        if (index == -1) {
                            index = playlist.indexOfUri(current.uri);
                        }
                    }
                    trackIndex = index;
                }
                if (playlist.isValidIndex(trackIndex)) {
                    playlist.setCurrentIndex(trackIndex);
                }
            }
            // The service's state is copied even when the playlists are equal, so rows show
            // playing or paused correctly.
            playlist.playerState = audioService.getState();
        }
        // Reached whenever the service holds this playlist or none at all.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
    }

    /**
     * Polls the service position into the seek bar and time label and reposts itself every 1000 ms
     * while playing. It stops when playback stops, the service is gone or seekBar is nulled in
     * onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // -1 is passed to setProgress here, and ProgressBar clamps it to its
                        // minimum of 0.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // If we're playing, set timer to fire again in a second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Completes the bind to AudioService and reconciles playlists. If the service has a non-empty
     * playlist that is this one, the screen adopts that object so both share it; if it has none or
     * an empty one, it receives ours. A pending auto-play is then run and the indicators
     * refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef holds the service instance; the cast requires the service to
            // return a ServiceBinder.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceConnected = true;
            updatePlaybackUi();
            if ((audioService != null) &&
                    isCurrentPlaylistPlaying() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            // Playlist handling needs both a playlist and a service; before the playlist arrives
            // from the manager, PlaylistManagerReceiver does the same sync later.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopt the service's copy if it is our playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The adapter is switched to the adopted object so rows and playback share
                        // one set of indexes and states.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one. Give it ours.
                    audioService.setPlaylist(playlist);
                    // Same pairing as elsewhere: a new playlist goes with startPosition 0 and
                    // auto-resume off.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Same auto-play rule as refreshList. pendingAutoRefresh on its own starts track 0
                // without checking whether the service is already playing.
                if (autoPlayTrack >= 0) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoRefresh = false;
                } else if (pendingAutoRefresh) {
                    playTrackAt(0);
                    pendingAutoRefresh = false;
                }
            }
            // Indicators are refreshed here so they reflect the stored modes once the service is
            // known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceConnected is cleared; audioService stays set.
            serviceConnected = false;
        }
    };

    /**
     * Completes the bind to AudioCacheService. mergeAndDelete is called for audio_cache.dat before
     * Audio39495_cache.dat is selected as the current file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;
            // The binding flag is set before these calls so onStop unbinds even if they throw.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio39495_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            metadataLoader = null;
        }
    };
    
    // Blinks the current time view.
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current-time view between visible and invisible. The timer is
            // started by the Paused state and stopped by resetTrackTitleBlink and onDestroy.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected final String getActivityType() {
        return "Audio";
    }
}
