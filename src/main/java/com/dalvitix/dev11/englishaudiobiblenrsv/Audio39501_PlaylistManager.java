/*
 * Runs playlist work on a background worker: LOAD reads a saved playlist file and rejects it when
 * it is too old, EXPAND builds a new playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so other components can poll it
 * through the static getStatus helpers. Results go out as local broadcasts whose actions begin
 * with getActionPrefix(). The static currentPlaylist passes a playlist from load to expand to
 * save. A CANCEL intent is caught in onStartCommand on the main thread, so it can flag the running
 * loader or expander before it reaches the worker queue.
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

public class Audio39501_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read from main-thread callbacks such as onDestroy, hence
     * volatile; it mirrors the value setStatus commits to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader from the latest load or save, since savePlaylist replaces it, so a cancel
     * may reach either kind.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set from the main thread by CANCEL and checked by the worker before and after each load or
     * expand.
     */
    private volatile boolean cancelled;
    /**
     * Shared across instances and threads: set by a successful load or expand, read by EXPAND as
     * its source and by SAVE as what to write.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    public Audio39501_PlaylistManager() {
        super("Audio39501_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Get the local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading/expanding if service is being destroyed
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService handles queued intents one at a time, so a CANCEL handled in
            // onHandleIntent would wait behind the very work it should stop; flagging here on the
            // main thread reaches that work at once.
            if (ACTION_CANCEL.equals(action)) {    
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the intent, and it reaches onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {    
                setStatus(PlaylistStatus.LOADING);
                final String filepath = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved playlist may be at most 86400000 ms (24 hours) old;
                // createLoadIntent passes 0 instead, which accepts any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                Playlist playlist = null;
                Intent broadcastIntent = null;
                // A null or empty path ends with ERROR_LOADING; an empty string is still sent as
                // the filename extra, a null one is left out.
                if (filepath != null && !"".equals(filepath)) {
                     playlist = loadPlaylist(filepath, maxAgeMillis);       
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filepath, null);
                    return;
                }
                // Cancellation can come from the CANCEL flag or from a marked loader or expander,
                // so all three are checked even when a playlist came back.
                if (!this.cancelled && 
                        ((loader == null || !loader.isCancelled()) &&
                         (builder == null || !builder.isCancelled()))) {
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filepath);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    }
                    else {
                        broadcastIntent = new Intent(); 
                        broadcastIntent.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filepath);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filepath, null);
                    return;
                }
                if (broadcastIntent != null) {
                    broadcastManager.sendBroadcast(broadcastIntent);   
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Intent broadcastIntent = null;
                // Read once into a local, so the expansion and its error broadcasts use one
                // playlist even if setCurrentPlaylist is called meanwhile.
                Playlist origPlaylist = currentPlaylist;
                if (origPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String origPlaylistId = origPlaylist.id;
                Playlist playlist = null;
                // Each id defaults to 0 when its extra is missing; all four must name string-array
                // resources for the getStringArray calls below to succeed.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filepath = intent.getStringExtra(EXTRA_FILENAME);
                // A null path makes !"".equals true, so doSave then follows the flag alone, and
                // savePlaylist later rejects the null path with ERROR_SAVING.
                final boolean doSave = (!"".equals(filepath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));                  
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                }
                else if (origPlaylist != null) {
                    Resources rsrc = getResources();
                    if (rsrc != null) {
                        builder = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                        if (builder != null) {
                            String[] fileRes = rsrc.getStringArray(filesResId);
                            String[] titleRes = rsrc.getStringArray(titlesResId);
                            String[] descNoShortcastRes = rsrc.getStringArray(descriptionsResId);
                            String[] trackTypeRes = rsrc.getStringArray(trackTypesResId);
                            // The shuffle and repeat modes carry over so the expanded playlist
                            // plays the way the original did.
                            builder.shuffleMode = origPlaylist.shuffleMode;
                            builder.repeatMode = origPlaylist.repeatMode;
                            playlist = builder.expand(fileRes, titleRes, 
                                                 descNoShortcastRes, trackTypeRes)
                                              .build();
                        }
                    }
                }
                // Checked after expanding because CANCEL can mark the builder while expand runs; a
                // cancelled run is reported even if it returned a playlist.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistId);
                    return;
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast and before any save, so with
                    // doSave the status goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (doSave) savePlaylist(playlist, filepath);
                }
                else {                                 
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, and reports a null current playlist or a null or
                // empty path as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filepath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filepath);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns null on cancel, loader failure, stale data, a missing file or an I/O error. The
     * status gives the reason, except on cancel, where it stays LOADING.
     */
    private Playlist loadPlaylist(String filepath, long maxAgeMillis) {                        
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        
        if (loader == null) {
            return playlist;
        }
        try {
            // Taken before the load, so the time spent reading the file doesn't count toward the
            // playlist's age.
            long startTimeMillis = System.currentTimeMillis();
            loader.load(this, filepath);
            if (loader.isCancelled()) {
                return playlist;
            }
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // A non-positive max age accepts a saved playlist of any age
            long timeDiff = startTimeMillis - loader.timestamp;
            // Example: a max age of 86400000 and a file saved 25 hours before the start give
            // timeDiff 90000000, over the limit, so STALE and null; a timestamp later than the
            // start gives a negative diff and is also stale.
            if (maxAgeMillis > 0 && (timeDiff < 0 || timeDiff > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            }
            else {              
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent checks for
                // cancellation, so it is notified even when the load is then reported as
                // cancelled.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filepath) {
        if (playlist != null && filepath != null && !"".equals(filepath)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved; onDestroy reads it as a save in
            // progress while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filepath);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filepath);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning skips the ERROR_SAVING report below; a rejected argument or an
                // IOException falls through to it.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filepath, null);
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a getStatus call made after setStatus returns reads the
        // new value.
        android.content.SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status has been stored; stored values come only from setStatus
     * through name(), so valueOf maps them back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            rc = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return rc;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);  
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || 
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a saved
     * file of any age.
     */
    static Intent createLoadIntent(Context context, String filepath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39501_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filepath);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    private void broadcastError(String filepath, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers which failure happened, for example ERROR_LOADING or
        // CANCELLED_LOADING; the path and playlist id are added only when they are known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filepath != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filepath); 
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);  
    }
    
    private static final String ACTION_LOAD = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.action.CANCEL";
    private static final String STATUS_KEY = "STATUS";
    private static final String PREFS_FILENAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager";
    /**
     * Both the action and the broadcast strings start with this prefix, which getActionPrefix
     * returns; the extra keys use a different prefix.
     */
    private static final String PKG_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.";
    private static final String EXTRA_FILENAME = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";
    
    public static String getActionPrefix() { return PKG_PREFIX; }
}
