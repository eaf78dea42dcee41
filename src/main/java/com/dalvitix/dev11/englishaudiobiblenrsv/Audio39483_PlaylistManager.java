/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * choosing the job by the intent's action string and reporting each outcome through local
 * broadcasts. The static currentPlaylist holds the last playlist loaded or expanded, and EXPAND
 * and SAVE read it, so a LOAD or setCurrentPlaylist call has to come first. Each status change
 * goes both to a volatile field and to private SharedPreferences, so other components can poll it
 * through getStatus and the is... helpers. A CANCEL intent is caught in onStartCommand on the main
 * thread, which flags the running loader or expander; onHandleIntent checks those flags after each
 * long step and turns them into a cancelled status.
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

public class Audio39483_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared with callers and outlives a single job; it is written by
     * setCurrentPlaylist and by the loaded and expanded broadcast methods, and read by EXPAND and
     * SAVE.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
     * read them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN; setStatus keeps it in step with the persisted copy that getStatus reads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio39483_PlaylistManager() {
        super("Audio39483_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // get the local broadcast manager used to send notifications about loading/expanding/saving
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // cancel any loading or expanding
        if (this.status != PlaylistStatus.SAVING) {
            // Reached only when not saving: during a save the loader wraps the playlist being
            // written, so only a pending or running load is marked cancelled.
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning())
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                // The expander is cancelled whatever the status is.
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which is how CANCEL can reach a job
        // that is already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The intent is still queued, CANCEL included, and onHandleIntent then ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is 86400000 ms, which is 24 hours; createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty name fails at once; a null name is left out of the error
                // broadcast's extras.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loading returns: any of the three flags overrides the result, even
                // a status of FRESH, so a cancelled load never replaces currentPlaylist.
                if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // Null here means STALE, NOT_FOUND or ERROR_LOADING, and the not-loaded broadcast
                // carries that status so receivers can tell them apart.
                if (loadedPlaylist != null) {
                    // assign it to currentPlaylist and broadcast it
                    this.broadcastPlaylistLoaded(loadedPlaylist, filename);
                }
                else {
                    // broadcast not loaded
                    this.broadcastPlaylistNotLoaded(filename);
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static, so the expansion works on one playlist even if
                // currentPlaylist is replaced meanwhile.
                final Playlist playlistToExpand = currentPlaylist;
                // Each id defaults to 0, which is not a valid resource id, so callers must supply
                // all four.
                final int filesResId = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
                // A null name passes this test, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (playlistToExpand == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // Taken before expansion so the error broadcasts below can name the playlist.
                final String playlistId = playlistToExpand.id;
                final Playlist expandedPlaylist;
                // Only the service-wide flag is checked before starting; the expander's own cancel
                // is checked after expansion.
                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                else if (playlistToExpand != null) {
                    // get expanded playlist from resources and broadcast it
                    final Resources res = this.getResources();
                    // If getResources returns null, the result is null and the job ends as
                    // ERROR_EXPANDING.
                    expandedPlaylist = res != null ? this.expandPlaylist(playlistToExpand, res, filesResId, titlesResId, descriptionsResId, trackTypesResId) : null;
                }
                else {
                    expandedPlaylist = null;
                }
                // A cancel that arrives during expansion throws away the built playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // The status goes to EXPANDED before AudioService and receivers are told; a
                    // later save moves it on to SAVING and then SAVED or ERROR_SAVING.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives expandedPlaylist, not the playlist as it was before
                    // expansion.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // assign it to currentPlaylist and broadcast it
                    this.broadcastPlaylistExpanded(expandedPlaylist);

                    // now save the playlist
                    if (save) {
                        // A failed save sends an error broadcast after the expanded broadcast has
                        // already gone out.
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds; a null playlist or a null or empty
                // name ends as ERROR_SAVING.
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlistToSave, filename);
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and the saved
     * timestamp is within the age limit, and sets the status for each outcome.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist loadedPlaylist = null;
        // now open it and create the playlist object
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load, so the time spent reading does not count toward the age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load leaves the status as LOADING; onHandleIntent then turns it into
                // CANCELLED_LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed())
                {
                    // cancelled or failed: nothing to use
                    if (this.loader.hasFailed())
                    {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // check whether it is stale
                    final long ageMS = now - this.loader.timestamp;
                    // Example: with a limit of 86400000 and a file saved 90000000 ms ago, the age
                    // exceeds the limit and the result is STALE. A negative age, meaning a
                    // timestamp after now, also counts as stale unless the limit is 0 or below.
                    if (maxAgeMillisecs <= 0 || (ageMS >= 0 && ageMS <= maxAgeMillisecs))
                    {
                        loadedPlaylist = this.loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before it becomes currentPlaylist and
                        // before the broadcast is sent.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // not much we can do
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // not much we can do
                e.printStackTrace();
                // FileNotFoundException is caught first, as a subclass of IOException, so a
                // missing file reports NOT_FOUND; any other I/O error ends here.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private Playlist expandPlaylist(final Playlist playlist, final Resources res, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId)
    {
        // The repeat and shuffle modes are copied in, so the expanded playlist keeps them.
        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        if (this.expander != null) {
            // The four arrays are read in this order and handed to the expander together; an
            // invalid id throws from getStringArray, and it is not caught here.
            final String[] fileNames = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res.getStringArray(descriptionsResId);
            final String[] trackTypes = res.getStringArray(trackTypesResId);
            // the returned Playlist should only be used if not cancelled
            this.expander.repeatMode = playlist.repeatMode;
            this.expander.shuffleMode = playlist.shuffleMode;
            return this.expander.expand(fileNames, titles, descriptions, trackTypes).build();
        }
        return null;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader with one that wraps the playlist; during a save, onDestroy sees
            // this loader and leaves it alone.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                // Returning here skips the error path below, which every rejected or failed save
                // reaches.
                return;
            } catch (IOException e) {
                // nothing to do
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        // The same preferences file is read by getStatus, so both must use the same name and key.
        final SharedPreferences sharedPrefs = this.getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made right after this sees the
                // new value; the cost is paid on the worker thread.
                editor.commit();
            }
        }

    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws if the stored name matches no
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context.getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * context can ask without reaching the service.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = Audio39483_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = Audio39483_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = Audio39483_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.action.LOAD", null, context, Audio39483_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
        // A limit of 0 skips the age check, so any file that loads counts as FRESH.
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Does nothing for null; otherwise it sets currentPlaylist before sending, so receivers that
     * call getCurrentPlaylist get the new playlist.
     */
    private void broadcastPlaylistLoaded(final Playlist loadedPlaylist, final String filename)
    {
        if (loadedPlaylist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            Audio39483_PlaylistManager.currentPlaylist = loadedPlaylist;

            broadcast.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

            this.localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Works like the loaded broadcast but sends only the playlist id, with no filename.
     */
    private void broadcastPlaylistExpanded(final Playlist expandedPlaylist)
    {
        if (expandedPlaylist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            Audio39483_PlaylistManager.currentPlaylist = expandedPlaylist;

            broadcast.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

            this.localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        // Nothing is sent for a null or empty name, though the SAVED status has already been
        // stored.
        if (filename != null && !"".equals(filename)) {
            final Intent broadcast = new Intent();
            broadcast.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            broadcast.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);

            this.localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name tells receivers why nothing was loaded.
        broadcast.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS", this.status.name());
        broadcast.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);

        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The status shows which job failed or was cancelled; load and save errors pass a
        // filename, and expand errors pass a playlist id.
        broadcast.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix()
    {
        // Shared by the action and broadcast strings; the extra keys use a different prefix
        // without the Audio39483 segment.
        return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.";
    }
}
