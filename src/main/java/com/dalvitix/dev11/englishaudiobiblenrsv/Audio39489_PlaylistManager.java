/*
 * Runs playlist work on a single worker thread, one queued request at a time: it loads a playlist
 * from a saved file, expands the current playlist with tracks from string-array resources, and
 * saves the current playlist to a file. Expand and save act on the static current playlist, so a
 * successful load or a call to setCurrentPlaylist must come first. Each phase change goes through
 * setStatus, which stores the status in a volatile field and in SharedPreferences so other
 * components can poll it through readStatus. Results go out as local broadcasts. Cancel requests
 * are caught in onStartCommand on the main thread, so they act while a request is still running.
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

/**
 * Background service to manage playlist-related processing.
 */
public class Audio39489_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds the last status. setStatus and readStatus must both use this
     * name for polling to work.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39489.PlaylistManager";

    private static final String PREFS_KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread replaces it, while onStartCommand and onDestroy read and
     * cancel it from the main thread. savePlaylist also stores its saver here.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Volatile for the same reason as loader: the main thread cancels the expander the worker
     * thread created.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives this service instance and is shared with the static accessors. Expand
     * and save read it, and successful loads and expansions replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the value last written by setStatus. broadcastError reads it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel request and never cleared in this class, so later requests on this instance
     * see it as well.
     */
    private volatile boolean cancelled;

    static void setCurrentPlaylist(Playlist p) {
        Audio39489_PlaylistManager.currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Special Intent to cancel playlist loading or expansion.
     */
    private static final String ACTION_CANCEL = getPrefix() +
            "action.CANCEL";

    /**
     * Standard Intent to populate playlist from a saved file.
     */
    private static final String ACTION_LOAD = getPrefix() +
            "action.LOAD";

    /**
     * Expand a playlist using the given tracks.
     */
    private static final String ACTION_EXPAND = getPrefix() +
            "action.EXPAND";

    /**
     * Save a copy of the current playlist.
     */
    private static final String ACTION_SAVE = getPrefix() +
            "action.SAVE";

    /**
     * A load Intent without this extra uses 86400000 ms, which is one day. A value of zero or less
     * turns the age check off, and createLoadIntent sends 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * File to be used for loading or saving a playlist.
     */
    private static final String EXTRA_FILENAME =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";

    /**
     * Ids of string-array resources for the expander. Missing extras default to 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when EXTRA_FILENAME is not the empty string. A null filename still passes, and
     * savePlaylist then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";

    /**
     * Broadcast that a playlist has been loaded from a saved file.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() +
            "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast when a playlist could not be loaded from a saved file.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() +
            "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast when a playlist has been expanded with actual tracks.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() +
            "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast when playlist has been saved to a file.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() +
            "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast when loading, expanding or saving failed or was cancelled.
     */
    private static final String BROADCAST_PLAYLIST_ERROR = getPrefix() +
            "broadcast.ERROR";

    public Audio39489_PlaylistManager() {
        super("Audio39489_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the saver from savePlaylist, so it is not cancelled
        // here. A loader that is pending or running is marked CANCELLED.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            // Cancel loading.
            loader.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            // Cancel expanding.
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the Intent joins the worker queue, which lets a cancel reach
     * work that is already running. The cancel Intent is still passed to super, so it reaches
     * onHandleIntent later, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // If the Intent is to cancel, set a stop flag and cancel any running work.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // If the Intent is to load or expand a playlist, do it in this thread.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Callers that omit the extra get the one-day limit. createLoadIntent sends 0, so
                // any age is accepted.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                // A missing or empty filename is reported as ERROR_LOADING without touching the
                // file system.
                if (filename == null ||
                        "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist read before the
                    // cancel is dropped and not made current. loadPlaylist may still have passed
                    // it to AudioService.onPlaylistLoaded.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(p);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING as set by
                        // loadPlaylist(). It is ERROR_LOADING also if the read failed without an
                        // exception. Receivers use EXTRA_STATUS to tell these cases
                        // apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist is current. If there is none, the request
                // ends with ERROR_EXPANDING and no id.
                final Playlist p = getCurrentPlaylist();
                Playlist cp = null;
                if (p != null) {
                    String id = p.id;
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With filename "", this is false whatever the flag says. With filename null
                    // and the flag true, it is true, and savePlaylist then fails with
                    // ERROR_SAVING.
                    final boolean bSaveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                            false);
                    // A cancel from an earlier request on this instance stops expansion before any
                    // expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A fresh expander is stored in the field so that a cancel on the main
                            // thread can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] trackTypes =
                                        res.getStringArray(trackTypesResId);
                                // Shuffle and repeat modes are carried over so the expanded playlist
                                // plays and repeats the same way.
                                expander.shuffleMode = p.shuffleMode;
                                expander.repeatMode = p.repeatMode;

                                cp =
                                        expander.expand(files,
                                                titles,
                                                descriptions,
                                                trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over success: an expander cancelled mid-run reports
                    // CANCELLED_EXPANDING even if cp was built.
                    if (expander != null &&
                            expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (cp != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives cp, the expanded playlist, and
                        // this happens before cp becomes current.
                        AudioService.onPlaylistExpanded(cp);
                        if (cp != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast, as in the load
                            // path.
                            setCurrentPlaylist(cp);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, cp.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the expanded broadcast, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (bSaveAfterExpanding) {
                            savePlaylist(cp, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the current playlist. A null playlist or a null or empty filename ends in
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing - already handled in onStartCommand().
            }
        }
    }

    /**
     * Load a playlist from the given file; a playlist older than maxAgeMillisecs is marked stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        // Replaces the field so that cancel requests reach this loader and not an earlier one.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent loading does not count
                // toward the age. For example, with a max of 86400000 and a saved timestamp
                // 90000000 ms before now, age is 90000000, which gives STALE and returns null.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() &&
                        !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A timestamp in the future gives a negative age, which is also STALE unless
                    // the limit is turned off.
                    if (maxAgeMillisecs <= 0L ||
                            (age >= 0L &&
                                    age <= maxAgeMillisecs)) {
                        p = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Save the given playlist to the given file.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save reuses the loader field, which is why onDestroy checks for SAVING before
        // cancelling the loader.
        loader =
                new Playlist.PlaylistLoader(p);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the shared error path below, which is reached only after an
                // IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Update the current status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first. commit() writes synchronously, so a readStatus call from another
        // component sees the new value once this returns.
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(PREFS_KEY_STATUS, status.name());
                e.commit();
            }
        }
    }

    /**
     * Read the current status
     */
    static PlaylistStatus readStatus(
            ContextWrapper wrapper) {
        // Stays UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                wrapper.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null &&
                prefs.contains(PREFS_KEY_STATUS)) {
            // The stored string is an enum name written by setStatus.
            status =
                    PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Return TRUE if we are expanding the playlist with actual tracks.
     */
    static boolean isExpanding(
            ContextWrapper wrapper) {
        // Reads the preferences and not the instance field, so any Context can call it without
        // holding the service.
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return TRUE if we are loading the playlist from a file or expanding the playlist with actual
     * tracks.
     */
    static boolean isLoadingOrExpanding(
            ContextWrapper wrapper) {
        final PlaylistStatus s = readStatus(wrapper);
        return s == PlaylistStatus.LOADING ||
                s == PlaylistStatus.EXPANDING;
    }

    /**
     * Return TRUE if we are saving the playlist to a file or expanding the playlist with actual
     * tracks.
     */
    static boolean isSavingOrExpanding(
            ContextWrapper wrapper) {
        final PlaylistStatus s = readStatus(wrapper);
        return s == PlaylistStatus.SAVING ||
                s == PlaylistStatus.EXPANDING;
    }

    /**
     * Create Intent to load a playlist with the given filename.
     */
    static Intent createLoadIntent(
            Context context,
            String filename) {
        // An explicit Intent aimed at this service. Passing 0 as the max age turns the staleness
        // check off.
        Intent i =
                new Intent(ACTION_LOAD,
                        null,
                        context,
                        Audio39489_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Reports the value of the status field, so callers set the failure status before calling. The
     * filename and id are added only when they are not null.
     */
    private void broadcastError(
            String filename,
            String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Prefix for every action and broadcast name. It is a method, so the static initializers above
     * can call it.
     */
    public static String getPrefix() {
        return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39489.PlaylistManager" + ".";
    }
}
