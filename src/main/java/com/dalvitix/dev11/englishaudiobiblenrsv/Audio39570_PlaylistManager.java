/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches by action: a load
 * reads a file through a PlaylistLoader and checks its age, an expand builds a fuller playlist
 * from string-array resources through a PlaylistExpander, and a save writes a playlist back
 * through a loader. The resulting playlist lives in a static field shared with other classes. Each
 * step records a PlaylistStatus in a volatile field and in private shared preferences, so the
 * static helpers can query progress from any context. A cancel action is handled on the main
 * thread in onStartCommand, which flags the loader or expander and stops the service.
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

public class Audio39570_PlaylistManager extends IntentService {        
    /**
     * Preferences file that holds the last status written by setStatus and read back by getStatus.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39570.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    
    private static final String ACTION_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39570.PlaylistManager.";
    
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";    
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    public static final String EXTRA_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.";
    
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";    
    /**
     * When this extra is absent a load uses one day; a value of 0 or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";   
    /**
     * Honoured only when the expand intent's filename is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Static, so the playlist outlives the service instance between requests; loads and expansions
     * replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Per-instance copy of the status, used by onDestroy and copied into broadcasts as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only by the cancel action; the load branch checks it after loading and the expand branch
     * checks it before building.
     */
    private volatile boolean cancelled; // initializes as false

    public Audio39570_PlaylistManager() {
        super("Audio39570_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
        
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so broadcastManager is set before any
        // broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Unless we're currently saving, cancel the loader if it is in progress;
        // an expansion in progress is always cancelled.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null) 
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) 
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // Once the loader or expander is flagged, the job still running on the worker thread sees
        // isCancelled and reports CANCELLED_LOADING or CANCELLED_EXPANDING.
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here, before queueing, so it takes effect at once rather than
        // waiting behind the job already running. The intent still goes to super and is queued,
        // but no branch of onHandleIntent matches it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING,
                    // and returns a playlist only in the FRESH case.
                    Playlist results = loadPlaylist(filename, maxAgeMillis);
                    // if loading was cancelled
                    if ((cancelled)
                            || ((loader != null) && (loader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        // Cancellation is tested before the result, so a playlist built just
                        // before a cancel is dropped. An expander left cancelled by an earlier
                        // expand on this same instance also counts.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // if the playlist was not cancelled
                    else if (results != null) {
                        if (results != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so a receiver
                            // that calls getCurrentPlaylist sees the new one.
                            currentPlaylist = results;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, results.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }                        
                    }
                    else {
                        // A null result without a cancel leaves the status at STALE, NOT_FOUND or
                        // ERROR_LOADING. Receivers tell these cases apart by EXTRA_STATUS.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    // A missing or empty filename ends here; when the filename is null,
                    // broadcastError omits EXTRA_FILENAME.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared playlist, so a load or setCurrentPlaylist must
                // come first, or the request ends in ERROR_EXPANDING.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve, and each extra
                    // falls back to 0 when absent.
                    final int audioItemFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int audioItemTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int audioItemDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int audioItemTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this empty-string test; savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) 
                            && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    Playlist results = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    else if (unexpandedPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The new expander is stored in the field, so onStartCommand or
                            // onDestroy can cancel it during expand. The description, category,
                            // shuffle and repeat modes are copied over from the unexpanded
                            // playlist.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(audioItemFilesResId);
                                String[] titles = r.getStringArray(audioItemTitlesResId);
                                String[] descriptions = r.getStringArray(audioItemDescriptionsResId);
                                String[] types = r.getStringArray(audioItemTrackTypesResId);
                                
                                expander.description = unexpandedPlaylist.description;
                                expander.category = unexpandedPlaylist.category;
                                expander.shuffleMode = unexpandedPlaylist.shuffleMode;
                                expander.repeatMode = unexpandedPlaylist.repeatMode;
                                
                                results = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    
                    // A cancel during expand wins over any playlist that was built.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }                
                    else if (results != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the broadcast
                        // goes out.
                        AudioService.onPlaylistExpanded(results);
                        
                        if (results != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = results;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, results.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        
                        if (saveAfterExpanding) {                        
                            // savePlaylist moves the status through SAVING to SAVED or
                            // ERROR_SAVING, so after an expand-and-save the status shows the save
                            // outcome, not EXPANDED.
                            savePlaylist(results, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries only EXTRA_STATUS.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or an empty or missing filename makes savePlaylist
                // report ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);                
            }
        }
    }
    
    /**
     * Reads the file into a fresh loader and returns a playlist only when the load was not
     * cancelled, did not fail, and is new enough. If the load was cancelled without failing, the
     * status stays LOADING and null is returned; the caller then sees the cancel through
     * isCancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist results = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading. For example, a timestamp 30 minutes old gives
                // a diff of 1,800,000 ms, within the one-day default of 86,400,000, so the
                // playlist is FRESH. A timestamp later than now gives a negative diff and is
                // STALE, unless maxAgeMillis is 0 or less.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long diff = now - loader.timestamp;
                    if ((maxAgeMillis <= 0L) || ((diff >= 0L) && (diff <= maxAgeMillis))) {
                        results = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        AudioService.onPlaylistLoaded(results);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }            
            catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return results;
    }
    
    /**
     * Writes a playlist to the file and broadcasts PLAYLIST_SAVED on success. A null playlist, a
     * null or empty filename, or an IOException all fall through to the ERROR_SAVING path at the
     * end.
     */
    private void savePlaylist(Playlist playlist, String filename) {            
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onDestroy see it, but onDestroy skips cancelling it
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);        
    }

    /**
     * commit writes synchronously, so once this returns, getStatus from any context reads the new
     * value; it runs on the worker thread, so blocking is acceptable.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus results = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                results = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return results;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.LOADING)
                || (playlistStatus == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Covers both states in which a save can be in progress, including the expand-then-save path.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.SAVING)
                || (playlistStatus == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Builds an explicit intent for this service. The max age of 0 means any stored playlist is
     * accepted regardless of its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, 
                Audio39570_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);    
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the max-age check
        return intent;
    }
    
    /**
     * The status is read from the field at send time, so setStatus must be called before this for
     * receivers to see the failing state; null arguments are simply left out of the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);        
    }
    
    /**
     * Lets other classes build or match names that share this service's action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
}
