/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports their results as local broadcasts, and keeps a status that is held in a volatile field
 * and also persisted to shared preferences so other components can read it statically. A load
 * reads a named file through a PlaylistLoader, can reject it by age, and publishes it as the
 * static current playlist. An expand builds a new playlist from four string-array resources plus
 * the current playlist's id, title and modes, replaces the current playlist, and may save it. A
 * save writes the current playlist to a file. Cancel requests are handled on the main thread in
 * onStartCommand, which marks the shared loader and expander so the worker reports a CANCELLED
 * status.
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

public class Audio39505_PlaylistManager extends IntentService {
    private static final String BROADCAST_SUB_PREFIX = "broadcast.";
    private static final String ACTION_SUB_PREFIX = "action.";
    private static final String EXTRA_SUB_PREFIX = "extra.";

    private static final String PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39505.PlaylistManager.";
    /**
     * Extra keys use this prefix, which lacks the "Audio39505." part that action and broadcast
     * strings carry.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.";

    /*pkg*/ static final String ACTION_LOAD = PREFIX + ACTION_SUB_PREFIX + "LOAD";
    /*pkg*/ static final String ACTION_CANCEL = PREFIX + ACTION_SUB_PREFIX + "CANCEL";
    /*pkg*/ static final String ACTION_EXPAND = PREFIX + ACTION_SUB_PREFIX + "EXPAND";
    /*pkg*/ static final String ACTION_SAVE = PREFIX + ACTION_SUB_PREFIX + "SAVE";

    /*pkg*/ static final String EXTRA_FILENAME = EXTRA_PREFIX + EXTRA_SUB_PREFIX + "FILENAME";
    /*pkg*/ static final String EXTRA_STATUS = EXTRA_PREFIX + EXTRA_SUB_PREFIX + "STATUS";
    /*pkg*/ static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + EXTRA_SUB_PREFIX + "PLAYLIST_ID";
    /*pkg*/ static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + EXTRA_SUB_PREFIX + "MAX_AGE_MILLISECS";
    /*pkg*/ static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + EXTRA_SUB_PREFIX + "FILES_RES_ID";
    /*pkg*/ static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + EXTRA_SUB_PREFIX + "TITLES_RES_ID";
    /*pkg*/ static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + EXTRA_SUB_PREFIX + "DESCRIPTIONS_RES_ID";
    /*pkg*/ static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + EXTRA_SUB_PREFIX + "TRACK_TYPES_RES_ID";
    /*pkg*/ static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + EXTRA_SUB_PREFIX + "SAVE_AFTER_EXPANDING";

    /*pkg*/ static final String BROADCAST_PLAYLIST_LOADED = PREFIX + BROADCAST_SUB_PREFIX + "PLAYLIST_LOADED";
    /*pkg*/ static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + BROADCAST_SUB_PREFIX + "PLAYLIST_NOT_LOADED";
    /*pkg*/ static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + BROADCAST_SUB_PREFIX + "PLAYLIST_EXPANDED";
    /*pkg*/ static final String BROADCAST_PLAYLIST_SAVED = PREFIX + BROADCAST_SUB_PREFIX + "PLAYLIST_SAVED";
    /*pkg*/ static final String BROADCAST_ERROR = PREFIX + BROADCAST_SUB_PREFIX + "ERROR";

    /**
     * The returned prefix begins every ACTION_ and BROADCAST_ string here, but not the EXTRA_
     * keys.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist (it needs maxAge > 0),
     * whereas a load intent without this extra gets the one-day default of 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Audio39505_PlaylistManager.ACTION_LOAD, null, context, Audio39505_PlaylistManager.class);
        loadIntent.putExtra(Audio39505_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audio39505_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread assigns them in onHandleIntent while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and not cleared in this class, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; written by load and expand, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio39505_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio39505_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio39505_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // While saving, the loader wraps the playlist being written, so it is left alone; a
        // pending or running expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
     * that onHandleIntent is still working on.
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

                // Without a start id this asks the whole service to stop, after which onDestroy
                // cancels anything still pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still queued here and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than one day (86400000 ms) counts as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    final Playlist loaded = loadPlaylist(filename, maxAge);

                    // Cancellation is checked first, so a playlist that did load is discarded and
                    // currentPlaylist is kept when any cancel flag is set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = loaded;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING; a null one adds no
                    // filename extra to the error broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once into a local, so a later change to the static does not affect this
                // expansion.
                final Playlist initial = currentPlaylist;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final String initialId;
                final String saveFilename;
                final boolean saveAfterExpanding;
                final Playlist expanded;

                if (initial == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                initialId = initial.id;

                // All four extras must name string-array resources; a missing extra defaults to 0,
                // which is not a valid resource id.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename is not excluded here; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resource is read, so a cancel that arrived earlier skips the
                // expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initial.id);
                    return;
                } else if (initial != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // Stored in the field so onStartCommand or onDestroy can cancel this
                        // expansion while expand runs.
                        expander = new Playlist.PlaylistExpander(initial.id, initial.title);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the current playlist's shuffle and
                            // repeat modes along with its id and title.
                            expander.shuffleMode = initial.shuffleMode;
                            expander.repeatMode = initial.repeatMode;

                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }

                // A cancel during expand wins over a built result, and currentPlaylist is left
                // unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expanded;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Runs after the EXPANDED broadcast, so status moves EXPANDED, SAVING, then
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, initialId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found, or hits an
     * IOException. Every case except cancel sets its own status. Replacing the loader
     * field points cancellation at this load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                final long loadStart = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancel without failure leaves status at LOADING; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // The age is the start time minus the stored timestamp, both treated as
                    // milliseconds; e.g. a timestamp 1000 ms before start with maxAge 86400000 is
                    // accepted, while a timestamp later than the start gives a negative age and
                    // counts as stale.
                    final long loadTime = loadStart - loader.timestamp;

                    if (maxAge > 0 && (loadTime < 0 || loadTime > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent sets
                        // currentPlaylist or sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and falls through to the
     * ERROR_SAVING broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // A loader built around the playlist takes over the field, which onDestroy leaves
            // uncancelled while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(broadcastIntent);

                // Returning skips the error path below; an IOException falls through to it
                // instead.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously on the calling thread, so the stored status is in place before
     * the broadcast that usually follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39505.PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if (prefs != null) {
            editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the same file and key that setStatus writes, and returns UNKNOWN when nothing has been
     * stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39505.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers use the persisted status, so callers need no running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status extra comes from the field, so callers set the status first; filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }
}
