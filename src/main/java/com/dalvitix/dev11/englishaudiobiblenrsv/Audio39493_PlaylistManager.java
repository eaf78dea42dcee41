/*
 * Loads, expands and saves playlists on the single worker thread of an Android IntentService, one
 * queued intent at a time, and reports results as local broadcasts. The LOAD, EXPAND and SAVE
 * actions run in onHandleIntent. CANCEL is caught earlier in onStartCommand on the main thread,
 * where it sets a flag and cancels whichever loader or expander the worker is using. The static
 * loadedPlaylist is the shared state: a successful load or expand replaces it, and expand and save
 * read it, so both need an earlier successful load. Each step writes a PlaylistStatus to shared
 * preferences, where other components read it through the static helpers.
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

public class Audio39493_PlaylistManager extends IntentService {

    // Parameters and other constants.
    
    private static final String PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39493.PlaylistManager.";
    /**
     * This preferences file holds a single key, "STATUS", written by setStatus and read by
     * getStatus.
     */
    private static final String SHARED_PREFERENCES_NAME =
        "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39493.PlaylistManager";

    // Actions
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Keys for intent extras.
    private static final String EXTRA_BASE = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    /**
     * Carries PlaylistStatus.name() in the NOT_LOADED and ERROR broadcasts, so receivers can tell
     * why a request failed.
     */
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    /**
     * A value of zero or less turns off the age check in loadPlaylist. When the extra is absent,
     * the limit is 24 * 3600 * 1000 = 86,400,000 ms.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    /**
     * Read only by EXPAND, and it takes effect only if EXTRA_FILENAME is also set.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

    public static String getActionPrefix() {
        return PREFIX;
    }

    // Members.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A new object replaces each of these on every load, save or expand. They are volatile so the
     * main thread sees the current one when it cancels.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL on the main thread and read by the worker. Nothing here sets it back to false,
     * so it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    
    // The currently loaded playlist.
    private static Playlist loadedPlaylist;
    
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    
    // Life cycle methods.
    
    public Audio39493_PlaylistManager() {
        super("Audio39493_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method sends through this instance, so it must be set before any intent
        // is handled.
        broadcaster = LocalBroadcastManager.getInstance((Context)this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding that our task might be doing.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // We handle the special CANCEL action here.
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here because onHandleIntent runs intents in order, so a queued
            // CANCEL would arrive only after the work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation for any loader or
                // expander still pending.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, and onHandleIntent then ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    // Called on a worker thread.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    24l * 3600l * 1000l);
                
                // A null or empty name fails at once with ERROR_LOADING and never creates a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist loaded = loadPlaylist(filename, maxAgeMilliseconds);
                    // Checked after the load returns, so a CANCEL that arrives mid-load is
                    // reported as CANCELLED_LOADING even if a playlist was produced.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loaded == null) {
                        // loadPlaylist has already set the reason (STALE, NOT_FOUND or
                        // ERROR_LOADING), and the broadcast carries it in EXTRA_STATUS.
                        broadcastNotLoaded(filename);
                    }
                    else {
                        broadcastLoaded(filename, loaded);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                boolean shouldSave = false;
                
                // A local copy, so a replacement of the static field during the expand does not
                // change which playlist is used.
                final Playlist existing = loadedPlaylist;
                if (existing == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String playlistId = existing.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    shouldSave = (!"".equals(saveFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    // This early return leaves expander unset, so the check further down never
                    // runs.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existing.id);
                        return;
                    }
                    else if (existing != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The field is assigned before expand runs, so onStartCommand and
                            // onDestroy can cancel it mid-expand.
                            expander = new Playlist.PlaylistExpander(existing.id, existing.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Set some default playlist values before we start expanding.
                                expander.description = existing.description;
                                expander.language = existing.language;
                                expander.author = existing.author;
                                expander.shuffleMode = existing.shuffleMode;
                                expander.repeatMode = existing.repeatMode;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Cancellation is detected through the expander, because CANCEL calls
                    // expander.cancel() while it runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist.
                        // broadcastExpanded then replaces loadedPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastExpanded(expanded);
                        // The save runs after the broadcast, so the last persisted status becomes
                        // SAVED or ERROR_SAVING rather than EXPANDED.
                        if (shouldSave) {
                            savePlaylist(expanded, saveFilename);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds, which is the result of the latest load or
                // expand. If it is null, the result is ERROR_SAVING.
                final Playlist toBeSaved = loadedPlaylist;
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(toBeSaved, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // onStartCommand will do the shared cancellation handling.
            }
        }
    }
    
    // Playlist loading and saving methods. 

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Returns null in every case except a fresh, uncancelled, successful load.
        Playlist loaded = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the playlist's age is measured from the start of the
                // load.
                final long t0 = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: if the stored timestamp is 3,600,000 ms before t0, the age is
                    // 3,600,000, which is within the 86,400,000 default, so the playlist is FRESH.
                    // A negative age, meaning a timestamp after t0, counts as STALE unless the
                    // limit is zero or less.
                    final long playlistAge = t0 - loader.timestamp;
                    if (maxAgeMilliseconds <= 0 ||
                        (playlistAge >= 0 && playlistAge <= maxAgeMilliseconds)) {
                        loaded = loader.toPlaylist((Context)this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before broadcastLoaded makes it
                        // the loadedPlaylist.
                        AudioService.onPlaylistLoaded(loaded);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }
    
    private void savePlaylist(Playlist toBeSaved, String filename) {
        // Rejects a missing playlist or name before the status becomes SAVING.
        if (toBeSaved == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist for writing, which is why onDestroy leaves
            // it alone during SAVING.
            loader = new Playlist.PlaylistLoader(toBeSaved);
            if (loader == null) {
                // We can't save without a loader.
            }
            else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    // The success broadcast carries only the filename, not the playlist id.
                    intent.setAction(Audio39493_PlaylistManager.PREFIX + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME,
                        filename);
                    broadcaster.sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    
    // Status management.
    
    // The status is persisted in shared preferences so that other classes
    // can read it by calling getStatus().
    // The current value is also kept in a member variable while we are running.
    
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance's broadcasts. The preference lets other components see
        // the status, even after the service stops. commit() writes synchronously, and this runs
        // only on the worker thread.
        this.status = status;
        // Save the status as a shared preference.
        final SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status has been stored yet. valueOf works here because setStatus
     * stores only enum names.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(
            SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null &&
            preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    // Some static helper methods.
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted value, so the answer reflects the last status any instance wrote,
        // even after the service has stopped.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the worker is in the LOADING or EXPANDING phase, based on the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * SAVING is also written during the save that can follow an expand.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Builds an explicit intent for this service. A max age of 0 makes loadPlaylist accept a
     * stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        final Intent intent = new Intent(
                Audio39493_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio39493_PlaylistManager.class);
        intent.putExtra(Audio39493_PlaylistManager.EXTRA_FILENAME,
            playlistFileName);
        intent.putExtra(Audio39493_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
            0l);    // Force a load.
        return intent;
    }
        
    // Broadcasting.

    private void broadcastLoaded(String filename, Playlist loaded) {
        final Intent intent = new Intent();
        intent.setAction(Audio39493_PlaylistManager.PREFIX + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static field is set before sending, so receivers that call getLoadedPlaylist see the
        // new playlist when the local broadcast is delivered.
        loadedPlaylist = loaded;
        intent.putExtra(EXTRA_FILENAME,
            filename);
        intent.putExtra(EXTRA_PLAYLIST_ID,
            loaded.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audio39493_PlaylistManager.PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status says why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS,
            status.name());
        intent.putExtra(EXTRA_FILENAME,
            filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist expanded) {
        final Intent intent = new Intent();
        intent.setAction(Audio39493_PlaylistManager.PREFIX + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As in broadcastLoaded, the expanded playlist replaces the static one before receivers
        // are notified.
        loadedPlaylist = expanded;
        intent.putExtra(EXTRA_PLAYLIST_ID,
            expanded.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers should rely on
     * EXTRA_STATUS to tell the failures apart.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio39493_PlaylistManager.PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,
            status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME,
                filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,
                playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
