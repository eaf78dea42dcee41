/*
 * Runs playlist loading, expanding and saving as queued jobs on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a cached playlist through
 * Playlist.PlaylistLoader and rejects it if it is older than a maximum age; on success it becomes
 * the static currentPlaylist and AudioService is told. An expand builds a full track list from
 * four string-array resources with Playlist.PlaylistExpander, replaces currentPlaylist and can
 * then save it, so it depends on an earlier load or setCurrentPlaylist. Each step records a
 * PlaylistStatus in a field and in SharedPreferences, which readStatus and its helpers poll from
 * other components. A cancel intent is handled in onStartCommand, ahead of the queue, by flagging
 * the running loader or expander.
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

public class Audio39556_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and caller through the static accessors. A successful load or
     * expand sets it; expand and save read it.
     */
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    private static final String NAME_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39556.PlaylistManager.";

    private static final String ACTION_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39556.PlaylistManager.action.";
    private static final String ACTION_LOAD =   ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE =   ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String BROADCAST_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39556.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =   BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =    BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.";
    private static final String EXTRA_MAX_AGE_MILLISECS =  EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME =           EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID =       EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =      EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =        EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread to cancel. The loader field holds the loader of the
     * latest load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set on the main thread by a cancel intent and checked by the worker between steps of a load
     * or expand.
     */
    private volatile boolean cancelled;
    /**
     * Holds the latest value passed to setStatus. broadcastError sends status.name(), so the
     * status must be set before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private static final String STATUS_PREFS_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39556.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    public Audio39556_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super(Audio39556_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is running the loader holds the playlist being written, so it is not marked
        // cancelled then.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        int result;

        if (intent != null) {
            final String action = intent.getAction();

            // Handled here, not in onHandleIntent, because queued intents run one at a time and a
            // cancel placed in the queue would only run after the job it should stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // Stops the service, which in turn runs onDestroy's cancellation checks.
                stopSelf();

                result = super.onStartCommand(intent, flags, startId);
            } else
                result = super.onStartCommand(intent, flags, startId);
        } else
            result = super.onStartCommand(intent, flags, startId);

        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            final String filename;
            final Playlist newPlaylist;
            // Used only when the intent carries no max-age extra. For example 24 * 60 * 60 * 1000
            // gives 86,400,000 ms.
            long maxAgeMillis = 24 * 60 * 60 * 1000; // 1 day

            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

            // An absent or empty filename ends the load with ERROR_LOADING and no filename extra
            // in the error broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

                return;
            }

            newPlaylist = loadPlaylist(filename, maxAgeMillis);

            // Any cancellation flag wins over a loaded result, so a playlist loaded just before a
            // cancel is dropped and never becomes currentPlaylist.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (newPlaylist != null) {
                if (newPlaylist != null) {
                    Intent locationIntent = new Intent();
                    locationIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    locationIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist is replaced before the broadcast is sent, so receivers that
                    // read getCurrentPlaylist see the new playlist.
                    currentPlaylist = newPlaylist;

                    locationIntent.putExtra(EXTRA_FILENAME, filename);
                    locationIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                    broadcastManager.sendBroadcast(locationIntent);
                }
            } else {
                // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            final String playlistId;
            final Playlist pl;
            Playlist expandedPlaylist = null;

            setStatus(PlaylistStatus.EXPANDING);

            // Expanding works on whatever playlist an earlier load or setCurrentPlaylist left, and
            // fails with ERROR_EXPANDING when there is none.
            pl = currentPlaylist;

            if (pl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

                return;
            }

            playlistId = pl.id;

            // A missing extra gives 0, which is not a valid resource id, so getStringArray below
            // throws Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename forces save off. A null filename still reads the extra, and
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean save = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl.id);
                return;

            } else if (pl != null) {
                final Resources res;

                if ((res = getResources()) != null) {
                    // Assigned to the field before expanding so that a cancel on the main thread
                    // can reach it.
                    expander = new Playlist.PlaylistExpander(pl.id, pl.title);

                    if (expander != null) {
                        final String[] files;
                        final String[] titles;
                        final String[] descriptions;
                        final String[] trackTypes;

                        files =        res.getStringArray(filesResId);
                        titles =       res.getStringArray(titlesResId);
                        descriptions = res.getStringArray(descriptionsResId);
                        trackTypes =   res.getStringArray(trackTypesResId);


                        // The expanded playlist keeps the shuffle and repeat modes of the playlist
                        // it came from.
                        expander.shuffleMode = pl.shuffleMode;
                        expander.repeatMode = pl.repeatMode;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // When getResources returns null, expander stays as before and expandedPlaylist stays
            // null, which leads to ERROR_EXPANDING.
            if (expander == null || !expander.isCancelled()) {
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist, before currentPlaylist is replaced
                    // by it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist  = expandedPlaylist;

                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }

                    // The save runs only after the expanded playlist is broadcast and set as
                    // current, and it reports through its own saved or error broadcast.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and turns a null currentPlaylist or filename into
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns the playlist only when it loaded without failure or cancellation and is fresh
     * enough; otherwise it returns null and leaves the reason in status. A cancelled loader that
     * has not failed leaves status at LOADING, and the caller's cancel check maps that to
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist pl = null;

        if ((loader = new Playlist.PlaylistLoader()) != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the cache age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Make sure the cached playlist is fresh enough
                    long cacheAgeMillisecs = now - loader.timestamp;

                    // A max age of 0 or less turns the check off. With one day (86,400,000 ms) and
                    // a timestamp two days old, the age is 172,800,000 ms, which is greater, so
                    // the result is STALE and null. A timestamp in the future gives a negative age
                    // and is also stale.
                    if (maxAgeMillisecs > 0 && (cacheAgeMillisecs < 0 || cacheAgeMillisecs > maxAgeMillisecs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        pl = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(pl);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Writes the playlist through a loader built from it and broadcasts PLAYLIST_SAVED, or sets
     * ERROR_SAVING and broadcasts an error when the arguments are missing or the write throws.
     */
    private void savePlaylist(Playlist pl, String filename)
    {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The save loader is kept in the shared field, which onDestroy inspects together with
            // the SAVING status.
            if ((loader = new Playlist.PlaylistLoader(pl)) != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistSavedIntent);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus in any component sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus s)
    {
        status = s;

        SharedPreferences preferences = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(STATUS_KEY, s.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);

        if (preferences != null && preferences.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * These helpers read the persisted status, so they work without a reference to the running
     * service.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        final PlaylistStatus status = readStatus(ctx);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        final PlaylistStatus status = readStatus(ctx);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age is set to 0, which turns off the staleness check, so a cached playlist of any
     * age loads.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio39556_PlaylistManager.class);
        loadIntent.putExtra(Audio39556_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audio39556_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);

        return loadIntent;
    }

    /**
     * Every error broadcast carries the current status, plus the filename and playlist id only
     * when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent toastIntent = new Intent();

        toastIntent.setAction(BROADCAST_ERROR);
        toastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        toastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            toastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            toastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(toastIntent);
    }

    /**
     * Returns the name prefix that both the action and broadcast prefixes start with.
     */
    public static String getActionPrefix() { return NAME_PREFIX; }
}
