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

/**
 * PlaylistManager is an IntentService that loads Playlist data from and saves it to the file
 * system, and expands a loaded Playlist using string array resources. While operating, it stores
 * its status in SharedPreferences and broadcasts its results locally.
 *
 * The onHandleIntent() method handles the following actions:
 *  - ACTION_LOAD: Loads a Playlist from a file. This action requires
 *      (1) a string extra EXTRA_FILENAME containing the name of the file to load from, and
 *      (2) an optional long extra EXTRA_MAX_AGE_MILLISECS containing the maximum age (in
 *          milliseconds) of the loaded data; if it is older than this, no Playlist is built and
 *          the status is set to PlaylistStatus.STALE
 *  - ACTION_EXPAND: Expands the current Playlist. This action requires
 *      (1) int extras EXTRA_FILES_RES_ID, EXTRA_TRACK_TITLES_RES_ID,
 *          EXTRA_TRACK_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID containing the resource
 *          IDs of the string arrays to use for the Tracks, and
 *      (2) an optional boolean extra EXTRA_SAVE_AFTER_EXPANDING which, if set to true, indicates
 *          that the expanded Playlist should be saved to the file named by EXTRA_FILENAME
 *  - ACTION_SAVE: Writes the current Playlist to a file. This action requires an extra
 *      EXTRA_FILENAME containing the name of the file to write to
 *  - ACTION_CANCEL: Cancels running LOAD and EXPAND operations
 *
 * Broadcasts:
 *  - ACTION_PLAYLIST_LOADED, with the extras EXTRA_FILENAME and EXTRA_PLAYLIST_ID
 *  - ACTION_PLAYLIST_NOT_LOADED, with the extras EXTRA_STATUS and EXTRA_FILENAME
 *  - ACTION_PLAYLIST_EXPANDED, with the extra EXTRA_PLAYLIST_ID
 *  - ACTION_PLAYLIST_SAVED, with the extra EXTRA_FILENAME
 *  - ACTION_ERROR, with the extra EXTRA_STATUS and, when known, EXTRA_FILENAME and
 *      EXTRA_PLAYLIST_ID
 *
 * Note that multiple PlaylistManager broadcasts may be performed for the same operation.
 */
public class Audio39552_PlaylistManager extends IntentService {

    /**
     * The name passed to super names the worker thread that runs onHandleIntent().
     */
    public Audio39552_PlaylistManager() {
        super("Audio39552_PlaylistManager");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager localBroadcast;
    /**
     * Written on the main thread by onStartCommand() and onDestroy() and read on the worker thread
     * running onHandleIntent(); volatile makes those writes visible across the two threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Nothing resets this, so once a CANCEL arrives, every later LOAD or EXPAND handled by this
     * service instance reports cancellation.
     */
    private volatile boolean cancelled = false;

    /** Sets the in-memory playlist directly */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        // Static, so the playlist is shared by all instances and stays after the service is
        // destroyed, for as long as the process lives.
        currentPlaylist = newPlaylist;
    }

    /** Returns the in-memory playlist */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate() runs before the first onHandleIntent(), so
        // the handlers can rely on it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while the worker thread may still be inside load() or expand(); this
     * only flags them as cancelled and does not wait for them.
     */
    @Override public void onDestroy() {
        // Only cancel the loader when not saving
        if (status != PlaylistStatus.SAVING
          && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as startService() is called, while onHandleIntent() handles
     * intents one at a time on the worker thread. Handling CANCEL here lets it reach a LOAD or
     * EXPAND that is already running instead of waiting behind it in the queue.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent(), which ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles PlaylistManager actions passed in via the Intent: ACTION_LOAD, ACTION_EXPAND,
     * ACTION_SAVE, and ACTION_CANCEL. See the class Javadoc for more information
     */
    @Override protected void onHandleIntent(Intent intent) {
        // There is nothing to handle without an intent, so no status is written and nothing is
        // broadcast.
        if (intent == null) { return; }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Loading is self-contained within the PlaylistManager; eventually broadcast result
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means one day (86,400,000 ms). A value of 0 or less turns off the
            // staleness check; createLoadIntent() passes 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_ONE_DAY);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist newPlaylist = loadPlaylist(filename, maxAge);
            // Cancellation is checked only after loading returns, so a cancel that arrives
            // mid-load discards the result and currentPlaylist is left unchanged. A cancelled
            // expander left over from an earlier EXPAND also counts.
            if (cancelled
              || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (newPlaylist != null) {
                if (newPlaylist != null) {
                    Intent notify = new Intent();
                    notify.setAction(ACTION_PLAYLIST_LOADED);
                    notify.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced only on success. The FRESH status was
                    // already set in loadPlaylist().
                    currentPlaylist = newPlaylist;
                    notify.putExtra(EXTRA_FILENAME, filename);
                    notify.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    localBroadcast.sendBroadcast(notify);
                }
            } else {
                // The status carried here is whatever loadPlaylist() left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent notify = new Intent();
                notify.setAction(ACTION_PLAYLIST_NOT_LOADED);
                notify.addCategory(Intent.CATEGORY_DEFAULT);
                notify.putExtra(EXTRA_STATUS, status.name());
                notify.putExtra(EXTRA_FILENAME, filename);
                localBroadcast.sendBroadcast(notify);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Snapshot of the static field, so a setCurrentPlaylist() call during expansion cannot
            // change which playlist is expanded.
            final Playlist previous = currentPlaylist;
            if (previous == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String expandablePlaylistId = previous.id;
            // All four IDs must be supplied. A missing extra reads as 0, and getStringArray(0)
            // throws Resources.NotFoundException, which is not caught here.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TRACK_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_TRACK_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test; savePlaylist() then reports ERROR_SAVING.
            final boolean save = !"".equals(filename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            final Playlist playlist;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, previous.id);
                return;
            } else if (previous != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before expanding, so onStartCommand() and onDestroy()
                    // can cancel it while expand() runs.
                    expander = new Playlist.PlaylistExpander(previous.id, previous.title);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] types = resources.getStringArray(trackTypesResId);

                        // Carry the previous playlist's settings over to the expanded one
                        expander.shuffleMode = previous.shuffleMode;
                        expander.repeatMode = previous.repeatMode;
                        playlist = expander.expand(files, titles, descriptions, types).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }

            // Checked before the result, so a playlist built while a cancel was arriving is
            // discarded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandablePlaylistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist; currentPlaylist still refers
                // to the previous one until the swap below.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent notify = new Intent();
                    notify.setAction(ACTION_PLAYLIST_EXPANDED);
                    notify.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    notify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcast.sendBroadcast(notify);
                }
                // The save runs after EXPANDED has been broadcast. A failed save sends a separate
                // error and replaces the EXPANDED status with ERROR_SAVING.
                if (save) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandablePlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current when this intent is handled, not when it was
            // sent.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand()
        }
    }

    /**
     * Loads the specified filename and build()s a Playlist. Will consider the Playlist stale if
     * the loaded data's lastModified timestamp is older than maxAge (in milliseconds). Returns a
     * new Playlist representing the filename's data, or null, and sets the status accordingly
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load(), so time spent loading does not add to the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: maxAge 86,400,000 ms and data modified 25 hours ago gives age
                    // 90,000,000, which is STALE. A negative age (lastModified in the future) is
                    // also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told here, before onHandleIntent() checks for
                        // cancellation, so it can receive a playlist that is then reported as
                        // cancelled and never made current.
                        newPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFound) {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Gives the specified Playlist to our internal (self-contained) PlaylistLoader, and lets it
     * attempt to write the Playlist to the given filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Every failure path sets ERROR_SAVING before broadcasting, because broadcastError()
        // reports the current status.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field. While the status is SAVING, onDestroy() leaves this loader
        // alone, but a CANCEL still flags it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent notify = new Intent();
            notify.setAction(ACTION_PLAYLIST_SAVED);
            notify.addCategory(Intent.CATEGORY_DEFAULT);
            notify.putExtra(EXTRA_FILENAME, filename);
            localBroadcast.sendBroadcast(notify);
            // Returning here skips the error reporting below, which is reached only through the
            // catch.
            return;
        } catch (IOException error) {
            error.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** Keeps track of the current Playlist status (e.g. EXPANDING, SAVED, ERROR_EXPANDING, etc.) */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, then persisted. commit() writes synchronously, so
        // readStatus() in other components sees the new value as soon as this returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /** Returns the most recently stored PlaylistStatus for PlaylistManager */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN if nothing has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs
          = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
            // valueOf() throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant, so renaming a constant breaks statuses that were already
            // stored.
            result = PlaylistStatus.valueOf(
              prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /** Returns true if readStatus() returns EXPANDING */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted value, which stays as last written even after the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method for creating an ACTION_LOAD Intent with the given filename. Any receivers
     * or Services that attempt to startService() using this method's result will load the
     * specified file
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Audio39552_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so loads started with this intent never end
        // as STALE.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return result;
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field, so callers must call setStatus() before this.
        error.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers must handle a missing filename or ID.
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcast.sendBroadcast(error);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }
    static final String PACKAGE_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39552.PlaylistManager.";

    /**
     * The stored status lives under this name, so changing it makes readStatus() return UNKNOWN.
     */
    static final String PREFS_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39552.PlaylistManager";
    static final String PLAYLIST_STATUS = "STATUS";

    static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    static final String ACTION_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TRACK_TITLES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_DESCRIPTIONS_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";

    //////////////////////////////////////////////////////////////////////////////////////////////

    private static final long MAX_AGE_ONE_DAY = 24L * 60L * 60L * 1000L;
}
