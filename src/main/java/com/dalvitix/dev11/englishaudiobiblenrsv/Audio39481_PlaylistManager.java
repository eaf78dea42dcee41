/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome as
 * a local broadcast and persisting a status enum in SharedPreferences so other components can poll
 * it through getStatus and the is… helpers. onHandleIntent dispatches on the intent action: LOAD
 * reads a file through Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist
 * from four string-array resources based on currentPlaylist, and SAVE writes currentPlaylist to a
 * file. Cancellation arrives through onStartCommand on the main thread and sets volatile flags
 * that the worker checks after each long step. The static currentPlaylist is shared by the
 * actions, so EXPAND and SAVE act on whatever a prior LOAD, EXPAND or setCurrentPlaylist left
 * there.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio39481_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX =
            "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39481.PlaylistManager.";
    /**
     * CANCEL is intercepted in onStartCommand before queueing, so it can interrupt work already
     * running on the worker thread.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // name of the SharedPreferences holding the status
    private static final String PREFS_NAME =
            "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39481.PlaylistManager";

    // SharedPreferences key for the PlaylistStatus name
    private static final String KEY_STATUS =
            "STATUS";

    // key = PlaylistStatus name
    private static final String KEY_EXTRA_STATUS =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";

    // key = filename
    private static final String KEY_FILENAME =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";

    // key = playlist id
    private static final String KEY_PLAYLIST_ID =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";

    // for expanding playlist
    private static final String KEY_FILES_RES_ID =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";

    // for expanding playlist
    private static final String KEY_TITLES_RES_ID =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";

    // for expanding playlist
    private static final String KEY_DESCRIPTIONS_RES_ID =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // for expanding playlist
    private static final String KEY_TRACK_TYPES_RES_ID =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // for loading playlist
    private static final String KEY_MAX_AGE_MILLISECS =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // default maximum age of a loaded playlist (one day)
    private static final long MAX_AGE_MILLISECS = 86400000L;

    // for expanding playlist
    private static final String KEY_SAVE_AFTER_EXPANDING =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /*
     * actions performed by this service, which are broadcast to registered receivers
     */
    private static final String BROADCAST_ACTION_PREFIX =
            "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39481.PlaylistManager.broadcast.";
    /**
     * These are sent through LocalBroadcastManager, so only receivers in this app process see
     * them, and each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    /**
     * ERROR carries the current status name plus the filename or playlist id when the caller knows
     * one.
     */
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static so it outlives the service instance, which IntentService destroys once its queue
     * empties; it is replaced only after a successful LOAD or EXPAND, so a failure keeps the
     * previous playlist.
     */
    private static Playlist currentPlaylist; // the last playlist loaded or expanded

    /**
     * Volatile because the main thread reads and cancels these in onStartCommand and onDestroy
     * while the worker thread assigns them; the loader object is reused for both loading and
     * saving.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once set it is never cleared on this instance, so later LOAD and EXPAND intents handled by
     * it end as cancelled.
     */
    private volatile boolean cancelRequested;

    /**
     * In-memory copy of the status; broadcasts report status.name() from this field, while
     * setStatus also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio39481_PlaylistManager() {
        super("Audio39481_PlaylistManager");
    }

    /**
     * Lets other components install the playlist that EXPAND and SAVE will then work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio39481_PlaylistManager.currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write can finish; only loading work is
        // cancelled, whereas a pending or running expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state field directly to CANCELLED.
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once even
     * while onHandleIntent is busy loading or expanding.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                // The CANCEL intent is still passed to super below and queued, where
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent; LOAD, EXPAND and SAVE only ever run there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents can reach here when the system restarts the service; there is nothing to
        // do.
        if (intent == null) return;

        final String action = intent.getAction();
        Intent broadcastIntent;
        if (ACTION_LOAD.equals(action)) // loading a playlist
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(Audio39481_PlaylistManager.KEY_FILENAME);
            // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
            // switches the age check in loadPlaylist off.
            long maxAge = intent.getLongExtra(Audio39481_PlaylistManager.KEY_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

            // A null or empty filename ends as ERROR_LOADING; with null, the ERROR broadcast
            // carries no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns a playlist
            // only in the FRESH case.
            Playlist playlist = loadPlaylist(filename, maxAge);

            // Checked after the load returns because cancellation arrives asynchronously, so even
            // a fully loaded playlist is discarded; an expander cancelled by an earlier EXPAND on
            // this instance also counts.
            if (cancelRequested || (playlistFile != null && playlistFile.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    // notify receiver that playlist has been loaded
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(KEY_FILENAME, filename);
                    broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                return;
            }

            // notify receiver that playlist not loaded
            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(KEY_EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(KEY_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } else if (ACTION_EXPAND.equals(action)) // expanding a playlist
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Taken as a local snapshot so a concurrent setCurrentPlaylist cannot swap the
            // playlist mid-expansion.
            Playlist loadedPlaylist = currentPlaylist;

            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = loadedPlaylist.id;

            // Each id defaults to 0, and Resources.getStringArray throws NotFoundException for an
            // invalid id, so callers must supply all four ids.
            final int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
            final int typeResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(KEY_FILENAME);
            // An empty filename turns saving off here; a null filename passes this test, but
            // savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            } else if (loadedPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expanded playlist keeps the loaded playlist's id and title.
                    playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] types = resources.getStringArray(typeResId);

                        // Carries the source playlist's description, shuffle mode and repeat
                        // mode over to the expanded playlist.
                        playlistExpander.description = loadedPlaylist.description;
                        playlistExpander.shuffleMode = loadedPlaylist.shuffleMode;
                        playlistExpander.repeatMode = loadedPlaylist.repeatMode;
                        playlist = playlistExpander.expand(files, titles, descriptions, types).build();
                    }
                }
            }

            // Tested before the null-playlist branch so a cancelled expansion reports
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist, and this happens before
                // currentPlaylist is replaced by the expanded one.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    // notify receiver that playlist has been expanded
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // Saving runs on the same worker thread after the EXPANDED broadcast, so receivers
                // see EXPANDED before SAVED or ERROR.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) // saving a playlist
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; null leads to ERROR_SAVING in savePlaylist.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(Audio39481_PlaylistManager.KEY_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }


    /**
     * Returns a playlist only when the load is neither cancelled nor failed and the file is fresh
     * enough; every other outcome is recorded through setStatus and yields null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) return playlist;

        try {
            // Taken before reading, so age is measured from the moment loading started.
            final long currentTimeMillis = System.currentTimeMillis();
            playlistFile.load(this, filename);

            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                long age = currentTimeMillis - playlistFile.timestamp;
                // With maxAge 86400000 and a file stamped 90000000 ms earlier, age exceeds the
                // limit and the result is STALE; a timestamp in the future gives a negative age
                // and is stale too, while maxAge of 0 or less skips the check.
                if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);

                    return playlist;
                }

                playlist = playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService learns of the playlist here, before onHandleIntent stores it and
                // broadcasts LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } else if (playlistFile.hasFailed()) {
                // A loader that was cancelled without failing leaves the status at LOADING, and
                // onHandleIntent then reports the cancellation.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is caught ahead of IOException because it is a subclass; in
            // the other order NOT_FOUND could never be reported.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }


    /**
     * Writes through a new PlaylistLoader wrapping the playlist; since it replaces playlistFile
     * while status is SAVING, onDestroy leaves this write uncancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) return;

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(KEY_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);

                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * All callers run on the worker thread, so commit blocking until the value is written is
     * acceptable, and any later getStatus sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // store the status in SharedPreferences (so it lasts restarts)
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;

        editor.putString(KEY_STATUS, status.name());
        editor.commit();
    }

    /**
     * Reads the persisted value, so it reports the last recorded state even after the service has
     * stopped; valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // read the status stored in SharedPreferences
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * These helpers see only the persisted status, so a status left at LOADING, EXPANDING or
     * SAVING stays reported until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Passes a max age of 0, so a load started with this intent accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39481_PlaylistManager.class);
        intent.putExtra(KEY_FILENAME, filename);
        intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reports the status field, so callers call setStatus before this to send the right status
     * name.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(KEY_FILENAME, filename);
        if (playlistId != null) intent.putExtra(KEY_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Gives other classes the prefix used to build and match this service's action strings.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
