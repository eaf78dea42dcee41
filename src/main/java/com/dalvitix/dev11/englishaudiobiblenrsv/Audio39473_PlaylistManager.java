/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a static field, and reports each outcome to in-process receivers
 * through local broadcasts. A load reads a saved file and accepts it only if it is recent enough.
 * An expand rebuilds the current playlist from string-array resources and can then save it, so it
 * needs a prior load or a call to setCurrentPlaylist. Every step writes a status both to an
 * instance field and to shared preferences, which lets static helpers in other components ask
 * whether work is in progress. A cancel request is picked up on the main thread in onStartCommand,
 * and the worker checks the resulting flags once its current task returns.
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

/**
 * Loads, expands and saves the playlist on a background thread and reports
 * the results through local broadcasts.
 */
public class Audio39473_PlaylistManager extends IntentService {
    // Action prefix
    private static final String ACTION_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39473.PlaylistManager.";
    /**
     * Extra keys use their own prefix, so receivers and senders must read and write them through
     * these constants rather than rebuilding the strings.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.";

    // Keys to store playlist status
    private static final String STATUS_SHARED_PREFS = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39473.PlaylistManager";
    /**
     * The stored value is a PlaylistStatus constant name, written by setStatus and parsed back
     * with valueOf in readStatus.
     */
    private static final String STATUS_PREF = "STATUS";

    // Actions
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast Actions
    private static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

    // Extra parameters
    private static final String EXTRA_FILENAME                = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS                  = EXTRA_PREFIX + "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy read and cancel them on the
     * main thread while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; onHandleIntent checks it after a load and before an expansion
     * starts.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last status passed to setStatus; its name is what the error and not-loaded
     * broadcasts carry.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    // Contains the current playlist
    private static Playlist currentPlaylist;

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Static, so the playlist outlives a single service instance; it is replaced only after a
     * successful load or expand, or through setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * An expand request rebuilds whatever playlist is stored here, so setting it is an alternative
     * to loading one first.
     */
    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }

    /**
     * Returns true if an expanding task is currently in progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the persisted status, not the running service, so if the service stops
        // without writing a later status, EXPANDING stays stored and this keeps returning true.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if a loading or expanding task is currently in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if a saving or expanding task is currently in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent that starts this service to load the playlist from the
     * given file regardless of the file's age.
     *
     * @param context An Activity or Application context.
     * @param filename The name of the file to load the playlist from
     * @return An Intent object that starts the Playlist Manager
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit intent to this class; a max age of 0 switches off the staleness test in
        // loadPlaylist, whereas a load intent without this extra falls back to one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39473_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio39473_PlaylistManager() {
        // Names the worker thread on which onHandleIntent runs.
        super("Audio39473_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so that every broadcast from the worker goes through a single in-process
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * During SAVING the loader field holds the save task, so it is left alone to avoid
     * interrupting a file write; a running or pending expander is cancelled either way.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to complete.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request; the cancel intent is still queued by super
        // and reaches onHandleIntent, where it does nothing.
        String action;
        if (intent != null) {
            action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf without a start id stops the service even if other requests are queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before validation, so isLoadingOrExpanding is already true while the filename is
            // checked.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing max-age extra defaults to one day; createLoadIntent always passes 0
            // instead.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // preflight checks
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Cancellation is checked only after loadPlaylist returns, so a cancel that arrives
            // mid-load throws away even a playlist that loaded fine, and CANCELLED_LOADING
            // replaces the status the load set.
            Playlist playlist;

            // Load the playlist from the given file.
            playlist = loadPlaylist(filename, maxAgeMillis);

            // check if the playlist was cancelled
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // broadcast results
            if (playlist == null) {
                // A null playlist here means the file was stale, missing or failed to load; the
                // status name in the broadcast tells receivers which.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before the broadcast so receivers that call getCurrentPlaylist see the
                // new playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist already held in memory, not on a file.
            Playlist oldPlaylist = currentPlaylist;

            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String oldPlaylistId = oldPlaylist.id;
            // Each resource id defaults to 0, which getStringArray cannot resolve, so callers must
            // supply all four.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off, but a null filename passes this test and later
            // makes savePlaylist report ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist newPlaylist = null;

            // check if the playlist was cancelled before it started
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else if (oldPlaylist == null)
                newPlaylist = null;
            else {
                // Read track data that will be used to update the old playlist
                Resources res = getResources();
                if (res != null) {
                    // The expander receives the old playlist's id and title, and the old shuffle
                    // and repeat modes are copied onto it before it is built.
                    expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                    if (expander != null) {
                        String[] currentTrackUrls = res.getStringArray(filesResId);
                        String[] currentTrackTitles = res.getStringArray(titlesResId);
                        String[] currentTrackDescriptions = res.getStringArray(descriptionsResId);
                        String[] currentTrackTypes = res.getStringArray(trackTypesResId);

                        // Carry the old playlist's state over and rebuild it from the
                        // track data read from the resources.
                        expander.shuffleMode = oldPlaylist.shuffleMode;
                        expander.repeatMode = oldPlaylist.repeatMode;
                        newPlaylist = expander.expand(currentTrackUrls, currentTrackTitles,
                                                currentTrackDescriptions, currentTrackTypes).build();
                    }
                }
            }

            // check if the playlist was cancelled
            if (expander != null && expander.isCancelled()) {
                // This catches a cancel that arrived while expand was running; the cancelled flag
                // alone was only checked before expanding began.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
                return;
            }

            // broadcast results
            if (newPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
            } else {
                // EXPANDED is written before the audio service is told and before the broadcast,
                // so status queries made in response already see it.
                setStatus(PlaylistStatus.EXPANDED);

                // Notify the audio service
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replacing the shared playlist before broadcasting keeps getCurrentPlaylist
                    // in step with the id the broadcast sends.
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Save the expanded playlist if requested
                if (saveAfterExpanding) {
                    // savePlaylist overwrites the status with SAVING and then SAVED or
                    // ERROR_SAVING, so after an expand-and-save the stored status no longer says
                    // EXPANDED.
                    savePlaylist(newPlaylist, filename);
                }
            }
        } else

        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This saves whatever playlist is current; if none is set, the result is ERROR_SAVING
            // and an error broadcast.
            savePlaylist(currentPlaylist, filename);

        } else

        if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when the file loaded and was fresh enough; otherwise it returns null
     * and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist oldPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // discard the playlist if it was saved longer ago than maxAgeMillis
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Example: with maxAgeMillis of 86,400,000 (one day) and a file saved 25 hours
                    // earlier, age is 90,000,000, which is over the limit, so the file is STALE; a
                    // timestamp in the future gives a negative age and is also STALE.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);

                    // Use the saved playlist
                    else {
                        oldPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Notify the audio service
                        AudioService.onPlaylistLoaded(oldPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled load that did not fail leaves the status at LOADING, and the
                    // caller's cancel check then sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass,
                // which is how a missing file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return oldPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // First verify the parameters are valid
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The save task goes into the shared loader field, so onStartCommand's cancel can
            // reach it, while onDestroy skips it because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                // SAVED is recorded only after save returns without throwing, and only then is the
                // saved broadcast sent with the filename.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the status of the service and stores it in the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // commit writes synchronously on this worker thread, so a readStatus call that follows
        // from another component sees the new value.
        SharedPreferences prefs = getSharedPreferences(STATUS_SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(STATUS_SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            // valueOf throws for any string that is not a PlaylistStatus constant name, so this
            // key must only ever be written by setStatus.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Broadcasts an error message back to clients containing the current status of the service.
     */
    private void broadcastError(String filename, String playlistId) {
        // Every failure and cancellation goes out under this single action; receivers tell them
        // apart by the status name, and the filename and playlist id are added only when they are
        // not null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
