/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports outcomes as local broadcasts. A load reads a file through Playlist.PlaylistLoader and
 * rejects it as STALE when it is older than the allowed age. On success it makes that playlist the
 * process-wide current one. An expand builds a new playlist from four string-array resources plus
 * the current playlist's metadata, swaps it in, and can then save it. Each load, expand and save
 * records a PlaylistStatus both in a field and in SharedPreferences, so other components can query
 * progress through the static helpers and receivers get the status in error broadcasts. Cancel
 * requests are caught in onStartCommand on the main thread, before queueing, and mark the active
 * loader or expander so the worker's later checks report CANCELLED_LOADING or CANCELLED_EXPANDING.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time, so the volatile fields below are written by the
 * worker thread while onStartCommand and onDestroy read them on the main thread.
 */
public class Radio59259_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Radio59259.PlaylistManager.";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    // Intent action for loading a playlist from a file.
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    // Intent action for expanding the current playlist from string-array resources.
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // Intent action for saving the current playlist to a file.
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Intent action for cancelling the running work.
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use a shorter prefix than actions, and receivers must use these same constant strings
     * to read the values.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv." + "PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * These are package-visible so receivers in this package can filter for them; each is sent
     * through LocalBroadcastManager, so only this process receives it.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Holds the last status passed to setStatus. Broadcasts read it to fill EXTRA_STATUS, so it
     * must be set before each broadcast is built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives a single service instance and is shared with other classes
     * through the accessors below. It is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    private volatile boolean cancelled;
    /**
     * Holds whichever loader is active, whether it is loading or saving; the cancel paths reach it
     * through this field.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Assigned when an expand starts so the cancel paths can stop it in the middle of the build.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Radio59259_PlaylistManager() {
        super("Radio59259_PlaylistManager");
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
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader used for the save is left alone, so destroying the
        // service does not mark an ongoing save as cancelled. A pending or running load is marked
        // CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null &&
         (this.playlistFile.isPending() || this.playlistFile.isRunning()))
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, on the main thread, because IntentService queues intents for
        // onHandleIntent one by one. Waiting in the queue would reach the cancel only after the
        // work it is meant to stop has finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null)
                    this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.playlistBuilder != null)
                    this.playlistBuilder.cancel();
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; its onHandleIntent branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String filename;
                Playlist playlist;
                this.setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit when the extra is absent is 3600000 * 24 = 86,400,000 ms,
                // one day. createLoadIntent instead passes 0, which turns the limit off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(3600000 * 24));

                // A null or empty filename fails without touching the file system, and the error
                // broadcast then carries ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist loaded just as a
                    // cancel arrived is discarded and does not become current.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes current before the broadcast, so
                            // receivers calling getCurrentPlaylist see it.
                            setCurrentPlaylist(playlist);
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        } else {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(localIntent);
                            return;
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String filename;
                Playlist newPlaylist = null;
                this.setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read once into a local, so a concurrent setCurrentPlaylist
                // cannot change the source playlist in the middle of the expand.
                Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String existingPlaylistId = existingPlaylist.id;
                    // Each resource ID defaults to 0 when its extra is missing, and all four are
                    // passed to getStringArray, so callers must supply real array IDs.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before the expand started ends here with
                    // CANCELLED_EXPANDING, before any resources are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else {
                        if (existingPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before the slow expand, so onStartCommand
                                // and onDestroy can cancel it.
                                this.playlistBuilder = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
                                if (this.playlistBuilder != null) {
                                    final String[] bundleAudioUrlFormats = res.getStringArray(filesResId);
                                    final String[] bundleAudioTitles = res.getStringArray(titlesResId);
                                    final String[] bundleAudioDescriptions = res.getStringArray(descriptionsResId);
                                    final String[] bundleTrackTypes = res.getStringArray(trackTypesResId);
                                    final Playlist.PlaylistExpander builder = this.playlistBuilder;
                                    // The new playlist takes the existing one's id, title,
                                    // language, author, shuffle mode and repeat mode; the track
                                    // data is passed in from the four arrays.
                                    builder.language = existingPlaylist.language;
                                    builder.author = existingPlaylist.author;
                                    builder.shuffleMode = existingPlaylist.shuffleMode;
                                    builder.repeatMode = existingPlaylist.repeatMode;
                                    newPlaylist = builder
                                            .expand(bundleAudioUrlFormats,
                                                    bundleAudioTitles,
                                                    bundleAudioDescriptions,
                                                    bundleTrackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // Cancellation takes precedence over a null result, so a cancelled build
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    } else if (newPlaylist == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    } else {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // Called with the new playlist before currentPlaylist is switched to it.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast, so receivers reading
                            // getCurrentPlaylist get the expanded playlist.
                            setCurrentPlaylist(newPlaylist);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }

        // save build to file
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. If there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Returns the loaded playlist only when it was read without failure or cancellation and is
     * fresh enough, otherwise null with the reason left in status. The exception is a cancel,
     * which leaves status at LOADING for the caller to overwrite.
     */
    private Playlist loadPlaylist(final String filename,
                                        final long maxAgeMillisecs)
    {
        Playlist returnedPlaylist = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // The clock is read before load, so the time spent reading the file does not count
                // toward its age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (!this.playlistFile.isCancelled()) {
                    if (!this.playlistFile.hasFailed()) {
                        final long fileAge = currentTimeMillis - this.playlistFile.timestamp;
                        // A maxAgeMillisecs of 0 or less accepts any age. Otherwise, with the
                        // one-day default of 86,400,000 ms, a file timestamped 90,000,000 ms ago
                        // gives a fileAge of 90,000,000, which exceeds the limit and is STALE. A
                        // timestamp in the future gives a negative age, which is also STALE.
                        if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                            returnedPlaylist = this.playlistFile.toPlaylist(this);
                            this.setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the playlist before the caller makes it
                            // current.
                            AudioService.onPlaylistLoaded(returnedPlaylist);
                        }
                        else {
                            this.setStatus(PlaylistStatus.STALE);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (final FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return returnedPlaylist;
    }

    /**
     * Writes the playlist through a fresh PlaylistLoader and broadcasts PLAYLIST_SAVED. It
     * broadcasts an error with ERROR_SAVING on a null playlist, a null or empty filename, or an
     * IOException.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces any loader already in the field; with status at SAVING, onDestroy leaves
            // this one running.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {

                this.playlistFile.save(this, filename);

                this.setStatus(PlaylistStatus.SAVED);

                final Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(localIntent);

            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Uses commit, which writes the value to disk before returning, so getStatus in another
     * component reads the new status right after this call.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.Radio59259.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than the field, so any component with a context can ask
     * without a service instance. With no stored value it returns UNKNOWN, and a stored name that
     * PlaylistStatus lacks makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Radio59259.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String status_s = prefs.getString(
                        "STATUS",
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(status_s);
            }
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        boolean result;
        final PlaylistStatus status = getStatus(ctx);
        result = status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        boolean result;
        final PlaylistStatus status = getStatus(ctx);
        result = status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
        return result;
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 means the file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename)
    {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Radio59259_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    // Broadcasts an error carrying the current status and, when known,
    // the filename and playlist id.
    private void broadcastError(final String filename,
                                final String playlistId)
    {
        final Intent localIntent =
                new Intent();

        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is read at send time, so each caller sets the failing status first, as every call
        // site here does.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Exposes the action prefix so code outside this class can build or match action strings with
     * the same prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
