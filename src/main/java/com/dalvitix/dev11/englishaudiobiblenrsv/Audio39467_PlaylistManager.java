/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. A load reads a stored playlist, checks its age and
 * puts it in the static current playlist. An expand needs that current playlist: it rebuilds it
 * from four string-array resources, replaces it with the result and can then save it. A save
 * writes the current playlist to a file. Every step records its status both in a field and in
 * shared preferences, so the static helpers can read progress without holding the service. A
 * cancel request arrives on the main thread and flags the running work through volatile fields.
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

public class Audio39467_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share this prefix. The extra names below use a different
     * namespace, so they cannot be built from getActionPrefix().
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39467.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";

    /**
     * Maximum age of a stored playlist, in milliseconds.
     */
    private static final String EXTRA_MAX_AGE = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Each of these extras holds the id of a string-array resource that an expand reads with
     * getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPAND = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every error broadcast carries the status name, so receivers can tell which step failed.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";

    /**
     * The status is kept under this file and key so it outlives a service instance; getStatus
     * reads it back.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39467.PlaylistManager";
    private static final String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance and by the setCurrentPlaylist/getCurrentPlaylist
     * accessors. The worker thread writes it after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * One field serves both loading and saving; onDestroy checks status to tell which job it
     * holds.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set on the main thread by a cancel request and read by the worker thread.
     */
    private volatile boolean cancelled;

    public Audio39467_PlaylistManager() {
        // The name passed to the superclass names the worker thread.
        super("Audio39467_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio39467_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio39467_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-flight load is marked cancelled here, but a loader that is saving is left alone.
        if (status != PlaylistStatus.SAVING &&
            playlistStorage != null &&
            (playlistStorage.isPending() || playlistStorage.isRunning())) {
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once instead of waiting behind the running task. The cancel intent still goes to super
        // and is queued, which is why onHandleIntent has an empty cancel branch.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the extra missing, the default is 24 × 3600 × 1000 = 86,400,000 ms.
                // createLoadIntent always passes 0, which accepts any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 24L * 3600L * 1000L);

                // A null filename gets the same ERROR_LOADING outcome, and broadcastError then
                // leaves the filename out.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                // Any of three cancel sources turns the result into CANCELLED_LOADING, even if a
                // playlist was read.
                if (cancelled ||
                    (playlistStorage != null && playlistStorage.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new one.
                            Audio39467_PlaylistManager.currentPlaylist = loadedPlaylist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expanding starts from whatever a previous load or setCurrentPlaylist left here.
                final Playlist baseList = Audio39467_PlaylistManager.getCurrentPlaylist();
                if (baseList == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = baseList.id;
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpand = false;

                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. With the save flag true, saveAfterExpand is
                // true, and savePlaylist then reports ERROR_SAVING.
                saveAfterExpand = !("".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);

                Playlist playlist = null;

                // A cancel that arrived before the expansion started ends it here and reports the
                // base playlist's id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, baseList.id);
                    return;
                } else if (baseList != null) {
                    Resources resources = this.getResources();

                    if (resources != null) {
                        // The expander keeps the base playlist's id and title. Only its track data
                        // comes from the resources.
                        playlistExpander = new Playlist.PlaylistExpander(baseList.id, baseList.title);
                        if (playlistExpander != null) {
                            // The four arrays go to expand in this order: files, titles,
                            // descriptions, track types.
                            String[] audioFiles = resources.getStringArray(filesResId);

                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copying these modes lets the expanded playlist keep the playback
                            // settings of the base playlist.
                            playlistExpander.shuffleMode = baseList.shuffleMode;
                            playlistExpander.repeatMode = baseList.repeatMode;
                            playlist = playlistExpander.expand(audioFiles, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancelled expand is reported as
                // cancelled even if build() returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded list.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with a load, the field is set before the broadcast so receivers read
                        // the expanded list.
                        Audio39467_PlaylistManager.currentPlaylist = playlist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }

                    // The save runs on the same worker thread right after the broadcast. Status
                    // moves through SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Set before anything else so isSavingOrExpanding reports true for the whole save.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. If there is none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlistToSave = Audio39467_PlaylistManager.getCurrentPlaylist();

                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the stored
     * timestamp is within the age limit; otherwise it returns null and leaves a status that says
     * why. Storing the loader in the field lets onStartCommand and onDestroy cancel it mid-load.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist loadedPlaylist = null;

        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage == null) return null;

        try {
            // The clock is read before loading, so time spent in load() does not count toward the
            // playlist's age.
            long timestampMillis = System.currentTimeMillis();
            playlistStorage.load(this, filename);
            // A cancel returns early with status LOADING, a failure with ERROR_LOADING.
            if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
                if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // a non-positive max age accepts a playlist of any age
            long ageMillis = timestampMillis - playlistStorage.timestamp;
            // For example, now = 100,000,000 and stored = 20,000,000 gives an age of 80,000,000,
            // which is within 86,400,000, so the playlist is FRESH. A stored time later than now
            // gives a negative age, which is STALE unless the limit is non-positive.
            if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                loadedPlaylist = playlistStorage.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about a loaded playlist only when it is fresh.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    /**
     * Checks the arguments, wraps the playlist in a new loader, writes it to the file and
     * broadcasts either SAVED or an error.
     */
    private void savePlaylist(Playlist playlistToSave, final String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces any loader left from a load. While status is SAVING, onDestroy does not
        // mark it cancelled.
        playlistStorage = new Playlist.PlaylistLoader(playlistToSave);
        if (playlistStorage == null) return;
        try {
            playlistStorage.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(playlistSavedIntent);
        } catch (IOException e1) {
            e1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously on the worker thread, so getStatus called from another
     * component sees the new value at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(PREF_PLAYLIST_MANAGER_STATUS, status.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it works from any context without a running service. It
     * returns UNKNOWN if no status was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_PLAYLIST_MANAGER_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while either step is running, according to the last persisted status.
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
     * A max age of 0 makes the load accept a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio39467_PlaylistManager.class);
        loadIntent.putExtra(Audio39467_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audio39467_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return loadIntent;
    }

    /**
     * Uses the status field as it stands at call time, so callers set the status first. The
     * filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

}
