/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a file into the static
 * currentPlaylist. EXPAND builds a new playlist from currentPlaylist and four string-array
 * resources, then may save it. SAVE writes currentPlaylist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so other components can query
 * progress through the static helpers. CANCEL arrives on the main thread in onStartCommand and
 * flags the loader and expander that the worker is using.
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

public class Audio39476_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39476";
    private static final String ACTION_PREFIX_GENERATED =
            "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39476.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX_GENERATED =
            "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39476.PlaylistManager.broadcast.";
    private static final String EXTRA_PREFIX_GENERATED =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.";

    /**
     * Shared-preferences file that holds the persisted status; getPrefix returns this name
     * followed by a dot.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = PACKAGE_NAME + ".PlaylistManager";
    private static final String PREF_KEY_PLAYLIST_MANAGER_STATUS = "STATUS";


    // IntentService actions
    private static final String ACTION_LOAD = ACTION_PREFIX_GENERATED + Action.LOAD;
    private static final String ACTION_EXPAND = ACTION_PREFIX_GENERATED + Action.EXPAND;
    private static final String ACTION_SAVE = ACTION_PREFIX_GENERATED + Action.SAVE;
    private static final String ACTION_CANCEL = ACTION_PREFIX_GENERATED + Action.CANCEL;

    // IntentService Actions' extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX_GENERATED + ExtraKey.FILENAME;
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX_GENERATED + ExtraKey.FILES_RES_ID;
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX_GENERATED + ExtraKey.TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX_GENERATED + ExtraKey.DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX_GENERATED + ExtraKey.TRACK_TYPES_RES_ID;
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX_GENERATED + ExtraKey.SAVE_AFTER_EXPANDING;
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX_GENERATED + ExtraKey.MAX_AGE_MILLISECS;


    // Broadcast intent actions
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX_GENERATED + BroadcastAction.PLAYLIST_LOADED;
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX_GENERATED + BroadcastAction.PLAYLIST_NOT_LOADED;
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX_GENERATED + BroadcastAction.PLAYLIST_EXPANDED;
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX_GENERATED + BroadcastAction.PLAYLIST_SAVED;
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX_GENERATED + BroadcastAction.ERROR;


    /**
     * Public extra keys that receivers read from the broadcasts; STATUS carries a PlaylistStatus
     * constant name.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_GENERATED + ExtraKey.PLAYLIST_ID;
    public static final String EXTRA_STATUS = EXTRA_PREFIX_GENERATED + ExtraKey.STATUS;


    /**
     * Static, so it is shared by every service instance and by callers of setCurrentPlaylist and
     * getCurrentPlaylist; successful LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError copies its name into each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and every save, so it refers to whichever file operation ran most
     * recently; onStartCommand and onDestroy reach it from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by CANCEL and never cleared in this instance, so any LOAD or EXPAND this instance
     * handles afterwards reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate, so it exists before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio39476_PlaylistManager() {
        super("Audio39476_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist p) {
        Audio39476_PlaylistManager.currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts go only to receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not cancelled, so the write can finish; an
        // expander that is pending or running is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs on the main thread when the intent arrives, not after the queued requests ahead
            // of it, which lets a cancel reach work the worker thread is already doing.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf stops the service once the intent queue is handled; the CANCEL intent
                // is still passed to super, so it is queued and reaches onHandleIntent, where it
                // does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day, 24*60*60*1000 = 86,400,000 ms;
                // createLoadIntent sends 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60*60*1000);
                // A null or empty filename skips loading and reports ERROR_LOADING with no
                // filename extra.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loadPlaylist returns, so a load that finished
                    // is still reported as cancelled if CANCEL arrived meanwhile.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename);
                    } else {
                        // Null covers NOT_FOUND, STALE and ERROR_LOADING. The status extra lets
                        // receivers tell these cases apart.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast goes out,
                                // so receivers that call getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist from an earlier LOAD or from setCurrentPlaylist;
                // without one it reports ERROR_EXPANDING with neither filename nor id.
                final Playlist p = currentPlaylist;
                if (p != null) {
                    // The source id is captured first so error broadcasts name the playlist being
                    // expanded, whatever the expansion produces.
                    final String key = p.id;
                    // All four resource ids must be supplied; a missing extra gives 0, which is
                    // not a valid resource id, and getStringArray then throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the SAVE_AFTER_EXPANDING extra set to true and
                    // a filename that is not empty.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // also check cancellation here
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else {
                        playlist = p != null ? expandPlaylist(p, filesResId,
                                titlesResId, descriptionsResId, trackTypesResId) : null;
                    }
                    // The expander's own flag is checked as well, since CANCEL or onDestroy may
                    // have cancelled it while expand was running.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, key);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the source as currentPlaylist, so a
                            // later SAVE writes the expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast and may change the status to
                        // SAVING, SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, key);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A SAVE with no current playlist or no filename ends in ERROR_SAVING inside
                // savePlaylist.
                final Playlist p = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * The expander is kept in a field so CANCEL and onDestroy can stop it. Title, description,
     * shuffle mode and repeat mode are copied from the source playlist.
     */
    private Playlist expandPlaylist(Playlist p, int filesResId, int titlesResId,
                                    int descriptionsResId, int trackTypesResId) {
        Playlist playlist = null;

        // When no Resources are available, null is returned and the caller reports
        // ERROR_EXPANDING.
        Resources resources = getResources();
        if (resources != null) {
            playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
            if (playlistExpander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                // A local copy keeps this build on the same expander even if the field is
                // reassigned meanwhile.
                final Playlist.PlaylistExpander expander = playlistExpander;
                // Title, description, shuffle mode and repeat mode are assigned after
                // construction, before expand and build run.
                expander.title = p.title;
                expander.description = p.description;
                expander.shuffleMode = p.shuffleMode;
                expander.repeatMode = p.repeatMode;
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
        }

        return playlist;
    }

    /**
     * Returns the loaded playlist only when the file was read, not cancelled, not failed and fresh
     * enough; every other case returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before the read, so the age is measured from when loading
                // began.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On cancel no status is set here, so it stays LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long elapsed = now - playlistLoader.timestamp;
                    // Example: with a timestamp of 1,000, now = 5,000 gives elapsed 4,000; a limit
                    // of 3,600 gives STALE, 5,000 gives FRESH and 0 gives FRESH whatever the age.
                    // A timestamp later than now makes elapsed negative and gives STALE.
                    if (maxAgeMillisecs <= 0 || (elapsed >= 0 && elapsed <= maxAgeMillisecs)) {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist p, String filename) {
        // Becomes true only after save returns without an exception, so invalid input and
        // IOException both end in the same error path.
        boolean saved = false;

        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, and with the status at SAVING, onDestroy leaves
            // it running.
            playlistLoader = new Playlist.PlaylistLoader(p);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Sets ERROR_SAVING and then broadcasts, so the error carries that status; the filename is
        // omitted when it is null.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename);
        }
    }

    /**
     * Every status change is persisted so the static helpers can read it from any component, even
     * after this service has stopped.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MANAGER_STATUS, status.name());
                // commit writes synchronously on the worker thread, so the stored value is up to
                // date before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status and returns UNKNOWN when none has been stored; valueOf throws
     * IllegalArgumentException if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_KEY_PLAYLIST_MANAGER_STATUS)) {
            final String statusString = sharedPreferences.getString(PREF_KEY_PLAYLIST_MANAGER_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * These checks read the last status any instance persisted, so they can report a state after
     * the service that wrote it has stopped.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The intent targets this service explicitly and sets a max age of 0, so any saved playlist
     * that loads is accepted, however old.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio39476_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastError(String filename) {
        broadcastError(filename, null);
    }

    /**
     * Callers set the status first, because the status extra is taken from the field at send time;
     * null filename or key extras are left out.
     */
    private void broadcastError(String filename, String key) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (key != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, key);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the preferences file name with a trailing dot, e.g. PLAYLIST_MANAGER_PREFERENCES +
     * ".".
     */
    public static String getPrefix() {
        return PLAYLIST_MANAGER_PREFERENCES + ".";
    }

    /**
     * Suffixes joined to ACTION_PREFIX_GENERATED; for example LOAD yields the full ACTION_LOAD
     * string that onHandleIntent compares against.
     */
    private static class Action {
        static final String LOAD = "LOAD";
        static final String EXPAND = "EXPAND";
        static final String SAVE = "SAVE";
        static final String CANCEL = "CANCEL";
    }

    /**
     * Suffixes joined to EXTRA_PREFIX_GENERATED to form the intent extra keys used in requests and
     * broadcasts.
     */
    private static class ExtraKey {
        static final String FILENAME = "FILENAME";
        static final String FILES_RES_ID = "FILES_RES_ID";
        static final String TITLES_RES_ID = "TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
        static final String SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";
        static final String MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
        static final String PLAYLIST_ID = "PLAYLIST_ID";
        static final String STATUS = "STATUS";
    }

    /**
     * Suffixes joined to BROADCAST_PREFIX_GENERATED to form the public actions that receivers
     * register for.
     */
    private static class BroadcastAction {
        static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
        static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
        static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
        static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";

        static final String ERROR = "ERROR";
    }
}
