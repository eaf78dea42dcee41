/*
 * Runs playlist work on an IntentService worker thread: it loads a saved playlist with an age
 * check, expands the current playlist with tracks from string-array resources, and saves a
 * playlist to a file. Each request is an Intent action, and results go out as local broadcasts
 * carrying status, filename and playlist id extras. Progress is kept in a volatile status that
 * setStatus also writes to shared preferences, so the static helpers can read it through any
 * ContextWrapper. A static current playlist carries state between requests: load and expand
 * replace it, while expand and save read it, so a load or setCurrentPlaylist must come first.
 * Cancel is caught in onStartCommand on the main thread so it can stop work the worker thread is
 * still doing.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio39555_PlaylistManager extends IntentService {
    /**
     * Both the action names and the broadcast names share this prefix, which getActionPrefix
     * exposes to other classes.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39555.PlaylistManager.";
    /**
     * Names the preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFERENCES_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39555.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Long extra that sets the load age limit: when it is absent the limit is one day, and zero or
     * a negative value turns the check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    @Override
    public void onCreate() {
        super.onCreate();

        // Every result path sends through this manager, so it must exist before any intent is
        // handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, and only a load that is still pending or running
        // is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null)
                    && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if ((playlistBuilder != null)
                && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These fields are written on the worker thread and read or changed by onStartCommand and
     * onDestroy on the main thread, which is why they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader  playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Loads a Playlist from a file, expands the current Playlist, or saves it to a file,
     * depending on the intent's action.
     * <p/>
     * Intents that you send to this must have appropriate extras added.
     *
     * @param intent Tells Playlist Manager what/how to load, expand or save.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time in arrival order, so a load queued before an expand
        // sets currentPlaylist before the expand reads it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent, and createLoadIntent
                // always sets it to 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING, and when the
                // filename is null the error broadcast carries no filename extra.
                if ((filename == null)
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // This check runs after loading, so a playlist that loaded and was already handed
                // to AudioService is still reported as CANCELLED_LOADING and is not kept as
                // current.
                if (cancelled
                        || ((playlistFile != null)
                        && playlistFile.isCancelled())
                        || ((playlistBuilder != null)
                        && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null result means STALE, NOT_FOUND or ERROR_LOADING. An error reported
                    // by the loader without throwing also gives ERROR_LOADING.
                    if (loadedPlaylist == null) {
                        // Broadcast the status, so receivers can tell stale, not found and error apart
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers read the status as the enum name, such as "STALE" or
                        // "NOT_FOUND".
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Save the Playlist in a global variable, just as if we had built/expanded it
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // Only the id travels in the broadcast, and receivers get the playlist
                            // itself through getCurrentPlaylist.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist, which an earlier load,
                // expand or setCurrentPlaylist call must have set.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                final String sourcePlaylistId;
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // throws Resources.NotFoundException for an id that doesn't exist, so all four
                    // extras are required.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a filename other than "". A null
                    // filename still passes here, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // This is checked before any resources are read, so a cancel that arrived
                    // earlier skips the work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        // Don't try using the Playlist builder if there isn't an existing Playlist to expand
                        if (sourcePlaylist == null) {
                            newPlaylist = null;
                        } else {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The new expander is stored in the field so that ACTION_CANCEL or
                                // onDestroy can cancel it partway through.
                                playlistBuilder = new Playlist.PlaylistExpander(
                                        sourcePlaylist.id,
                                        sourcePlaylist.title);
                                if (playlistBuilder != null) {
                                    final String[] filesArray =
                                            resources.getStringArray(filesId);
                                    final String[] titlesArray =
                                            resources.getStringArray(titlesId);
                                    final String[] descriptionsArray =
                                            resources.getStringArray(descriptionsId);
                                    final String[] trackTypesArray =
                                            resources.getStringArray(trackTypesId);
                                    // Copy some metadata to the new Playlist
                                    playlistBuilder.author = sourcePlaylist.author;
                                    playlistBuilder.description = sourcePlaylist.description;
                                    playlistBuilder.language = sourcePlaylist.language;
                                    playlistBuilder.shuffleMode = sourcePlaylist.shuffleMode;
                                    playlistBuilder.repeatMode = sourcePlaylist.repeatMode;
                                    // Now tell the builder to finish creating the Playlist
                                    newPlaylist = playlistBuilder.expand(filesArray,
                                            titlesArray,
                                            descriptionsArray,
                                            trackTypesArray)
                                            .build();
                                }
                            }
                        }
                    }
                    // A cancel during expansion is detected here, after expand returns, and it
                    // wins over any playlist that was produced.
                    if ((playlistBuilder != null)
                            && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        if (newPlaylist != null) {
                            // When a save follows, savePlaylist moves the status on to SAVING and
                            // then to SAVED or ERROR_SAVING, so EXPANDED is only seen in between.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the new playlist. currentPlaylist is only
                            // replaced after this call.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Save the Playlist in a global variable, just as if we had built/expanded it
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                } else {
                    // There is no current playlist, so the error broadcast carries only the
                    // status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename gives ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // This action is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist only when it loaded and is fresh, and null otherwise, with the status
     * saying why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is read before the load, so the time spent reading the file doesn't
                // count toward the age.
                final long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled()
                        && !playlistFile.hasFailed()) {
                    // For example, with a one-day limit of 86,400,000 ms and a timestamp two days
                    // old, the age is 172,800,000 and the playlist is STALE. A timestamp ahead of
                    // the clock gives a negative age and is also STALE.
                    long age = currentTime - playlistFile.timestamp;
                    if ((maxAgeMillisecs <= 0)
                            || ((age >= 0)
                                && (age <= maxAgeMillisecs))) {
                        newPlaylist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before the caller's cancel
                        // check.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null)
                || (filename == null)
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader so it can be written, and the loader is stored
            // in playlistFile, which onDestroy leaves alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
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
    }

    /**
     * commit writes synchronously, so the stored value is in place when this method returns and a
     * static getStatus call sees it, while broadcasts read the volatile field.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Being static, it outlives any one service instance and is shared by all code in the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE start from.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN if no status was ever stored, and valueOf throws IllegalArgumentException if
     * the stored string isn't a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        if ((preferences != null)
                && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * These checks read the persisted value, so they report the last status set even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for this service, and playlists loaded through it are never
     * reported as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(Audio39555_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio39555_PlaylistManager.class);
        intent.putExtra(Audio39555_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check
        intent.putExtra(Audio39555_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @param filename   File name to report, or NULL.
     * @param playlistId Playlist id to report, or NULL.
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra holds whatever the caller set just before, such as "ERROR_SAVING".
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public Audio39555_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio39555_PlaylistManager");
    }

    /**
     * Lets other classes build names that match this service's actions.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
