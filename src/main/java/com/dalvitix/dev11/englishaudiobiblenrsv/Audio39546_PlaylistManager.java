/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, each
 * started by an intent whose action is a shared prefix plus a suffix. Each request records its
 * progress as a PlaylistStatus, kept both in a volatile field and in private shared preferences so
 * other components can poll it through the static query methods. Most outcomes end in a local
 * broadcast reporting success, or an error carrying that status. A successfully loaded or expanded
 * playlist becomes the static current playlist, which later expand and save requests read, so one
 * must be set before them. Cancel requests are handled on the main thread as they arrive, marking
 * the active loader and expander so the worker's checks see it.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio39546_PlaylistManager extends IntentService
{

    /**
     * Request actions and outgoing broadcast actions are this prefix plus a suffix such as
     * "action.LOAD" or "broadcast.ERROR", and receivers must match the full string.
     */
    public static String getActionPrefix () {
        return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39546.PlaylistManager.";
    }

    /**
     * Extras use a different prefix from actions, so keys such as FILENAME are built from this and
     * not from getActionPrefix.
     */
    private static String getExtraPrefix () {
        return "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.";
    }

    /**
     * Written by setStatus on the worker thread and read by onDestroy and the broadcast builders;
     * volatile so each thread sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save, and marked CANCELLED from the main thread by onStartCommand
     * and onDestroy while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this and nothing here clears it, so it lasts for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it is shared by every instance and outlives a stopped service while the process
     * lives.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent, savePlaylist and broadcastError all send through this, and IntentService
        // calls onCreate before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled on shutdown, except while saving, so a
        // loader created for a save is not marked.
        if (status != PlaylistStatus.SAVING)
            if (loader!=null)
                if (loader.isPending()|| loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier request is still running; the cancel intent is still passed on and reaches
        // onHandleIntent, where it does nothing.
        if (intent!= null)
            if ((getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (loader!=null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // marks.
                stopSelf();
            }
        return super.onStartCommand(intent, flags, startId);
    }

    public Audio39546_PlaylistManager() {
        super("Audio39546_PlaylistManager");
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix()+"action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(getExtraPrefix()+"FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // turns off the age check in loadPlaylistFile.
                final long maxAgeMilliSecs = intent.getLongExtra(getExtraPrefix()+"MAX_AGE_MILLISECS" , DAY_MILLISECS);
                if (filename!=null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylistFile(filename, maxAgeMilliSecs);
                    // Cancellation only marks state, so it is checked after loading returns; a
                    // cancelled load sends an error with CANCELLED_LOADING even if a playlist was
                    // produced.
                    if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist!=null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers get only the filename and id, and read the playlist itself
                            // through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(getExtraPrefix() + "FILENAME", filename);
                            broadcast.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // The STATUS extra carries whatever loadPlaylistFile last set, such as
                        // STALE or NOT_FOUND.
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(getExtraPrefix()+"STATUS",this.status.name());
                        broadcast.putExtra(getExtraPrefix()+"FILENAME",filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached for a null or empty filename; nothing is loaded.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier load or expand, not on a
                // file.
                Playlist playlist = Audio39546_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so error broadcasts can name the starting playlist after the local variable
                // is reassigned to the expanded result or null.
                String currentPlaylistId = playlist.id;
                // Each of these four ids names a string-array resource read below; an absent extra
                // gives 0.
                final int trackFilesResourceId = intent.getIntExtra(getExtraPrefix()+"FILES_RES_ID",0);
                final int trackTitlesResourceId = intent.getIntExtra(getExtraPrefix()+"TITLES_RES_ID",0);
                final int trackDescriptionsResourceId = intent.getIntExtra(getExtraPrefix()+"DESCRIPTIONS_RES_ID",0);
                final int trackTypesResourceId = intent.getIntExtra(getExtraPrefix()+"TRACK_TYPES_RES_ID",0);
                final String filename = intent.getStringExtra(getExtraPrefix()+"FILENAME");
                // Needs both the SAVE_AFTER_EXPANDING extra and a filename that is not empty; a
                // null filename passes this test and is then rejected by savePlaylist with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(getExtraPrefix()+"SAVE_AFTER_EXPANDING",false);
                // A cancel received before this point ends the request before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist!=null) {
                    Resources res = this.getResources();
                    if (res!=null) {
                        // A new expander for each request, stored in the field so a cancel from
                        // onStartCommand can reach it while expand runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander!=null) {
                            String[] trackFiles = res.getStringArray(trackFilesResourceId);
                            String[] trackTitles = res.getStringArray(trackTitlesResourceId);
                            String[] trackDescriptions = res.getStringArray(trackDescriptionsResourceId);
                            String[] trackTypes = res.getStringArray(trackTypesResourceId);
                            // The expander takes the current playlist's shuffle and repeat modes
                            // before the resource arrays are applied.
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            playlist = expander.expand(trackFiles,trackTitles,trackDescriptions,trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // Checked after expand returns, since cancelling only marks the expander; the
                // error names the playlist expansion started from.
                if (expander!=null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (playlist!=null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist!=null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current before the broadcast goes out, so
                        // receivers calling getCurrentPlaylist see the new list.
                        currentPlaylist = playlist;
                        broadcast.putExtra(getExtraPrefix()+"PLAYLIST_ID",playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // The save runs after the EXPANDED broadcast, so status moves on from EXPANDED
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId );
                }
            } else if ((getActionPrefix()+"action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = Audio39546_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(getExtraPrefix()+"FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without cancel or failure and is fresh enough;
     * any other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader!=null)
            try {
                // Taken before loading, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this,filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAgeMilliSecs = now - loader.timestamp;
                    // With maxAge 86,400,000 and a file stamped 90,000,000 ms before now, the age
                    // exceeds the limit and the result is STALE with null returned; a timestamp in
                    // the future gives a negative age, also STALE; a maxAge of 0 or less accepts
                    // any age.
                    if (maxAgeMilliSecs > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh loads.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    // A cancelled loader skips this and leaves status at LOADING, and the caller
                    // then sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise wraps the
     * playlist in a new loader held in the shared field, writes it, and broadcasts PLAYLIST_SAVED
     * on success.
     */
    private void savePlaylist(final Playlist outgoingPlaylist, final String filename) {
        if (outgoingPlaylist==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(outgoingPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
                    Audio39546_PlaylistManager.this.broadcaster.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * 24*60*60*1000 = 86,400,000 ms, one day, which fits in an int; the default max age for LOAD
     * intents without the extra.
     */
    private static final int DAY_MILLISECS = 24*60*60*1000;

    /**
     * commit writes synchronously before returning, so a getStatus call made after this, from any
     * component in the process, sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        SharedPreferences prefs = this.getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39546.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor  = prefs.edit();
            if (editor!=null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the value setStatus stored rather than the field, so callers need only a context;
     * gives UNKNOWN when nothing is stored yet, and valueOf throws IllegalArgumentException for a
     * stored name that is not a PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper ctw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctw.getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39546.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs!=null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper ctw) {
        return getStatus(ctw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctw) {
        PlaylistStatus status = getStatus(ctw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctw) {
        PlaylistStatus status = getStatus(ctw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets max age 0, so loads started this way skip the staleness check and accept a file of any
     * age; the intent names this class directly.
     */
    static Intent createLoadIntent(Context ctx, final String filename) {
        Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, ctx, Audio39546_PlaylistManager.class);
        intent.putExtra(getExtraPrefix()+"FILENAME",filename);
        intent.putExtra(getExtraPrefix()+"MAX_AGE_MILLISECS",0l);
        return intent;
    }

    /**
     * Always includes the current status name so receivers can tell which stage ended; filename
     * and id extras are added only when non-null, so receivers must handle their absence.
     */
    private void broadcastError (final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix()+"broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(getExtraPrefix()+"STATUS",this.status.name());
        if (filename!=null) broadcast.putExtra(getExtraPrefix()+"FILENAME",filename);
        if (playlistId!=null) broadcast.putExtra(getExtraPrefix()+"PLAYLIST_ID",playlistId);
        broadcaster.sendBroadcast(broadcast);
    }
}
