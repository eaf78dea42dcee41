/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action:
 * loading and saving go through a Playlist.PlaylistLoader and expanding goes through a
 * Playlist.PlaylistExpander, both held in volatile fields. A cancel intent is handled at once in
 * onStartCommand on the main thread, which sets flags that the worker checks after each step. The
 * last loaded or expanded playlist is kept in a static field, which expand and save read, so a
 * load or setPlaylist must come first. Every status change is also written to shared preferences,
 * so other components can query progress through getStatus and the is... helpers without a service
 * instance.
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
 * Loads, expands and saves playlists on a background thread and reports
 * the results through local broadcasts.
 */
public class Audio39562_PlaylistManager extends IntentService {
    /**
     * Shared by the request actions and the broadcast actions; getActionPrefix exposes it so
     * receivers can build matching intent filters.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39562.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Zero turns off the age check in loadPlaylist; when the extra is missing, onHandleIntent uses
     * 86400000 ms, which is 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * These four extras name string-array resources for expansion and read as 0 when absent;
     * callers of expand must set all four, because getStringArray throws
     * Resources.NotFoundException for an id that does not exist.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Status is stored in this preferences file under the key "STATUS", so it survives after this
     * service instance is destroyed.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39562.PlaylistManager";

    /**
     * currentPlaylist is static, so it is shared by every instance; it is replaced by the loaded
     * and expanded broadcasts and read by expand and save.
     */
    static Playlist getPlaylist() { return currentPlaylist; }
    static void setPlaylist(Playlist p) { currentPlaylist = p; }
    public static String getActionPrefix() { return ACTION_PREFIX; }
    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread; setStatus keeps it in step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field so cancel and onDestroy can reach a running load; savePlaylist replaces it
     * with the loader that writes the file.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent, which is followed by stopSelf, so it stays set for the rest of
     * this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    private static Playlist currentPlaylist;

    public Audio39562_PlaylistManager() {
        // The name given to super names the worker thread.
        super("Audio39562_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because every broadcast helper uses it from the worker thread.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left running so the file write is not cut
        // short; the expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) &&
                    (playlistLoader.isPending()
                    || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        } if ((playlistExpander != null)
                        && (playlistExpander.isPending()
                                || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so cancellation takes effect
        // while an earlier request is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel right away instead of waiting for the queued intents
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() without a start id asks the service to stop even while intents are
                // still queued.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds an intent that loads the playlist from the given file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component routes the intent to this service; ACTION_LOAD selects the load
        // branch.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio39562_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename is checked, so isLoadingOrExpanding reports true
                // as soon as work starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename ends with ERROR_LOADING; with null, the error broadcast
                // carries no filename.
                if ((filename == null)
                        || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // && binds tighter than ||, so this reads as cancelled, or loader cancelled, or
                // expander cancelled. By this point loadPlaylist may already have passed a fresh
                // playlist to AudioService.
                if (this.cancelled
                        || (playlistLoader != null)
                                && (playlistLoader.isCancelled())
                        || (playlistExpander != null)
                                && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result sends NOT_LOADED carrying the status that loadPlaylist set: STALE,
                // NOT_FOUND or ERROR_LOADING.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist left by an earlier load, expand or
                // setPlaylist call.
                Playlist playlist = Audio39562_PlaylistManager.getPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The pre-expansion id is kept so the cancel, error and expanded broadcasts can
                // name the playlist that was meant to be replaced.
                final String playlistNotExpandedId = playlist.id;
                Playlist newPlaylist = null;
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, a null filename passes the first test because "".equals(null) is
                // false; savePlaylist then rejects it and broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding
                        = (!"".equals(filename))
                        && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                   false));
                // Cancellation is checked before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The new expander starts from the current id and title and is stored in
                        // the field so that cancel can stop it during expand.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                                                                    playlist
                                                                               .title);
                        if (playlistExpander != null) {
                            final String[] playlistItems = res.getStringArray(filesResourceId);
                            final String[] titles = res.getStringArray(titlesResourceId);
                            final String[] descriptions = res.getStringArray(descriptionsResourceId);
                            final String[] trackTypes = res.getStringArray(trackTypesResourceId);

                            // Description, repeat and shuffle modes are copied across so the
                            // expanded playlist keeps them.
                            playlistExpander.description = playlist.description;
                            playlistExpander.repeatMode = playlist.repeatMode;
                            playlistExpander.shuffleMode = playlist.shuffleMode;

                            // expand fills the expander from the four arrays and build produces
                            // the new playlist.
                            newPlaylist = playlistExpander.expand(playlistItems, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during expand is detected only after expand returns; the
                // broadcast then names the pre-expansion id.
                if (playlistExpander != null &&
                        playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistNotExpandedId);
                    return;
                }
                if (newPlaylist != null) {
                    // The order is: status EXPANDED, then AudioService, then the broadcast, which
                    // also replaces the static playlist, then the optional save of the same
                    // object.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService and the broadcast both get the new playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastPlaylistExpanded(newPlaylist, playlistNotExpandedId);
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistNotExpandedId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static playlist; savePlaylist validates both arguments and sets SAVING
                // again.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = Audio39562_PlaylistManager.getPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Returns null on cancel, error, stale or missing file; status is set for stale, missing and
     * load failures only. The loader is kept in the field so cancel and onDestroy can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        try {
            // now is taken before the read. For example, with maxAge 86400000 and a timestamp
            // 90000000 ms before now, age is 90000000, which exceeds maxAge, so the result is
            // STALE.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled load that has not failed returns null and leaves the status at LOADING;
            // the caller's cancel check then sets CANCELLED_LOADING.
            if (playlistLoader.isCancelled()
                    || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = now - playlistLoader.timestamp;
            if ((maxAgeMillisecs > 0)
                    && ((age < 0) || (age > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            newPlaylist = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before the caller checks for cancellation and sends
            // its broadcast.
            AudioService.onPlaylistLoaded(newPlaylist);
        } catch (final FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    /**
     * Writes the playlist through a loader built from it: success sets SAVED and sends
     * PLAYLIST_SAVED, while invalid input or an IOException sets ERROR_SAVING and sends an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || (filename == null)
                || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field means onDestroy now sees this saving loader, which it skips while
        // the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // Returning here keeps a successful save out of the error path below.
            return;
        } catch (final IOException ioe) {
            ioe.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is set before sending, so a receiver that calls getPlaylist gets
            // the one named in the broadcast.
            Audio39562_PlaylistManager.setPlaylist(playlist);
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist, String playlistNotExpandedId) {
        if (playlist != null) {
            final Intent expandedIntent = new Intent();
            expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the playlist is published before the broadcast; this intent carries
            // only the new id and no filename.
            Audio39562_PlaylistManager.setPlaylist(playlist);
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(expandedIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale file from a missing or unreadable one.
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        errorIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastError(String filename, String expandedPlaylistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included; the filename and playlist id are added only when
        // they are non-null.
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandedPlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so a reader in another
                // component sees the new status as soon as this returns.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper onStateContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = onStateContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // Without the key the result is UNKNOWN; valueOf throws IllegalArgumentException
                // if the stored string is not a PlaylistStatus constant name.
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper onStateContext) {
        boolean result = false;
        // Reads the persisted status, so it works from any context even when the service is not
        // running.
        if (getStatus(onStateContext) == PlaylistStatus.EXPANDING) result = true;
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper onStateContext) {
        boolean result = false;
        final PlaylistStatus status = getStatus(onStateContext);
        // True while a load or an expansion is in progress.
        if ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper onStateContext) {
        boolean result = false;
        final PlaylistStatus status = getStatus(onStateContext);
        // True while a save or an expansion is in progress.
        if ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }
}
