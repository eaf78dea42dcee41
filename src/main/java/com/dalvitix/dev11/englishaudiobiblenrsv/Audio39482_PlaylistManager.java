/*
 * Runs playlist work on a background worker: loading a playlist file, expanding the current
 * playlist from string-array resources, and saving a playlist to a file. Playlist.PlaylistLoader
 * does the loading and saving, and Playlist.PlaylistExpander does the expanding. A static field
 * holds the current playlist, which a load or expand replaces and which a later expand or save
 * reads. Every status change is stored both in a field and in SharedPreferences, so other
 * components can query it through the static getStatus helpers. Outcomes are announced as local
 * broadcasts carrying the status name, filename and playlist id. A cancel request bypasses the
 * intent queue, setting volatile flags that the worker checks after each long step.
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

public class Audio39482_PlaylistManager extends IntentService {

    /**
     * Request actions share the prefix from getActionPrefix(). A static method call is allowed in
     * these initializers because the method needs no instance.
     */
    private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extras read from incoming request intents.
     */
    private final static String EXTRA_FILENAME = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extras written into outgoing broadcasts, alongside EXTRA_FILENAME.
     */
    private final static String EXTRA_STATUS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";

    private final static String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private final static String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Name of the preferences file and key that hold the last status name, read by getStatus().
     */
    private final static String PREFS_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39482.PlaylistManager";
    private final static String PREFS_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. playlistFile holds the loader during a load and a
     * new loader wrapping the playlist during a save.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance. It is replaced by setCurrentPlaylist, by a
     * successful load and by a successful expand.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio39482_PlaylistManager() { super ("Audio39482_PlaylistManager"); }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, so every broadcast helper can rely on it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    // If we're destroyed while loading the playlist file, tell the loader to stop loading.
    @Override
    public void onDestroy() {
        // During a save, playlistFile holds the saving loader, so its state is left alone. Only a
        // load in progress is marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here on the main thread. Queued intents run one at a time, so a
        // cancel reaching onHandleIntent would only arrive after the current work. The intent
        // still passes to super and is queued, where onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        // LOADING is stored first so that polling components see work in progress. A missing
        // max-age extra defaults to 86400000 ms, which is one day. createLoadIntent passes 0,
        // which disables the age check in loadPlaylist.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000);
            // An empty or null filename fails at once. The error broadcast then carries
            // ERROR_LOADING and, for a non-null empty name, that filename.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is tested before the result, because loadPlaylist returns null when
            // cancelled. A cancel therefore yields CANCELLED_LOADING rather than a not-loaded
            // broadcast.
            if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
            } else {
                // The status set inside loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) goes out
                // with this broadcast, telling receivers why nothing loaded.
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works from whatever playlist a previous load or setCurrentPlaylist left in
            // the static field.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // A missing resource id defaults to 0. getStringArray then throws
            // Resources.NotFoundException, so callers must supply all four ids.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveFile = false;
            // A null filename also passes this test. If saving is requested, savePlaylist then
            // rejects the null name and broadcasts ERROR_SAVING.
            if (!"".equals(filename)) {
                saveFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            Playlist expandedPlaylist = null;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The builder is stored in the field before expanding, so a cancel from
                    // onStartCommand or onDestroy can reach it mid-expansion. The four arrays are
                    // passed in matching order after the playlist's metadata is copied over.
                    this.playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (this.playlistBuilder != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResID);
                        this.playlistBuilder.description = playlist.description;
                        this.playlistBuilder.author = playlist.author;
                        this.playlistBuilder.language = playlist.language;
                        this.playlistBuilder.shuffleMode = playlist.shuffleMode;
                        this.playlistBuilder.repeatMode = playlist.repeatMode;
                        expandedPlaylist = this.playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation takes precedence over any result, so a playlist built after a cancel is
            // not published.
            if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                // AudioService is told before the broadcast. The broadcast also makes the expanded
                // playlist current, and only then is it saved if requested.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                if (saveFile) savePlaylist(expandedPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves the static current playlist. A null playlist or filename is reported as
            // ERROR_SAVING by savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand()
        }
    }

    /**
     * Returns null on cancel, failure, stale age, missing file or IO error. Cancel leaves the
     * status at LOADING, and the caller's broadcast carries whichever status was set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // Load and get the playlist.
                long now = System.currentTimeMillis();
                // load may throw FileNotFoundException or IOException. The catches below map these
                // to NOT_FOUND and ERROR_LOADING, and playlist stays null.
                this.playlistFile.load(this, filename);
                if (this.playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) return null;
                // The age is measured from a time taken before the load. With maxAge 86400000 and
                // a timestamp 90000000 ms before now, age exceeds maxAge and the file is STALE. A
                // timestamp in the future gives a negative age, which is also STALE. A maxAge of 0
                // or less skips the check entirely.
                long age = now - this.playlistFile.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Only this path stores FRESH and notifies AudioService. Making the playlist
                // current is left to broadcastPlaylistLoaded.
                playlist = this.playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile with the saving loader while the status is SAVING keeps
            // onDestroy from marking it cancelled.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or when save throws. The successful path returns before this.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_STATUS, status.name());
                // commit() writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored value can come from an earlier
     * process run, because preferences persist. valueOf throws IllegalArgumentException for a
     * stored string that is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status, not the in-memory field, so it works from any component holding a
     * context.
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
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp. The caller must
     * start the service with the returned intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39482_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, (long)0);
        return intent;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist == null) return;
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Making the loaded playlist current here is what lets a later EXPAND or SAVE work on it.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why the load produced nothing.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) return;
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must allow for
     * either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Shared by the request actions and the broadcast actions, so senders and receivers build
     * matching action strings.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39482.PlaylistManager.";
    }
}
