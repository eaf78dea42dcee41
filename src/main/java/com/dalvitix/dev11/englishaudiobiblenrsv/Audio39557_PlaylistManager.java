/*
 * Runs playlist loading, expansion from resource arrays, and saving as intents queued onto the
 * IntentService worker thread, and announces each outcome with a local broadcast. onStartCommand
 * runs on the main thread before an intent is queued, so a cancel action can flag the loader or
 * expander that the worker is using at that moment. The current playlist sits in a static field:
 * the loaded and expanded broadcasts set it, and expand and save read it. Each step writes its
 * status to shared preferences, where getStatus and the is... helpers read it back.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Audio39557_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with ACTION_PREFIX, so each broadcast action is
     * ACTION_PREFIX + "broadcast." + a name, while extras use a separate prefix.
     */
    static final String ACTION_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39557.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
    static final String BROADCAST_PREFIX = "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+BROADCAST_PREFIX+"PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+BROADCAST_PREFIX+"PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX+BROADCAST_PREFIX+"ERROR";
    static final String EXTRA_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
    private static final String PREFS_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39557.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it is shared across service instances and with callers of setCurrentPlaylist;
     * expand and save act on whatever it holds when their intent reaches the worker.
     */
    private static Playlist playlist;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * setStatus also persists each value.
     */
    private volatile PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by the cancel action; onHandleIntent checks it after a load and before an
     * expansion.
     */
    private volatile boolean cancelling;
    private LocalBroadcastManager broadcastManager;

    public Audio39557_PlaylistManager() { super("Audio39557_PlaylistManager"); }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio39557_PlaylistManager.playlist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the PlaylistLoader unless the manager is still SAVING
        if ((playlistStatus != PlaylistStatus.SAVING) && (playlistStore != null)
                && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whenever it is pending or running, whatever the current status
        // is.
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is flagged here because onHandleIntent may be busy with an earlier intent,
        // and the cancel intent would otherwise wait behind it; stopSelf then leads to onDestroy,
        // which cancels again.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelling = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent the Intent that started this service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms;
                // createLoadIntent passes 0, which turns the age check off.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, 24 * 60L * 60 * 1000);
                // A null or empty filename fails at once with ERROR_LOADING, and no load is
                // attempted.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                // Cancellation wins over the result: even when loadPlaylist returned a playlist,
                // and may already have called AudioService.onPlaylistLoaded, the outcome is
                // reported as CANCELLED_LOADING.
                if (cancelling || ((playlistStore != null) && playlistStore.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // A null result here carries the status loadPlaylist left behind, such as
                    // NOT_FOUND, STALE or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local once, so a setCurrentPlaylist call during the expansion does
                // not change the playlist being expanded.
                Playlist playlist = Audio39557_PlaylistManager.playlist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id falls back to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag to be true and the filename to be non-empty; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist saveToPlaylist;
                    if (cancelling) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist == null) {
                        saveToPlaylist = null;
                    } else {
                        final Resources res = getResources();
                        if (res == null) {
                            saveToPlaylist = null;
                        } else {
                            // The expander is stored in the field so that cancel and onDestroy can
                            // reach it while expand runs; lines below copy the remaining metadata
                            // so the built playlist keeps it.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            if (playlistExpander == null) {
                                saveToPlaylist = null;
                            } else {
                                // The four arrays are read from the resource ids passed in the
                                // intent and handed together to expand.
                                final String[] assetFiles = res.getStringArray(filesResId);
                                final String[] tracks = res.getStringArray(titlesResId);
                                final String[] albums = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.language = playlist.language;
                                playlistExpander.author = playlist.author;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                saveToPlaylist = playlistExpander.expand(assetFiles, tracks,
                                        albums, trackTypes).build();
                            }
                        }
                    }

                    // Has the expansion been cancelled?
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        // As with loading, a cancelled expander is reported as CANCELLED_EXPANDING
                        // even if expand produced a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (saveToPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told first, before broadcastPlaylistExpanded replaces
                        // the static playlist and notifies receivers.
                        AudioService.onPlaylistExpanded(saveToPlaylist);

                        if (saveToPlaylist != null) {
                            broadcastPlaylistExpanded(saveToPlaylist);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread straight after, so the
                            // status moves on from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(saveToPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static playlist; if it is null or the filename is missing,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is
     * fresh; otherwise it returns null and leaves the reason in the status (a cancelled load keeps
     * LOADING for the caller to replace).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;

        // Load and parse the playlist file
        playlistStore = new Playlist.PlaylistLoader();
        // Kept in a field so that cancel and onDestroy can reach the loader while load blocks.
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // Cancelled or interrupted
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long age = now - playlistStore.timestamp;
                    // For example, with maxAgeMs 86,400,000 and a timestamp two hours old, age is
                    // 7,200,000 and the file is fresh; a timestamp in the future gives a negative
                    // age and counts as stale unless maxAgeMs is 0 or less.
                    final boolean isFresh = (maxAgeMs <= 0) || ((age >= 0) && (age <= maxAgeMs));
                    if (isFresh) {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Only the successful save returns early; every other path, including a null playlist or a
     * null or empty filename, ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field while the status is SAVING, which is the case onDestroy leaves
            // uncancelled.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is set before sending, so receivers that call getCurrentPlaylist
            // see the new playlist.
            Audio39557_PlaylistManager.playlist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell NOT_FOUND from STALE or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, playlistStatus.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Audio39557_PlaylistManager.playlist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is always attached; the filename and playlist id appear only when non-null, so
     * receivers must allow for either extra being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, playlistStatus.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The in-memory field is updated first, then commit writes the preference synchronously,
     * blocking the worker until it has been stored.
     */
    private void setStatus(PlaylistStatus status) {
        playlistStatus = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; setStatus only stores enum names, which
     * valueOf then parses back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the persisted status, so it works from any component with a context, not just the
     * running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39557_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }
}
