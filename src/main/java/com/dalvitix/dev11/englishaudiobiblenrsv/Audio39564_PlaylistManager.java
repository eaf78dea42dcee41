/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process local broadcasts. LOAD reads a saved playlist and
 * accepts it only if it is young enough. EXPAND builds a larger playlist from the current one plus
 * four string-array resources, and can save the result. SAVE writes the current playlist to a
 * file. A successful load or expand is kept in a static field that expand and save take as input,
 * so a playlist must be loaded or set before those run; each step records a PlaylistStatus in
 * memory and in shared preferences, and CANCEL takes effect at once on the main thread.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio39564_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string starts with this base plus a dot. The base is also the
     * name of the shared-preferences file that holds the status.
     */
    private static final String ACTION_BASE = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39564.PlaylistManager";
    
    /**
     * Receivers of the loaded broadcast get the filename and the playlist id. The playlist itself
     * is read through getPlaylist.
     */
    private static final String BROADCAST_PLAYLIST_LOADED    = ACTION_BASE + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED= ACTION_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED  = ACTION_BASE + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED     = ACTION_BASE + ".broadcast.PLAYLIST_SAVED";

    private static final String ACTION_LOAD      = ACTION_BASE + ".action.LOAD";
    private static final String ACTION_EXPAND    = ACTION_BASE + ".action.EXPAND";
    private static final String ACTION_SAVE      = ACTION_BASE + ".action.SAVE";
    private static final String ACTION_CANCEL    = ACTION_BASE + ".action.CANCEL";

    private static final String EXTRA_FILENAME              = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS     = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID          = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID           = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile. Its
     * name is copied into each error and not-loaded broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL in onStartCommand, on the main thread, and checked by the handlers on the
     * worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by all callers and service instances. LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * All ACTION_ and BROADCAST_ strings, and the error broadcast, begin with this prefix, so a
     * receiver can match them by it. The EXTRA_ keys use a different base.
     */
    public static String getActionPrefix() { return ACTION_BASE + "."; }
    
    public Audio39564_PlaylistManager() {
        super(Audio39564_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the saver built in savePlaylist, so it is left
        // running. Only a load in progress is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; //kill it
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues every intent for the worker thread, so a CANCEL handled only there
        // would wait behind the running job. Handling it here lets the flag and the loader and
        // expander states change while a LOAD or EXPAND is still running. The intent is still
        // passed on, so onHandleIntent also receives it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent for action LOAD that loads the playlist regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39564_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default is 86400000 ms, which is 24 × 60 × 60 × 1000, one
                // day.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist result;
                // A null or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    result = loadPlaylist(filename, maxAgeMilliseconds);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Any cancellation signal, from the flag or from a cancelled loader or expander,
                // wins over a result that may already be built. The static playlist is then not
                // replaced.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (result != null) {
                    if (result != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist seed = Audio39564_PlaylistManager.getPlaylist();
                Playlist result = null;
                String playlist_id = null;
                if (seed != null) {
                    playlist_id = seed.id;
                    // All four resource ids must be supplied. With the default 0, getStringArray
                    // throws Resources.NotFoundException.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false. If the
                    // flag is set, savePlaylist then rejects the null name and broadcasts
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, seed.id);
                        return;
                    } else if (seed != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(seed.id, seed.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(files_res_id);
                                final String[] titles = res.getStringArray(titles_res_id);
                                final String[] descriptions = res.getStringArray(descriptions_res_id);
                                final String[] track_types = res.getStringArray(track_types_res_id);
                                // The builder takes the seed's shuffle and repeat modes before
                                // expand is given the resource arrays.
                                expander.shuffleMode = seed.shuffleMode;
                                expander.repeatMode = seed.repeatMode;
                        result = expander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // A cancel that arrives while expand runs is seen here, after the build, and
                    // is reported instead of any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the static playlist is replaced and before
                        // the broadcast goes out.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // This save runs after the expanded broadcast, so receivers first hear
                        // EXPANDED and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. If none has been loaded, expanded or set,
                // savePlaylist reports ERROR_SAVING.
                final Playlist seed = Audio39564_PlaylistManager.getPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(seed, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the loaded playlist only when the load succeeds and the file is fresh enough.
     * Otherwise it returns null, with the status explaining why. The new loader is stored in the
     * field so that CANCEL and onDestroy can reach it mid-load.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long rightNow = System.currentTimeMillis();
                loader.load(this, filename);
                // If the load was cancelled or failed without throwing, the result stays null. A
                // cancel leaves the status as it was, a failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from the time just before loading. For example, with now at
                    // 5000 and a timestamp of 1000, the age is 4000: fresh for a limit of
                    // 86400000, stale for a limit of 3000.
                    final long age = rightNow - loader.timestamp;
                    // A timestamp later than now gives a negative age, which counts as stale
                    // unless the limit is 0 or less.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && !(age > maxAgeMilliseconds))) {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Success returns early, so the error tail runs only for a null playlist, a null or empty
     * filename, or an IOException from save.
     */
    private void savePlaylist(Playlist seed, String filename) {
        if (seed != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replacing the loader field makes onDestroy, which sees SAVING, leave this saver
                // alone.
                loader = new Playlist.PlaylistLoader(seed);
                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(Audio39564_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The filename is sent back in the error broadcast so the caller can tell which save
        // failed.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes the preference synchronously, so getStatus in any other component sees the new
     * value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus _status) {
        this.status = _status;
        SharedPreferences sharedPref = getSharedPreferences(ACTION_BASE, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", _status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * reference to the running service. It returns UNKNOWN until some status has been written.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus val = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = wrapper.getSharedPreferences(ACTION_BASE, MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                // Only setStatus writes this key, and always with an enum name(), so valueOf gets
                // a valid constant.
                val = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return val;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus val = getStatus(wrapper);
        return (val == PlaylistStatus.LOADING || val == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus val = getStatus(wrapper);
        return (val == PlaylistStatus.SAVING || val == PlaylistStatus.EXPANDING);
    }

    /**
     * The error broadcast carries the current status name, which tells receivers which step failed
     * or was cancelled. The filename and playlist id are added only when known, so receivers must
     * allow for either being absent.
     */
    private void broadcastError(String filename, String playlist_id) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BASE + ".broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcastManager.sendBroadcast(broadcast);
    }
}
