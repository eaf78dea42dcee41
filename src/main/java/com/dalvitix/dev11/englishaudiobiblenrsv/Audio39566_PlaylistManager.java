/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with the shared prefix. A
 * loaded or expanded playlist replaces the static current playlist, which a later EXPAND or SAVE
 * then reads, so those actions depend on an earlier load, expansion or setCurrentPlaylist call.
 * The status field changes only through setStatus, which also writes it to private shared
 * preferences, where the static helpers read it from any component. A CANCEL intent is handled on
 * the calling thread in onStartCommand, which sets flags that the worker checks after each long
 * step.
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
* Loads, expands and saves the current {@link Playlist} in the background and
* broadcasts the outcome of each action. The last status is also stored in the
* shared preferences so that other components can query it.
***/
public class Audio39566_PlaylistManager extends IntentService
{
    /**
     * Static so that it outlives each service instance, since an IntentService stops itself once
     * its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the LOAD and EXPAND handlers on the
     * worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save; the main thread marks it cancelled through
     * onDestroy or CANCEL while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, which the service lifecycle runs before any intent is handled; every
     * broadcast path uses it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio39566_PlaylistManager()
    {
        super("Audio39566_PlaylistManager");
    }

    /**
     * Installs the playlist that a later EXPAND or SAVE will use, without loading it from a file.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio39566_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is skipped while status is SAVING because savePlaylist reuses this field for
        // the saver, so a running save is left to finish; the expander is cancelled whatever the
        // status.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
            (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is handled here because onHandleIntent would only see it after the running
        // request finishes; setting the flags now lets the running loader or expander observe
        // cancellation. The intent is still passed to super, so it is also queued and reaches the
        // empty CANCEL branch below.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((Audio39566_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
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
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // LOAD defaults the maximum age to 86400000 ms, which is 24 hours; createLoadIntent
            // passes 0, which turns the staleness check in loadPlaylist off.
            if ((Audio39566_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty file name skips loading and reports ERROR_LOADING; the FILENAME
                // extra is added to the error only when the name is non-null.
                if ((fileName != null) && !"".equals(fileName))
                {
                    final Playlist playlist = loadPlaylist(fileName,
                        maxAgeMillis);
                    // Any cancel signal wins over the result, so a playlist that finished loading
                    // just before the cancel is dropped and the current playlist stays unchanged.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastMessage = new Intent();
                            broadcastMessage.setAction(
                                Audio39566_PlaylistManager.getActionPrefix() +
                                    "broadcast.PLAYLIST_LOADED");
                            broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sendBroadcast, so receivers that call
                            // getCurrentPlaylist already see the new playlist.
                            Audio39566_PlaylistManager.currentPlaylist = playlist;
                            broadcastMessage.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", fileName);
                            broadcastMessage.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastMessage);
                        }
                    }
                    else
                    {
                        // status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastMessage = new Intent();
                        broadcastMessage.setAction(
                            Audio39566_PlaylistManager.getActionPrefix() +
                                "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastMessage.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS", status.name());
                        broadcastMessage.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcastMessage);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ((Audio39566_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action))
            {
                // EXPAND builds a new playlist from four string-array resources whose ids arrive
                // as extras, copying id, title, shuffle mode and repeat mode from the current
                // playlist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final Playlist currentPlaylist = Audio39566_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured now so that every later error broadcast can carry the id.
                final String playlistId = currentPlaylist.id;
                // Callers must supply all four ids: a missing extra stays 0, which is not a valid
                // resource id.
                final int filesResId = intent.getIntExtra(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
                // An empty file name turns saving off. A null name with the flag set still reaches
                // savePlaylist, which rejects it and reports ERROR_SAVING.
                final boolean shouldSave = (("".equals(fileName)) ? false
                    : intent.getBooleanExtra(
                        "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false));
                // Stops a cancel that arrived before expansion started; later cancels are seen
                // through the expander.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null)
                {
                    final Resources r = getResources();
                    if (r != null)
                    {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null)
                        {
                            final String[] files = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(
                                descriptionsResId);
                            final String[] trackTypes = r.getStringArray(trackTypesResId);
                            // Copied so that the expanded playlist keeps the user's playback
                            // modes.
                            expander.shuffleMode = currentPlaylist.shuffleMode;
                            expander.repeatMode = currentPlaylist.repeatMode;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
                // even if build() returned a playlist.
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null)
                {
                    // EXPANDED is set before the broadcast; when a save follows and succeeds,
                    // status then moves on to SAVED.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Called with the expanded playlist, before the static field is replaced
                    // below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null)
                    {
                        Intent broadcastMessage = new Intent();
                        broadcastMessage.setAction(
                            Audio39566_PlaylistManager.getActionPrefix() +
                                "broadcast.PLAYLIST_EXPANDED");
                        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio39566_PlaylistManager.currentPlaylist = playlist;
                        broadcastMessage.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastMessage);
                    }
                    // The save runs on the same worker thread after the broadcast, so a
                    // PLAYLIST_SAVED or ERROR broadcast follows PLAYLIST_EXPANDED.
                    if (shouldSave)
                    {
                        savePlaylist(playlist, fileName);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ((Audio39566_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))
            {
                // Saves whatever the current playlist is when this intent is handled, not when it
                // was queued; a null playlist or name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio39566_PlaylistManager.currentPlaylist;
                final String fileName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            }
            else if ((Audio39566_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when it is fresh; otherwise it returns null and leaves status as
     * NOT_FOUND, ERROR_LOADING or STALE, or still LOADING after a cancel. The loader is stored in
     * the field before loading so that CANCEL and onDestroy can reach it.
     */
    private Playlist loadPlaylist(String fileName, long maxCacheAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load, so the age is measured from the start of the request and the
                // time spent reading the file is not counted.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // A failure sets ERROR_LOADING. A cancel leaves status as LOADING here; the
                    // caller turns it into CANCELLED_LOADING.
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with maxCacheAgeMillis 86400000 and a timestamp 90000000 ms before now,
                // the age exceeds the limit and the result is STALE. A negative age, meaning a
                // timestamp in the future, is also stale, and a limit of 0 or less skips the
                // check.
                final long cacheAgeMillis = (now - loader.timestamp);
                if ((maxCacheAgeMillis > 0) && ((cacheAgeMillis < 0) ||
                    (cacheAgeMillis > maxCacheAgeMillis)))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller replaces currentPlaylist and sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it returns right after the PLAYLIST_SAVED broadcast; a null playlist, a null or
     * empty name, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field is what the SAVING check in onDestroy relies on to leave a
            // running save alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastMessage = new Intent();
                broadcastMessage.setAction(
                    Audio39566_PlaylistManager.getActionPrefix() +
                        "broadcast.PLAYLIST_SAVED");
                broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastMessage.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcastMessage);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field first, so broadcasts read the new value, then stores the enum name;
     * commit() writes synchronously, so getStatus sees the value before the next step runs.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
            "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39566.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Maps the stored name back with valueOf and returns UNKNOWN when setStatus has never run for
     * this preferences file.
     */
    static PlaylistStatus getStatus(ContextWrapper c)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences(
            "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39566.PlaylistManager",
            Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper c)
    {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        final PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        final PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Builds an explicit LOAD intent for this service; a maximum age of 0 makes loadPlaylist
     * accept the cached file however old it is.
     */
    static Intent createLoadIntent(Context c, String fileName)
    {
        final Intent loadIntent = new Intent(Audio39566_PlaylistManager.getActionPrefix() +
            "action.LOAD", null, c, Audio39566_PlaylistManager.class);
        loadIntent.putExtra(
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
            fileName);
        loadIntent.putExtra(
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return loadIntent;
    }

    /**
     * Carries the current status name so receivers can tell which step failed and how; the file
     * name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction(
            Audio39566_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            broadcastMessage.putExtra(
                "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                fileName);
        }
        if (playlistId != null)
        {
            broadcastMessage.putExtra(
                "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);
        }
        broadcastManager.sendBroadcast(broadcastMessage);
    }

    /**
     * Shared by every action and broadcast name, so changing it changes what senders and receivers
     * must match.
     */
    public static String getActionPrefix()
    {
        return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39566.PlaylistManager.";
    }
}
