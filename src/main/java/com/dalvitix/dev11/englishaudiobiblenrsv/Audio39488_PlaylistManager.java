/*
 * Runs playlist loading, expanding and saving as queued background work and reports each outcome
 * through local broadcasts. The action of each incoming intent picks the step. Each step records
 * its progress in a status that is held in a volatile field and also written to shared
 * preferences, so other components can read it through the static helpers without a service
 * instance. A loaded or expanded playlist is kept in a static field that later expand and save
 * requests read, so an expand needs a prior load or a setCurrentPlaylist call. A cancel request is
 * handled at once on the start-command path and sets flags that the queued work checks after
 * loading or expanding.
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

import static com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistStatus.*;

/**
 * IntentService handles one intent at a time on its worker thread, so load, expand and save
 * requests run in the order they were sent.
 */
public class Audio39488_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * A cancel intent sets this flag, and the load and expand branches check it after their work
     * and report a cancelled status instead of a result.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;
    /**
     * The field is static so the playlist outlives this service instance, which stops once its
     * queue is empty; later expand and save requests read it.
     */
    private static Playlist currentPlaylist;

    public Audio39488_PlaylistManager() {
        super("Audio39488_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so destroying the service does not mark a save in
        // progress as cancelled.
        if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so a cancel reaches a loader or expander the
        // worker thread may be running right now. The same intent is still queued afterwards and
        // lands in the empty cancel branch.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelRequested = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME");
                // Without this extra, a saved playlist older than 86,400,000 ms (one day) counts
                // as stale.
                final long maxAgeMillis = intent.getLongExtra(PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first because a cancelled load also returns a null
                    // playlist, and it must report CANCELLED_LOADING rather than not loaded.
                    if (cancelRequested || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null playlist here means loadPlaylist set STALE, NOT_FOUND or
                    // ERROR_LOADING, and the status extra tells receivers which one.
                    if (playlist == null) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.STATUS", status.name());
                        bcastIntent.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(bcastIntent);
                        return;
                    }
                    // send broadcast with playlistId
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast, so a receiver that answers with
                    // an expand request finds it.
                    currentPlaylist = playlist;
                    bcastIntent.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME", filename);
                    bcastIntent.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(bcastIntent);
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Reading the static field once keeps the id, folder and settings used below from
                // one playlist, even if setCurrentPlaylist is called during expansion.
                final Playlist unexpandedPlist = currentPlaylist;
                if (unexpandedPlist != null) {
                    final String playlistId = unexpandedPlist.id;
                    final String playlistFolder = unexpandedPlist.folder;
                    // Each resource id defaults to 0 when its extra is missing, and all four
                    // arrays are read, so the caller must supply every id.
                    final int filesId = intent.getIntExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra(PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra(PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesId = intent.getIntExtra(PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME");
                    boolean savePlaylist = false;
                    // A null filename passes this test and still reads the flag; savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    if (!"".equals(filename)) savePlaylist = intent.getBooleanExtra(PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelRequested) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        final Resources res = getResources();
                        // The expander is stored in the field before expansion starts, so a cancel
                        // arriving on the main thread can reach it.
                        if (res != null && (expander = new Playlist.PlaylistExpander(playlistId, playlistFolder)) != null) {
                            final String[] filenames = res.getStringArray(filesId);
                            final String[] titles = res.getStringArray(titlesId);
                            final String[] descriptions = res.getStringArray(descriptionsId);
                            final String[] trackTypes = res.getStringArray(typesId);
                            // The expanded playlist keeps the source playlist's title,
                            // description, and shuffle and repeat modes.
                            expander.title = unexpandedPlist.title;
                            expander.description = unexpandedPlist.description;
                            expander.shuffleMode = unexpandedPlist.shuffleMode;
                            expander.repeatMode = unexpandedPlist.repeatMode;
                            playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                    // An expander cancelled during expand() reports a cancelled status even if
                    // build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(EXPANDED);
                        // AudioService is given the expanded playlist; receivers of the
                        // broadcast get its id.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bcastIntent.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                        // Saving runs after the expanded broadcast, so receivers get the id before
                        // the save result arrives.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                final String filename = intent.getStringExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME");
                // This saves whichever playlist was last loaded or expanded; a null playlist or an
                // empty filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {}
        }
    }

    /**
     * Returns a playlist only when the load succeeded, was not cancelled and the data is fresh.
     * Every other path returns null, and the status says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load(), so time spent reading the file does not add to
                // the age.
                final long now = System.currentTimeMillis();
                loader.load(Audio39488_PlaylistManager.this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        final long age = now - loader.timestamp;
                        // A timestamp in the future gives a negative age and also counts as stale.
                        // With maxAgeMillis 86,400,000 and an age of 90,000,000, the status
                        // becomes STALE; a maxAgeMillis of 0 skips this check.
                        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                            setStatus(STALE);
                        } else {
                            playlist = loader.toPlaylist(Audio39488_PlaylistManager.this);
                            setStatus(FRESH);
                            // AudioService is told only about fresh playlists.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, which it extends, so a
                // missing file gets its own status.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success this broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or
     * empty filename, or an IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // Replacing the loader field means a cancel request acts on this save's loader instead
            // of an earlier one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(Audio39488_PlaylistManager.this, filename);
                setStatus(SAVED);
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(bcastIntent);
                // The return skips the error report below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after sees the new value; the
     * "STATUS" key holds the enum name.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. setStatus stores name(), which valueOf
     * maps back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus pStatus = UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            pStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
        }
        return pStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, so the file loads whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39488_PlaylistManager.class);
        intent.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The broadcast carries the current status so receivers can tell which step failed; the
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(PREFIX + "broadcast.ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.STATUS", status.name());
        if (filename != null) bcastIntent.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null) bcastIntent.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID", playlistID);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    // intent extras use the package prefix without the "Audio39488." part
    private static final String PACKAGE_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.";
    /**
     * setStatus and all the static status helpers read and write this preferences file.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39488.PlaylistManager";
    private static final String PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39488.PlaylistManager.";
    /**
     * Actions and broadcast names start with PREFIX, while extras use PACKAGE_PREFIX.
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Receivers can use this to build broadcast action names to filter on, such as PREFIX plus
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getPrefix() {
        return PREFIX;
    }
}
