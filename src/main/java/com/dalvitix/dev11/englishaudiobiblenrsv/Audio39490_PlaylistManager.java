/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist file and checks its age, EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes the cached playlist to a file. Results go out as local broadcasts
 * carrying a filename, playlist id or status. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, so other components can poll it through the static status
 * helpers. The static cachedPlaylist carries a playlist from LOAD to a later EXPAND or SAVE.
 * CANCEL is caught in onStartCommand on the main thread and flags the running loader or expander,
 * because onHandleIntent would only see it after the current job ends.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio39490_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every service instance and by callers of the static accessors;
     * set after a successful load or expansion and read as the input of EXPAND and SAVE, null
     * until one of those sets it.
     */
    private static Playlist cachedPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; holds the loader of the last LOAD or the one built by savePlaylist.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent; checked after loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the value setStatus also writes to preferences; this field is what goes into
     * STATUS extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio39490_PlaylistManager() {
        super("Audio39490_PlaylistManager");
    }
    static void setCachedPlaylist(Playlist pl) {
        cachedPlaylist = pl;
    }
    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here because the service has no usable context while its constructor runs.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // While saving, playlistLoader is the object writing the file, so it is left untouched; a
        // load still pending or running is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so a CANCEL takes effect while an earlier LOAD or
        // EXPAND is still running on the worker thread.
        if (intent != null) {
            if (IntentAction.CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to the superclass and queued; onHandleIntent ignores
        // it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (IntentAction.LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                  .getStringExtra(IntentExtra.FILENAME);
                // Defaults to 86400000 ms, which is 24 hours, when the extra is absent.
                long maxAgeMillisecs = intent
                  .getLongExtra(IntentExtra.MAX_AGE_MILLISECS,
                    86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loadPlaylist returns, since a cancel can arrive at any point
                // during the load; a cancelled load reports CANCELLED_LOADING through the error
                // broadcast rather than PLAYLIST_NOT_LOADED.
                if (cancelled
                  || (playlistLoader != null && playlistLoader.isCancelled())
                  || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(IntentExtra.STATUS, status.name());
                    broadcast.putExtra(IntentExtra.FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Broadcast.PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Cached before broadcasting, so receivers that call getCachedPlaylist see
                        // the new playlist.
                        cachedPlaylist = playlist;
                        broadcast.putExtra(IntentExtra.FILENAME, filename);
                        broadcast.putExtra(IntentExtra.PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (IntentAction.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expansion works on one playlist even if
                // cachedPlaylist is replaced meanwhile.
                final Playlist playlist = cachedPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId = intent
                      .getIntExtra(IntentExtra.FILES_RES_ID, 0);
                    final int titlesResId = intent
                      .getIntExtra(IntentExtra.TITLES_RES_ID, 0);
                    final int descriptionsResId = intent
                      .getIntExtra(IntentExtra.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent
                      .getIntExtra(IntentExtra.TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                      .getStringExtra(IntentExtra.FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test and then fails in savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                      !"".equals(filename) && intent
                        .getBooleanExtra(IntentExtra.SAVE_AFTER_EXPANDING,
                          false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander =
                              new Playlist.PlaylistExpander(playlist.id,
                                playlist.title);
                            if (playlistExpander != null) {
                                final String[] files =
                                  res.getStringArray(filesResId);
                                final String[] titles =
                                  res.getStringArray(titlesResId);
                                final String[] descriptions =
                                  res.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                  res.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander =
                                  playlistExpander;
                                // Playlist-level fields are copied onto the expander so the
                                // expanded playlist keeps them; expand itself only receives the
                                // track arrays.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expandedPlaylist =
                                  expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand is detected here, after the expander
                    // returns, and wins even if a playlist was produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives expandedPlaylist, not the playlist from before
                        // expansion.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Broadcast.PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            cachedPlaylist = expandedPlaylist;
                            broadcast.putExtra(IntentExtra.PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs after the EXPANDED broadcast, so the status moves on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist is cached, so there is nothing to expand and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (IntentAction.SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is cached; with nothing cached or no filename, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(cachedPlaylist,
                  intent.getStringExtra(IntentExtra.FILENAME));
            } else if (IntentAction.CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    /**
     * Returns a playlist only when the load finished without cancel or failure and the saved
     * timestamp is recent enough; every other path returns null with the status, where set,
     * telling why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled or failed load that throws nothing returns null. A cancel leaves the
                // status at LOADING, a failure sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // With the default limit of 86400000, a file saved 90000000 ms before now
                    // gives age 90000000, over the limit, so STALE; a timestamp later than now
                    // gives a negative age and is also treated as stale.
                    long age = now - playlistLoader.timestamp;
                    // A non-positive maximum age accepts any saved playlist
                    if (maxAgeMillisecs > 0
                      && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the loaded playlist before the PLAYLIST_LOADED
                        // broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field, so onDestroy sees this saver; it leaves it alone
            // because the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(Broadcast.PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(IntentExtra.FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set first for this service's broadcasts; commit writes synchronously, so a
     * getStatus call made right after returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(Preferences.NAME, ContextWrapper.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(Preferences.STATUS, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Reads the persisted status from any context, so it reflects the last step written, whether
     * or not a service run is live. A missing key gives UNKNOWN; a stored name matching no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(Preferences.NAME, ContextWrapper.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(Preferences.STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(
                  Preferences.STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * This and the two helpers below compare only the persisted status, so they report what the
     * last setStatus wrote.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING
          || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING
          || status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(IntentAction.LOAD, null, context, Audio39490_PlaylistManager.class);
        intent.putExtra(IntentExtra.FILENAME, filename);
        intent.putExtra(IntentExtra.MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * The STATUS extra is the current field, so callers set the status before calling; filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Broadcast.ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(IntentExtra.STATUS, status.name());
        if (filename != null) broadcast.putExtra(IntentExtra.FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(IntentExtra.PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Yields com.dalvitix.dev11.englishaudiobiblenrsv.Audio39490.PlaylistManager. with a trailing
     * dot, so LOAD becomes that prefix followed by action.LOAD.
     */
    public static String getActionPrefix() { return ""
      + "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39490." + "PlaylistManager" + "."; }
    static class IntentAction {
        static final String LOAD = ""
          + getActionPrefix() + "action" + "." + "LOAD";
        static final String CANCEL = ""
          + getActionPrefix() + "action" + "." + "CANCEL";
        static final String EXPAND = ""
          + getActionPrefix() + "action" + "." + "EXPAND";
        static final String SAVE = ""
          + getActionPrefix() + "action" + "." + "SAVE";
    }
    static class IntentExtra {
        // Extras use a prefix without the "Audio39490." segment
        private static final String PREFIX = ""
          + "com.dalvitix.dev11.englishaudiobiblenrsv." + "PlaylistManager" + "." + "extra" + ".";
        static final String FILENAME = PREFIX + "FILENAME";
        static final String MAX_AGE_MILLISECS =
          PREFIX + "MAX_AGE_MILLISECS";
        static final String FILES_RES_ID = PREFIX + "FILES_RES_ID";
        static final String TITLES_RES_ID = PREFIX + "TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID =
          PREFIX + "DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID =
          PREFIX + "TRACK_TYPES_RES_ID";
        static final String SAVE_AFTER_EXPANDING =
          PREFIX + "SAVE_AFTER_EXPANDING";
        static final String STATUS = PREFIX + "STATUS";
        static final String PLAYLIST_ID = PREFIX + "PLAYLIST_ID";
    }
    /**
     * Sent through LocalBroadcastManager, so only receivers registered within this app's process
     * get them.
     */
    static class Broadcast {
        private static final String PREFIX = ""
          + getActionPrefix() + "broadcast" + ".";
        static final String PLAYLIST_LOADED = PREFIX + "PLAYLIST_LOADED";
        static final String PLAYLIST_NOT_LOADED =
          PREFIX + "PLAYLIST_NOT_LOADED";
        static final String PLAYLIST_EXPANDED =
          PREFIX + "PLAYLIST_EXPANDED";
        static final String PLAYLIST_SAVED = PREFIX + "PLAYLIST_SAVED";
        static final String ERROR = PREFIX + "ERROR";
    }
    /**
     * NAME selects the private preferences file shared by setStatus and getStatus; STATUS is the
     * key that holds the status name.
     */
    static class Preferences {
        private static final String NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39490.PlaylistManager";
        static final String STATUS = "STATUS";
    }
}
