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
 * Runs load, expand and save requests one at a time on the IntentService worker thread, reports
 * each result as a local broadcast, and persists the current status so other components can read
 * it without binding to the service.
 */
public class Audio39486_PlaylistManager extends IntentService {

    //*********************************************************************************************************
    //  Statics
    //*********************************************************************************************************

    /** The action prefix for {@link Intent} actions for this service */
    private static final String INTENT_ACTION_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39486.PlaylistManager.";
    /** load a playlist from storage */
    private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    /** expand a loaded playlist */
    private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    /** save a loaded playlist to storage */
    private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    /** cancel loading/expansion of a playlist */
    private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
    /** Broadcast message when a playlist has been loaded successfully */
    static final String BROADCAST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /** Broadcast message when a playlist has been expanded successfully */
    static final String BROADCAST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** Broadcast message when a playlist has been saved successfully */
    static final String BROADCAST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /** Broadcast message when a playlist has not been successfully loaded, saved, or expanded */
    static final String BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";
    /** Broadcast message when a playlist has not been loaded */
    static final String BROADCAST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** the filename for the playlist */
    public static final String EXTRA_FILENAME = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
    /** the current status of the loaded playlist (as a readable string) */
    private static final String EXTRA_STATUS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";
    /** the ID of the playlist */
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";
    /** the max time to keep using a cached playlist, in milliseconds */
    private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static so the playlist outlives this service, which IntentService stops once its queue is
     * empty. It is set by the load and expand broadcasts and read through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;         //  the loaded playlist

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Volatile because onStartCommand and onDestroy write these fields on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;             //  should loading/expanding be stopped?
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager; //  Android local broadcast manager for intents
    
    public Audio39486_PlaylistManager() {
        super("Audio39486_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //  cancel pending load/expand calls
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //  cancel
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // Every intent, including a cancel, is still queued for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                //  defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 86400000L);

                // A null or empty filename fails before a new loader is made, so loader may still
                // refer to an earlier one.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename);
                    return;
                }

                // The one-day default is 24 × 60 × 60 × 1000 = 86400000 ms. A value of 0 or less
                // turns off the age check in loadPlaylist.
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading and wins over the result. Even a loaded
                // playlist is then reported as an error with CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename);
                    return;
                }

                //  broadcast the playlist
                if (playlist != null) {
                    // A null result goes out as NOT_LOADED with the status name, never as ERROR.
                    // This covers a stale playlist, a missing file, a read error and a failed
                    // loader.
                    broadcastPlaylist(playlist, filename);
                } else {
                    broadcastNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so the whole expansion works on one playlist, even if the
                // static is replaced meanwhile.
                Playlist playlistToExpand = loadedPlaylist;
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each missing id defaults to 0, which names no resource, so getStringArray would
                // throw. Callers must pass all four ids.
                final int filesResId = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty filename. A null filename passes this
                // test but is rejected by savePlaylist with ERROR_SAVING.
                final boolean savePlaylist = !"".equals(filename)
                        && intent.getBooleanExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                //  expand the playlist
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                //  set expansion properties
                                expander.shuffleMode = playlistToExpand.shuffleMode;
                                expander.repeatMode = playlistToExpand.repeatMode;
                                
                                // expand runs only after the expander has the source playlist's
                                // shuffle and repeat modes.
                                expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel from the main thread during expand() takes priority over any result it
                // returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist. loadedPlaylist is
                    // replaced by the expanded one only in broadcastExpanded below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    //  broadcast the expanded playlist
                    broadcastExpanded(expandedPlaylist);

                    //  save the playlist
                    if (savePlaylist) {
                        // Saving comes after the EXPANDED broadcast, so a failed save sends a
                        // separate ERROR broadcast after it.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    //  set error status
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    //  broadcast the error
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is loaded at this moment. If there is none, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlistToSave = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                //  save the playlist
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //  handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from storage.
     * @param filename the filename to load the first playlist from
     * @param maxAge the maximum age of loaded playlists
     * @return the loaded Playlist or null if it couldn't be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so that time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader leaves playlist null; only a failed one changes
                // the status.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
                    // so the playlist is stale and null is returned. A negative age, from a
                    // timestamp in the future, is also stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        //  set stale status
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);

                        //  set cached status
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService learns of the playlist before the LOADED broadcast is sent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                //  set not-found status
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                //  set error status
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves a playlist to storage.
     * @param playlist the playlist to save
     * @param filename the filename to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist ==  null || filename == null || "".equals(filename)) {
            //  set error status
            setStatus(PlaylistStatus.ERROR_SAVING);

            //  broadcast the error
            broadcastError(filename);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Reuses the loader field, which is why onDestroy skips cancelling it while status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            //  set error status
            setStatus(PlaylistStatus.ERROR_SAVING);
            //  broadcast the error
            broadcastError(filename);
        }
    }

    /**
     * Broadcasts a failed playlist load because it hasn't been loaded.
     * @param filename the filename that was loaded
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the Playlist status and persists it.
     * @param status the Playlist status to set
     */
    private void setStatus(PlaylistStatus status) {
        // Kept in memory for the broadcasts and persisted for getStatus. commit() writes
        // synchronously, so the stored value is current before the caller broadcasts.
        this.status = status;

        //  persist the status for the UI
        SharedPreferences sharedPreferences = getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39486.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gets the persisted Playlist status.
     * @param contextWrapper context
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39486.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // The status is stored by enum name, so renaming or removing a constant makes valueOf
            // throw on an old stored value.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Determines whether the PlaylistManager is busy expanding a playlist.
     * @param contextWrapper context
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it reports the last status written even when the service
        // is no longer running.
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the PlaylistManager is busy loading or expanding a playlist.
     * @param contextWrapper context
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the PlaylistManager is busy saving or expanding a playlist.
     * @param contextWrapper context
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an Intent for loading a playlist.
     * @param context The Context in which to start the service.
     * @param filename the filename of a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        //  create an intent
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39486_PlaylistManager.class);
        //  set the playlist filename key
        intent.putExtra(EXTRA_FILENAME, filename);
        //  set the max playlist age key
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);

        // The age of 0 set above disables the staleness check, so a cached playlist of any age is
        // used.
        return intent;
    }
    
    /**
     * Broadcasts a successful playlist expansion.
     * @param playlist the expanded Playlist
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast so that receivers calling getLoadedPlaylist get this
            // playlist.
            loadedPlaylist = playlist;
            // Only the playlist ID is sent; receivers reach the playlist itself through
            // getLoadedPlaylist.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts a playlist.
     * @param playlist the Playlist
     * @param filename the filename for the playlist
     */
    private void broadcastPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast so that receivers calling getLoadedPlaylist get this
            // playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts a successful playlist save.
     * @param filename the filename to which the playlist was saved
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error for an unsuccessful playlist load, save, or expansion.
     * @param filename the filename that was loaded or to which the playlist was saved
     * @param playlistId the playlistId that was expanded
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by enum name. The filename and playlist ID are added only when they
        // are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Broadcasts an error for an unsuccessful playlist load or save.
     * @param filename the filename that was loaded or to which the playlist was saved
     */
    private void broadcastError(String filename) {
        broadcastError(filename, null);
    }

    public static String getActionPrefix() {
        return INTENT_ACTION_PREFIX;
    }
}
