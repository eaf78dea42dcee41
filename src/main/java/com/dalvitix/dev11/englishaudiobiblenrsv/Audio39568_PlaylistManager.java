/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A load reads a named file through a
 * PlaylistLoader, keeps it only if its timestamp is within a maximum age, and stores it as the
 * shared last playlist. An expand rebuilds that last playlist from four string-array resources and
 * can then save it, while a save writes the last playlist to a named file. Each step records a
 * status in a volatile field and in private shared preferences, which other components read
 * through the static status queries. A cancel intent is handled on the main thread before queuing
 * and flags the running loader and expander.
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

public class Audio39568_PlaylistManager extends IntentService {
    /**
     * Action strings are built from this prefix, and dropping its trailing dot also gives the
     * preferences file name.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39568.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String EXTRA_STATUS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";

    /**
     * Strips the final "." from the prefix to name the shared preferences file that holds the
     * status.
     */
    private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREFERENCES_STATUS = "STATUS";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives each service instance and is shared by load, expand, save and the
     * static accessors; only a successful load or expand replaces it.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
     * creates and uses these objects; savePlaylist also reuses this field for the saving loader.
     */
    private volatile Playlist.PlaylistLoader playlistFile = null;

    private volatile Playlist.PlaylistExpander playlistBuilder = null;

    /**
     * In-memory copy of the last value written by setStatus, read by onDestroy and by the
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only a cancel intent sets this, and nothing in this class resets it, so later load or expand
     * requests on the same instance also end as cancelled.
     */
    private volatile boolean cancelled = false;

    static void setLastPlaylist(Playlist playlist) {
	lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
	return lastPlaylist;
    }

    public Audio39568_PlaylistManager() {
	super("Audio39568_PlaylistManager");
    }

    public static String getActionPrefix() {
	return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
	super.onCreate();

	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	// Skips this while the status is SAVING, when playlistFile holds the saving loader rather than
	// a load.
	if (status != PlaylistStatus.SAVING && playlistFile != null && (
		playlistFile.isPending() || playlistFile.isRunning())) {
	    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	}
	if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
	    playlistBuilder.cancel();
	}
	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	// onStartCommand runs before the intent is queued, so a cancel reaches the loader and expander
	// while onHandleIntent is still busy with an earlier request instead of waiting behind it.
	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	    cancelled = true;
	    if (playlistFile != null) {
		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	    if (playlistBuilder != null) {
		playlistBuilder.cancel();
	    }
	    stopSelf();
	}
	// The cancel intent is still queued here, but onHandleIntent does nothing for it.
	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	    final String action = intent.getAction();

	    if (ACTION_LOAD.equals(action)) {
		setStatus(PlaylistStatus.LOADING);

		final String fileName = intent
			.getStringExtra(EXTRA_FILENAME);
		// Without the extra the limit is 24 hours (86,400,000 ms); createLoadIntent passes 0,
		// which loadPlaylist treats as no age limit.
		final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
		Playlist playlist = null;
		// A null or empty name ends the request at once with ERROR_LOADING and an error broadcast.
		if (fileName != null && !"".equals(fileName)) {
		    playlist = loadPlaylist(fileName, maxAgeMillisecs);
		} else {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(fileName, null);
		    return;
		}

		// Cancellation is checked after loading, so even a playlist that was read successfully is
		// discarded with CANCELLED_LOADING if a cancel arrived meanwhile.
		if (cancelled ||
			playlistFile != null && playlistFile.isCancelled() ||
			this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
		    setStatus(PlaylistStatus.CANCELLED_LOADING);
		    broadcastError(fileName, null);
		} else if (playlist != null) {
		    if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(
				BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(
				Intent.CATEGORY_DEFAULT);

			// Stored before the broadcast is sent, so receivers calling getLastPlaylist see the
			// new playlist.
			lastPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		    }
		} else {
		    Intent broadcastIntent = new Intent();
		    broadcastIntent.setAction(
			    BROADCAST_PLAYLIST_NOT_LOADED);
		    broadcastIntent.addCategory(
			    Intent.CATEGORY_DEFAULT);

		    // Carries the status that loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING,
		    // so receivers can tell why nothing was loaded.
		    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		    localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	    } else if (ACTION_EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);

		Playlist playlist = null;
		// Expansion starts from the last loaded or expanded playlist; if there is none, it fails
		// with ERROR_EXPANDING and an error broadcast with no ids.
		final Playlist origPlaylist = lastPlaylist;
		final String playlistId = origPlaylist != null ?
			origPlaylist.id : null;
		if (origPlaylist != null) {
		    // A missing extra defaults to 0, which names no resource, so callers must supply all
		    // four ids for getStringArray to succeed.
		    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		    boolean saveAfterExpanding = false;
		    // Saving afterwards needs the flag; an empty file name switches it off here, and a
		    // null name is rejected later by savePlaylist with ERROR_SAVING.
		    if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
			saveAfterExpanding = true;
		    }

		    // A cancel that arrived before this request began ends it before any resources are
		    // read.
		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, origPlaylist.id);
			return;
		    } else if (origPlaylist != null) {
			final Resources resources = getResources();
			if (resources != null) {
			    // Kept in the field so a cancel handled on the main thread can reach the expander
			    // while expand runs.
			    playlistBuilder = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
			    if (playlistBuilder != null) {
				// The four arrays are handed to expand together; how their entries pair up is
				// decided by the expander.
				final String[] fileNames = resources.getStringArray(filesResId);
				final String[] trackTitles = resources.getStringArray(titlesResId);
				final String[] descriptions = resources.getStringArray(descriptionsResId);
				final String[] trackTypes = resources.getStringArray(trackTypesResId);
				// The expander takes the original playlist's shuffle and repeat modes before
				// the resource entries are passed to expand.
				playlistBuilder.shuffleMode = origPlaylist.shuffleMode;
				playlistBuilder.repeatMode = origPlaylist.repeatMode;
				playlist = playlistBuilder.
					expand(fileNames, trackTitles, descriptions, trackTypes).
					build();
			    }
			}
		    }

		    // Cancellation during expand overrides any result; playlistId is the original
		    // playlist's id, captured before expanding.
		    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		    } else if (playlist != null) {
			setStatus(PlaylistStatus.EXPANDED);

			// This is notified with the expanded playlist, before lastPlaylist is replaced by the
			// expanded one.
			AudioService.onPlaylistExpanded(playlist);

			if (playlist != null) {
			    Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction(
				    BROADCAST_PLAYLIST_EXPANDED);
			    broadcastIntent.addCategory(
				    Intent.CATEGORY_DEFAULT);

			    // Replaces the shared playlist only after AudioService has been notified, and
			    // before the EXPANDED broadcast is sent.
			    lastPlaylist = playlist;
			    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    localBroadcastManager.sendBroadcast(broadcastIntent);
			}

			// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after this request the
			// stored status reflects the save rather than EXPANDED.
			if (saveAfterExpanding) {
			    savePlaylist(playlist, fileName);
			}
		    } else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    } else if (ACTION_SAVE.equals(action)) {
		setStatus(PlaylistStatus.SAVING);

		// Saves whichever playlist is currently shared; a null playlist or a null or empty name
		// leads to ERROR_SAVING.
		savePlaylist(lastPlaylist, intent.getStringExtra(
			EXTRA_FILENAME));
	    } else if (ACTION_CANCEL.equals(action)) {
		// cancellation is handled in onStartCommand
	    }
	}
    }

    /**
     * Returns the playlist only when it is fresh; otherwise returns null after setting STALE,
     * NOT_FOUND or ERROR_LOADING, or with no new status when the loader was cancelled.
     */
    private Playlist loadPlaylist(String fileName, final long maxAgeMillisecs) {
	playlistFile = new Playlist.PlaylistLoader();
	if (playlistFile != null) {
	    try {
		// now is taken before load, so the time spent reading does not count toward the age.
		final long now = System.currentTimeMillis();
		playlistFile.load(this, fileName);
		if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
		    final long ageMillisecs = now - playlistFile.timestamp;
		    // For example, a timestamp 1,000 ms before now with a limit of 86,400,000 passes,
		    // while a timestamp after now gives a negative age and counts as stale unless the
		    // limit is 0 or less.
		    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
			final Playlist playlist = playlistFile.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService is told before this returns, so before onHandleIntent stores
			// lastPlaylist and broadcasts.
			AudioService.onPlaylistLoaded(playlist);

			return playlist;
		    } else {
			setStatus(PlaylistStatus.STALE);
		    }
		} else if (!playlistFile.isCancelled()) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		}
	    } catch (FileNotFoundException ex) {
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException ex) {
		ex.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}

	return null;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
	// success becomes true only after save returns without an IOException; every other path,
	// including bad arguments, ends with ERROR_SAVING and an error broadcast.
	boolean success = false;
	if (playlist != null && fileName != null && !"".equals(fileName)) {
	    setStatus(PlaylistStatus.SAVING);
	    // Wraps the playlist in a loader for writing and stores it in playlistFile, where a cancel
	    // handled in onStartCommand can reach it.
	    playlistFile = new Playlist.PlaylistLoader(playlist);
	    if (playlistFile == null) {
		return;
	    }
	    try {
		playlistFile.save(this, fileName);
		setStatus(PlaylistStatus.SAVED);
		success = true;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(
			Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }
	}
	if (!success) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(fileName, null);
	}
    }

    /**
     * Writes the status synchronously with commit, so getStatus sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
	this.status = status;
	SharedPreferences preferences = getSharedPreferences(
		PREFERENCES_NAME,
		MODE_PRIVATE);
	if (preferences != null) {
	    SharedPreferences.Editor editor = preferences.edit();
	    if (editor != null) {
		editor.putString(PREFERENCES_STATUS, status.name());
		editor.commit();
	    }
	}
    }

    /**
     * Reads the persisted status, which outlives the service instance, and returns UNKNOWN when
     * nothing has been stored yet; valueOf throws if the stored string matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences preferences = contextWrapper.
		getSharedPreferences(
			PREFERENCES_NAME,
			MODE_PRIVATE);
	if (preferences != null) {
	    if (preferences.contains(PREFERENCES_STATUS)) {
		status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
	}
	return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
	PlaylistStatus status = getStatus(contextWrapper);
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
	PlaylistStatus status = getStatus(contextWrapper);
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for this service, with a maximum age of 0 so the freshness check
     * accepts any readable file.
     */
    static Intent createLoadIntent(Context context, String filename) {
	Intent loadPlaylistIntent = new Intent(
		ACTION_LOAD,
		null,
		context,
		Audio39568_PlaylistManager.class);
	loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
	loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
	return loadPlaylistIntent;
    }

    /**
     * Every error broadcast carries the current status; the file name and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(
		BROADCAST_ERROR);
	broadcastIntent.addCategory(
		Intent.CATEGORY_DEFAULT);

	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null) {
	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	}
	if (playlistId != null) {
	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}

	localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
