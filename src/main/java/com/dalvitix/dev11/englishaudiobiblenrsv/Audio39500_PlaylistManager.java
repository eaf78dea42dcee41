/*
 * Runs playlist LOAD, EXPAND, SAVE and CANCEL requests, sent as intents, on the service's single
 * worker thread, and reports each outcome as an in-app local broadcast. CANCEL is handled at once
 * in onStartCommand: it sets flags that the worker checks between steps. Each step records a
 * PlaylistStatus both in a field and in a private SharedPreferences file, so the static getStatus
 * helpers can read progress from any Context. The static currentPlaylist is the hand-off point:
 * load and expand set it just before broadcasting, and expand and save read it as their input.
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
 * Asynchronous playlist manager for Audio39500.
 */
public class Audio39500_PlaylistManager extends IntentService {
    /**
     * IntentService uses the name given here for its worker thread.
     */
    public Audio39500_PlaylistManager() {
        super("Audio39500_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ActionPrefix;
    }
    /**
     * Shared prefix for every request action and broadcast action, so they all live in one
     * namespace.
     */
    private static final String ActionPrefix =
            "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39500.PlaylistManager.";

    /**
     * Static, so the playlist outlives a single service instance; EXPAND and SAVE read it, and the
     * load and expand broadcasts overwrite it.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker writes it while onDestroy and onStartCommand read it on the main
     * thread; setStatus keeps the preference copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The same field holds the loader for a load and, after savePlaylist, the loader built for a
     * save; onDestroy relies on that overlap.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL and never cleared, so any later LOAD or EXPAND handled by this instance
     * reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader holds the save loader, so it is left alone and the write
        // can finish; an expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle CANCEL.
        if (intent != null) {
            // onStartCommand runs on the main thread, so a CANCEL takes effect while the worker
            // may still be busy with an earlier intent.
            final String action = intent.getAction();
            if (ActionCancel.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf leads to onDestroy, which cancels whatever is still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; when it reaches onHandleIntent,
        // that branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted service may deliver a null intent, which is ignored.
        if (intent == null) return;
        final String action = intent.getAction();

        final boolean isLoadAction = ActionLoad.equals(action);
        final boolean isExpandAction = ActionExpand.equals(action);
        final boolean isSaveAction = ActionSave.equals(action);
        final boolean isCancelAction = ActionCancel.equals(action);

        if (isLoadAction) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(ExtraFilename);
            // Without an ExtraMaxAge extra, a saved playlist older than one day counts as stale;
            // createLoadIntent passes 0, which turns the age check off.
            final long maxAgeMillis = intent.getLongExtra(ExtraMaxAge, DefaultMaxAgeMillis);
            // An empty or missing filename skips loading and goes straight to ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
                // Try to load the playlist.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // If we were cancelled, or are in the process of being cancelled,
                // then send a CANCELLED status.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                }

                // If we got the playlist, then fire a broadcast.
                else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                }

                // Else report that no playlist was loaded.
                else {
                    broadcastPlaylistNotLoaded(filename);
                }
            }

            // If the filename is null or empty, set ERROR_LOADING and send an error.
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
            }
        }
        else if (isExpandAction) {
            setStatus(PlaylistStatus.EXPANDING);

            // Takes a local copy of the static playlist, so a broadcast that replaces it cannot
            // change it in the middle of an expansion.
            final Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
            }
            else {
                // Try to expand the playlist.
                final String playlistId = basePlaylist.id;
                // All four ids default to 0, so callers must supply real string-array ids for
                // getStringArray to resolve.
                final int filesResId = intent.getIntExtra(ExtraFilesResId, 0);
                final int titlesResId = intent.getIntExtra(ExtraTitlesResId, 0);
                final int descriptionsResId = intent.getIntExtra(ExtraDescriptionsResId, 0);
                final int trackTypesResId = intent.getIntExtra(ExtraTrackTypesResId, 0);
                final String filename = intent.getStringExtra(ExtraFilename);
                // A missing filename yields true here when the flag is set; savePlaylist then
                // rejects the null name and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(ExtraSaveAfterExpanding, false);
                Playlist playlist = null;
                // A CANCEL that arrived before expansion began returns early, before any expander
                // is created.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, basePlaylist.id);
                    return;
                }
                else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander =
                                new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Keeps a local reference because the volatile field can be replaced
                            // by a later request.
                            final Playlist.PlaylistExpander expander = playlistExpander;
                            expander.title = basePlaylist.title;
                            expander.description = basePlaylist.description;
                            expander.author = basePlaylist.author;
                            expander.language = basePlaylist.language;
                            expander.shuffleMode = basePlaylist.shuffleMode;
                            expander.repeatMode = basePlaylist.repeatMode;
                            // Copies the base playlist's metadata onto the expander first, so the
                            // built playlist keeps its title, description, author, language,
                            // shuffle mode and repeat mode.
                            playlist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // If the expander was cancelled, then send a CANCELLED status.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                }

                // If we got the playlist, then fire a broadcast.
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Set this as the base playlist
                    AudioService.onPlaylistExpanded(playlist);
                    // The new playlist is handed over before the broadcast, so receivers already
                    // find it set. Saving runs afterwards, so the status then moves on to SAVED or
                    // ERROR_SAVING.
                    broadcastPlaylistExpanded(playlist, filename);
                    if (saveAfterExpanding) savePlaylist(playlist, filename);
                }

                // Else we failed, so send an error broadcast.
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            }
        }
        else if (isSaveAction) {
            // Saves whatever playlist is current; if none is loaded, savePlaylist ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(ExtraFilename);
            savePlaylist(playlist, filename);
        }
        else if (isCancelAction) {
            // CANCEL is handled in onStartCommand.
        }
    }

    /**
     * Returns the loaded playlist only when the load succeeded and the playlist is not expired;
     * otherwise it returns null and leaves the reason in status (STALE, NOT_FOUND or
     * ERROR_LOADING). A cancelled load leaves status at LOADING for the caller to catch.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so a slow read does not make the saved
                // playlist look older than it is.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    boolean expired = false;
                    long diffMillis = now - playlistLoader.timestamp;
                    // With the default maxAge of 86,400,000 ms, a playlist saved two days ago
                    // gives diff 172,800,000, which is expired, so status becomes STALE. A
                    // timestamp in the future gives a negative diff and is also treated as
                    // expired.
                    if (maxAgeMillis > 0 && (diffMillis < 0 || diffMillis > maxAgeMillis)) {
                        expired = true;
                        setStatus(PlaylistStatus.STALE);
                    }
                    if (!expired) {
                        // The audio service gets the playlist before the LOADED broadcast goes
                        // out.
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the playlist to the AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist under filename, then reports SAVED with a broadcast; a null playlist, a
     * missing name or an IOException all end in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader with one wrapping the playlist; since status is already
            // SAVING, onDestroy will not cancel it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returns here so that the error path below runs only on failure.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null) return;

        // Set up and fire a broadcast
        Intent msg = new Intent();
        msg.setAction(ActionPlaylistLoaded);
        msg.addCategory(CATEGORY_DEFAULT);
        // Set before sending, so receivers calling getCurrentPlaylist find the new playlist.
        currentPlaylist = playlist;
        msg.putExtra(ExtraFilename, filename);
        msg.putExtra(ExtraPlaylistId, playlist.id);
        broadcastManager.sendBroadcast(msg);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        // Set up and fire a broadcast
        Intent msg = new Intent();
        msg.setAction(ActionPlaylistNotLoaded);
        msg.addCategory(CATEGORY_DEFAULT);
        // Carries the status that loadPlaylist left, such as STALE or NOT_FOUND, so receivers can
        // tell why nothing was loaded.
        msg.putExtra(ExtraStatus, status.name());
        msg.putExtra(ExtraFilename, filename);
        broadcastManager.sendBroadcast(msg);
    }

    private void broadcastPlaylistExpanded(Playlist playlist, String filename) {
        if (playlist == null) return;

        // Set up and fire a broadcast
        Intent msg = new Intent();
        msg.setAction(ActionPlaylistExpanded);
        msg.addCategory(CATEGORY_DEFAULT);
        // Like the load broadcast, this updates currentPlaylist first; only the playlist id is
        // attached.
        currentPlaylist = playlist;
        msg.putExtra(ExtraPlaylistId, playlist.id);
        broadcastManager.sendBroadcast(msg);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Set up and fire a broadcast
        Intent msg = new Intent();
        msg.setAction(ActionPlaylistSaved);
        msg.addCategory(CATEGORY_DEFAULT);
        msg.putExtra(ExtraFilename, filename);
        broadcastManager.sendBroadcast(msg);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisting the status lets other components read it through getStatus without binding to
        // this service.
        SharedPreferences pref = getSharedPreferences(PreferenceFilename, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(StatusKey, status.name());
                // commit writes synchronously on the worker thread, so the status is on disk
                // before the broadcast that follows reads as done.
                editor.commit();
            }
        }
    }

    /**
     * Returns the status of the PlaylistManager's playlist
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // Falls back to UNKNOWN when nothing has been stored yet; stored values are always enum
        // names written by setStatus, so valueOf maps them back.
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = wrapper.getSharedPreferences(PreferenceFilename, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(StatusKey)) {
            retval = PlaylistStatus.valueOf(pref.getString(StatusKey,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    /**
     * Returns true if the app's playlist Status is one where it's currently
     * expanding the playlist.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        // Reads the persisted status, so the answer reflects the last step any instance recorded.
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the app's playlist Status is one where it's currently
     * loading or expanding the playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        // True only while a load or an expand is in progress; finished, stale or error states
        // return false.
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the app's playlist Status is one where it's currently
     * saving or expanding the playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        // SAVING is also the status while an expand saves its result, so the two together cover
        // any playlist write that is under way.
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit LOAD intent aimed at this service; the max age of 0 disables the expiry
     * check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ActionLoad, null, context,
                Audio39500_PlaylistManager.class);
        intent.putExtra(ExtraFilename, filename);
        intent.putExtra(ExtraMaxAge, 0L); // Accept a saved playlist of any age
        return intent;
    }

    /**
     * Sends the current status with ERROR; the second argument goes out as ExtraPlaylistId, and
     * either extra is left out when null.
     */
    private void sendError(String filename, String downloadId) {
        Intent msg = new Intent();
        msg.setAction(ActionError);
        msg.addCategory(CATEGORY_DEFAULT);
        msg.putExtra(ExtraStatus, status.name());
        if (filename != null) msg.putExtra(ExtraFilename, filename);
        if (downloadId != null) msg.putExtra(ExtraPlaylistId, downloadId);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Request actions that onHandleIntent compares against, built on ActionPrefix.
     */
    public static final String ActionLoad =
            ActionPrefix + "action.LOAD";
    public static final String ActionExpand =
            ActionPrefix + "action.EXPAND";
    public static final String ActionSave =
            ActionPrefix + "action.SAVE";
    public static final String ActionCancel =
            ActionPrefix + "action.CANCEL";
    /**
     * Extra keys use a different prefix from the actions; senders and receivers must use these
     * constants rather than retyping them.
     */
    public static final String ExtraFilename =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
    public static final String ExtraFilesResId =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
    public static final String ExtraTitlesResId =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
    public static final String ExtraDescriptionsResId =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String ExtraTrackTypesResId =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String ExtraPlaylistId =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";
    public static final String ExtraSaveAfterExpanding =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ExtraStatus =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";
    /**
     * Broadcast actions for outcomes; every outcome broadcast also carries CATEGORY_DEFAULT.
     */
    public static final String ActionPlaylistLoaded =
            ActionPrefix + "broadcast.PLAYLIST_LOADED";
    public static final String ActionPlaylistNotLoaded =
            ActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ActionPlaylistExpanded =
            ActionPrefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String ActionPlaylistSaved =
            ActionPrefix + "broadcast.PLAYLIST_SAVED";
    public static final String ActionError =
            ActionPrefix + "broadcast.ERROR";
    public static final String ExtraMaxAge =
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before it is widened to long.
     */
    private static final long OneDayMillis = 1000*60*60*24;
    private static final long DefaultMaxAgeMillis = OneDayMillis;
    private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
    /**
     * Name of the private preferences file that holds only the status under StatusKey.
     */
    private static final String PreferenceFilename =
            "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39500.PlaylistManager";
    private static final String StatusKey = "STATUS";
}
