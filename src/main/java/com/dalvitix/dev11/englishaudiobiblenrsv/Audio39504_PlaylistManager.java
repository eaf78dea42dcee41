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
 * An {@link IntentService} that loads, expands and saves play lists on its worker thread
 * and reports the outcome through local broadcasts.
 */
public class Audio39504_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the play list outlives any one service instance and other components can read it
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread. It is never cleared,
     * so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    public Audio39504_PlaylistManager() {
        super("Audio39504_PlaylistManager");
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
        // The loader is left alone while saving, so a save under way is not marked cancelled when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent the service intent. Relevant extras are: FILENAME, and in the case of
     *                LOAD: MAX_AGE_MILLISECS; in the case of EXPAND: FILES_RES_ID, TITLES_RES_ID,
     *                DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID, SAVE_AFTER_EXPANDING.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 8,640,000 × 10 = 86,400,000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 8640000L * 10L);

                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel that arrives during the load discards the result, even if a play
                    // list was produced.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // tell the listeners that the play list is loaded
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so receivers calling
                                // getCurrentPlaylist see the new play list.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            // tell the listeners that the play list could not be loaded, and why
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadPlaylist has already set the status, for example STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why loading
                            // failed.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else { // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else { // filename missing
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            // EXPAND
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist; // to be expanded
                Playlist expandedPlaylist = null;
                Resources res;

                // Expansion always works on the current play list, so a load or a
                // setCurrentPlaylist call must come first.
                playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // Every resource id defaults to 0. Passing 0 to getStringArray throws
                    // Resources.NotFoundException, so callers must supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) { // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if ((res = getResources()) != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(typesResId);

                            // The expander takes the current play list's shuffle and repeat modes
                            // before the resource arrays are set on it.
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;

                            expandedPlaylist = expander.expand(files, titles, descriptions, types)
                                    .build();
                        }
                    }

                    // Cancel may set this from the main thread while build() is running, so it is
                    // checked before the result is used.
                    if (expander != null && expander.isCancelled()) { // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // pass the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // set current playlist variable to new expanded playlist
                        if (expandedPlaylist != null) {
                            // notify listeners that playlist is expanded
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers see the expanded play
                            // list.
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // save the expanded playlist, if requested
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else { // no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            // SAVE
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever play list is current. If there is none, or the filename is
                // missing, an ERROR broadcast with ERROR_SAVING is sent.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Loads a play list from the given file and records the outcome in the status.
     * No broadcast is sent by this method; the caller reports the result.
     *
     * @param filename the name of the play list file to be loaded
     * @param maxAge the maximum permitted age in milliseconds, or 0 for no limit
     * @return the loaded play list, or null if it is stale, was cancelled or could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // record the time of the load start
                final long timer = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long loadTime = loader.timestamp;
                    // if the play list is older than the maximum permitted (or dated in
                    // the future), then it is stale and can't be reused
                    if (maxAge > 0 && (timer - loadTime < 0 || timer - loadTime > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // hand the play list to the AudioService
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Saves a Playlist object to the given file.
     * <p>
     * Sends {@code BROADCAST_PLAYLIST_SAVED} if the play list was saved successfully,
     * or {@code BROADCAST_ERROR} if there is no play list, the filename is invalid,
     * or a save error occurred.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // verify that a play list and a filename were given
        if (playlist != null &&
                filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // attempt to save the play list
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // notify the listeners that the play list has been saved
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(Audio39504_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSavedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the play list or filename is missing, or when saving throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the playlist manager's status and persist it in app's preferences.
     * @param newStatus a Playlist manager status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Set before persisting, so broadcastError and onDestroy see the new value at once.
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so getStatus called from another component sees
                // the status as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Gets the playlist manager's last set status.
     * @return one of the <code>PlaylistStatus</code> values
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // The status is read from preferences, so callers need no reference to a running service.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null && prefs.contains("STATUS")) {
                final String statusName =
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name is no longer a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(statusName);
            }
        return status;
    }

    /**
     * Tests whether play list is being expanded.
     * @return true if playlist expansion is in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests whether play list is either being loaded or expanded.
     * @return true if playlist loading or expansion is in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // This reports only what was last persisted, so a status left behind by a destroyed
        // service still counts.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests whether play list is either being saved or expanded.
     *
     * @return true if playlist saving or expansion is in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent that loads the given play list file, whatever its age.
     *
     * @return the load intent for this service
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio39504_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the staleness check in loadPlaylist, so the file loads whatever its age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Broadcasts an ERROR action carrying the current status.
     * @param filename the name of the file that failed to load or to save, if known; otherwise, null
     * @param playlistId the id of the affected play list, if known; otherwise, null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Always carries the current status, so callers must call setStatus before broadcasting.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /** Gets the prefix shared by this service's action and broadcast names. */
    public static String getPrefsName() {
        // The action and broadcast names start with this string, trailing dot included. The extra
        // names use a different prefix, and PREFS_NAME has no trailing dot.
        return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.";
    }

    // Preferences file holding the persisted status
    private final static String PREFS_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager";

    // Intent constants
    public final static String ACTION_LOAD = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.action.SAVE";
    public final static String ACTION_CANCEL = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.action.CANCEL";

    public final static String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_ERROR = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.broadcast.ERROR";

    public final static String EXTRA_FILENAME = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";
    public final static String EXTRA_FILES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
