/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * stored playlist with an optional age check, expanding the current playlist from string-array
 * resources, and saving a playlist to a file. Results go out as local broadcasts. The static
 * currentPlaylist is replaced only after a successful load or expansion. Every status change is
 * written to private shared preferences, so the static status helpers can report progress from any
 * context. A cancel intent is caught in onStartCommand, ahead of the queue, and flags the running
 * loader or expander so onHandleIntent reports cancellation instead of success.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio39559_PlaylistManager extends IntentService {
    /**
     * Process-wide playlist shared through the static accessors; successful load and expand write
     * it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * creates and uses these on the worker thread; savePlaylist also replaces loader with a
     * writing loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent and never reset in this class, so once set, every later load or
     * expand in this service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus; error and not-loaded broadcasts copy its name into the
     * status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio39559_PlaylistManager() {
        super("Audio39559_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy saving is left alone, so a save in progress is not marked cancelled at
        // teardown; a pending or running load or expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which cancels any loader or expander still pending
                // or running.
                stopSelf();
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

                final String fileName = intent.getStringExtra(PMEXTRA_FILENAME);
                // A missing age extra defaults to one day; createLoadIntent passes 0, which
                // loadPlaylist treats as no age limit.
                final long maxAgeMillis = intent.getLongExtra(PMEXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                // A null or empty file name skips loading and reports ERROR_LOADING; for null, the
                // file name extra is left off the error broadcast.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Cancellation is checked after the load returns: the service flag or a
                    // cancelled loader or expander turns even a successful load into
                    // CANCELLED_LOADING, and currentPlaylist stays unchanged.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast that the playlist was loaded
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Store extras and result data
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(PMEXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(PMEXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // A null playlist here carries the status loadPlaylist left, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                            // was loaded.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra(PMEXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(PMEXTRA_FILENAME, fileName);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    // Error broadcasts below report the id of the playlist being expanded.
                    final String originalPlaylistId = playlist.id;
                    final boolean save;
                    Playlist expandedPlaylist = null;

                    // Array resource IDs for track files, titles,
                    // descriptions, and types.
                    final int FilesResourceId = intent.getIntExtra(PMEXTRA_FILES_RES_ID, 0);
                    // Like the files ID above, a missing extra yields 0, and
                    // Resources.getStringArray throws Resources.NotFoundException for an ID it
                    // cannot resolve; nothing in this method catches it.
                    final int TitlesResourceId = intent.getIntExtra(PMEXTRA_TITLES_RES_ID, 0);
                    final int DescriptionsResourceId = intent.getIntExtra(PMEXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int TrackTypesResourceId = intent.getIntExtra(PMEXTRA_TRACK_TYPES_RES_ID, 0);

                    final String saveFileName = intent.getStringExtra(PMEXTRA_FILENAME);
                    // Saving needs a non-empty file name and the save flag; a null file name
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    save = !"".equals(saveFileName) && intent.getBooleanExtra(PMEXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this intent was dequeued stops expansion before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources appResources = getResources();

                        if (appResources != null) {
                            // The new expander is stored in the field at once, so onStartCommand
                            // and onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                // Track files
                                String[] files = appResources.getStringArray(FilesResourceId);

                                // Track titles
                                String[] titles = appResources.getStringArray(TitlesResourceId);

                                // Track descriptions
                                String[] descriptions = appResources.getStringArray(DescriptionsResourceId);

                                // Track types
                                String[] trackTypes = appResources.getStringArray(TrackTypesResourceId);

                                // The expander takes the source playlist's shuffle and repeat
                                // modes before it builds the tracks.
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;

                                // expand is chained to build, so the expanded playlist exists only
                                // once both finish; a cancel is checked afterwards through
                                // expander.isCancelled, ahead of the null check on the result.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over a result: a playlist built before the cancel was seen
                    // is dropped, and it is neither published nor saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService gets the expanded playlist, which currentPlaylist also
                            // becomes below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // Broadcast that the playlist was expanded
                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Store extras and result data
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(PMEXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs after the expanded broadcast on this same worker
                            // thread, so its result arrives as a separate, later broadcast.
                            if (save) {
                                savePlaylist(expandedPlaylist, saveFileName);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                }
                else {
                    // Reached when no playlist was loaded or set before the expand intent; the
                    // error carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds at this point; savePlaylist reports
                // ERROR_SAVING if it is null or the file name is missing.
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(PMEXTRA_FILENAME);

                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the stored playlist only when it loads without failure or cancel and passes the age
     * check; otherwise it returns null and leaves the reason in status. A fresh playlist is handed
     * to AudioService before returning.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from when the request
                // started, not from after the read.
                long currentTimeMillis = System.currentTimeMillis();

                // Read the stored playlist's modification time
                loader.load(this, fileName);

                // Only load the playlist if the loader was neither cancelled nor failed
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAgeMillis = currentTimeMillis - loader.timestamp;

                    // With the default limit of one day (86,400,000 ms), a file stamped 90,000,000
                    // ms ago is STALE; a timestamp in the future gives a negative age and is also
                    // STALE. A maxAgeMillis of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        // Load the stored playlist
                        playlist = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled loader sets no status here, so LOADING stays until
                    // onHandleIntent sees the cancel and sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as an error; this catch must
                // come before IOException, its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a new loader for writing and replaces the loader field, which a cancel
     * intent also marks. On success it broadcasts BROADCAST_PLAYLIST_SAVED and returns early; a
     * null playlist, a null or empty name, or an IOException falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the playlist was saved
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(PMEXTRA_FILENAME, fileName);

                broadcastManager.sendBroadcast(broadcastIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves this instance's broadcasts; the preference copy lets the static
        // getStatus read it from other components, and commit writes it before returning.
        this.status = status;

        final SharedPreferences sharedPreferences = getSharedPreferences(PREF_GROUP, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(PREF_STATUS, status.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Reads the last status stored by any instance and falls back to UNKNOWN when none was
     * written; a stored name must match a PlaylistStatus constant, or valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_GROUP, Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers report the last status written, which stays in preferences after the service
     * stops.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for this service; a max age of 0 disables the staleness check, so
     * any stored playlist that reads without error is loaded.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio39559_PlaylistManager.class);

        intent.putExtra(PMEXTRA_FILENAME, filename);
        intent.putExtra(PMEXTRA_MAX_AGE_MILLISECS, 0L); // Load without age checking

        return intent;
    }

    /**
     * Sends BROADCAST_ERROR with the current status name; the file name and id extras are added
     * only when non-null, so receivers must allow for either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(PMEXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(PMEXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(PMEXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Action and broadcast names share this prefix; extra keys use the separate prefix below.
     */
    public static final String ACTION_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39559.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String PM_EXTRA_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.";

    public static final String PMEXTRA_FILENAME = PM_EXTRA_PREFIX + "FILENAME";
    public static final String PMEXTRA_PLAYLIST_ID = PM_EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String PMEXTRA_FILES_RES_ID = PM_EXTRA_PREFIX + "FILES_RES_ID";
    public static final String PMEXTRA_TITLES_RES_ID = PM_EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String PMEXTRA_DESCRIPTIONS_RES_ID = PM_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String PMEXTRA_TRACK_TYPES_RES_ID = PM_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String PMEXTRA_STATUS = PM_EXTRA_PREFIX + "STATUS";
    public static final String PMEXTRA_MAX_AGE_MILLISECS = PM_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String PMEXTRA_SAVE_AFTER_EXPANDING = PM_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Preference file name shared by setStatus and getStatus; PREF_STATUS is the key within it.
     */
    public static final String PREF_GROUP = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39559.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
}
