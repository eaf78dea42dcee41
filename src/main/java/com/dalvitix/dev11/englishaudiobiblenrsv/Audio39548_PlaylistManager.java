/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onStartCommand sees every start
 * on the main thread, so a CANCEL request can mark the running loader or expander cancelled before
 * the worker reaches it in the queue. onHandleIntent dispatches LOAD, EXPAND and SAVE to
 * loadPlaylist and savePlaylist. The most recent loaded or expanded playlist lives in a static
 * field that outlives the service instance. EXPAND and SAVE read that field, so they need a prior
 * successful LOAD or setCurrentPlaylist. Every status change is also committed to private
 * SharedPreferences, so other components can query progress through the static helpers.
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

public class Audio39548_PlaylistManager extends IntentService
{
    /**
     * Action names are matched with equals in onStartCommand and onHandleIntent, and all start
     * with the string returned by getActionPrefix.
     */
    static final String ACTION_LOAD = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.action.CANCEL";
    /**
     * Extra keys omit the Audio39548 segment, so unlike the actions and broadcasts they do not
     * start with getActionPrefix().
     */
    static final String EXTRA_FILENAME = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";
    /**
     * Preferences file and key that setStatus writes and getStatus reads.
     */
    static final String SHARED_PREFERENCES_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager";
    static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.broadcast.ERROR";
    /**
     * Static so the playlist survives the service stopping between batches of intents. It is
     * replaced only after a load or expansion that was not cancelled.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses this on the worker thread. savePlaylist also reuses this field for writing.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Set only by a CANCEL intent and never cleared, so any LOAD or EXPAND this instance handles
     * afterwards reports a cancelled result.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the persisted status; broadcastError reads it, so callers set the status
     * before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio39548_PlaylistManager()
    {
        super("Audio39548_PlaylistManager");
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio39548_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return Audio39548_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While status is SAVING the loader field holds the writer from savePlaylist, so it is not
     * marked cancelled. A pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread for each start before the intent is queued, so a cancel reaches the
     * task the worker is running instead of waiting behind it. The CANCEL intent is still passed
     * to super and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // Stops without a start id, so the service ends even if other intents are still
            // queued; onDestroy then cancels what remains pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on the worker thread; the result of each branch is reported only by broadcast and
     * persisted status.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist = null;

        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra a saved playlist is accepted for 86400000 ms, that is 24 × 60
                // × 60 × 1000, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);

                    // Checked after loading, so a cancel that arrives mid-load wins even if a
                    // playlist came back. An expander cancelled earlier in this instance also
                    // makes this load count as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent i = null;

                            if (playlist != null)
                            {
                                i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only here, after a successful
                                // load that was not cancelled.
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        }
                        else
                        {
                            // EXTRA_STATUS carries the status that loadPlaylist set, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                            // was loaded.
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
                else
                {
                    // Reached for a null or empty filename; the error broadcast then has no
                    // filename extra when it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied into a local once, so a setCurrentPlaylist call during expansion does not
                // change the playlist being expanded.
                Playlist naturalPlaylist = currentPlaylist;

                if (naturalPlaylist != null)
                {
                    String playlistId = naturalPlaylist.id;

                    // All four array resource ids are needed; the default 0 is not a valid
                    // resource id for getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false.
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING after the EXPANDED
                    // broadcast.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, naturalPlaylist.id);
                        return;
                    }
                    else if (naturalPlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // Stored in the field so a CANCEL or onDestroy can stop it while
                            // expand runs. It keeps the natural playlist's id, so receivers see
                            // the same id before and after.
                            expander = new Playlist.PlaylistExpander(naturalPlaylist.id, naturalPlaylist.title);

                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = naturalPlaylist.description;
                                expander.shuffleMode = naturalPlaylist.shuffleMode;
                                expander.repeatMode = naturalPlaylist.repeatMode;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel that lands during expansion is
                    // reported as CANCELLED_EXPANDING rather than as a result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // Status moves off EXPANDING before AudioService is told and before
                            // the broadcast, so isExpanding returns false during both.
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist; currentPlaylist is
                            // not replaced until below.
                            AudioService.onPlaylistExpanded(playlist);

                            Intent i = null;

                            if (playlist != null)
                            {
                                i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }

                            // Saving happens after the EXPANDED broadcast, so the status then
                            // moves from EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
                            if (save)
                            {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // No current playlist to expand, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves the static playlist; a null playlist or a missing filename ends as
                // ERROR_SAVING in savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the saved copy is fresh; otherwise it returns null and the
     * status records the reason. The loader goes into the field first so a cancel can reach it
     * during load.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Taken before reading, so time spent loading does not count toward the age.
                // Example: maxAge 86400000 and a file saved 25 hours earlier gives age 90000000,
                // which exceeds maxAge, so the status becomes STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;

                    // A max age of zero or less accepts a saved playlist of any age.
                    if (maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // AudioService hears of the load here on the worker thread, before
                        // onHandleIntent replaces the static playlist and sends the LOADED
                        // broadcast.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Only a successful write returns early. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which is why onDestroy leaves the loader alone while status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit, which writes synchronously, so once this returns getStatus in any component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sp != null)
        {
            SharedPreferences.Editor e = sp.edit();

            if (e != null)
            {
                e.putString(SHARED_PREFERENCES_KEY_STATUS, status.name());
                e.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is turned
     * back into a constant with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sp != null && sp.contains(SHARED_PREFERENCES_KEY_STATUS))
        {
            status = PlaylistStatus.valueOf(sp.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the persisted status, so any component with a ContextWrapper can check
     * progress without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39548_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every action and broadcast name starts with this prefix, so receivers can match them by
     * prefix.
     */
    public static String getActionPrefix()
    {
        return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.";
    }

    /**
     * EXTRA_STATUS comes from the status field. The filename and playlist id extras are added only
     * when non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }
}
