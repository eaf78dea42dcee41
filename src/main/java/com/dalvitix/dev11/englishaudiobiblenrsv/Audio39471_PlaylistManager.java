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
 * PlaylistManager
 */
public class Audio39471_PlaylistManager extends IntentService {
	/** Live playlist */
	private static Playlist currentPlaylist = null;
	/** Keeps track of the current status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Keeps track of whether the service has been cancelled */
	private volatile boolean cancelled;
	/** Local broadcast manager */
	private LocalBroadcastManager broadcastManager;
	/** Playlist loader */
	private volatile Playlist.PlaylistLoader loader;
	/** Playlist expander */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Constructor
	 */
	public Audio39471_PlaylistManager() {
		// The name labels the single worker thread; onHandleIntent handles one intent at a time,
		// in arrival order.
		super("Audio39471_PlaylistManager");
	}

	/**
	 * Set current playlist
	 * @param playlist the playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static so the live playlist outlives each service instance; the worker thread writes it
		// with no locking.
		currentPlaylist = playlist;
	}

	/**
	 * Get current playlist
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get this service's own local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader field is reused for saving, so a SAVING status keeps a save in progress from
	 * being marked cancelled.
	 */
	@Override
	public void onDestroy() {
		// Check if we've been stopped before we finished loading
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Cancel loading
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Check if we've been stopped before we finished expanding
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Cancel expanding
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle start commands
	 * @param intent the intent that was used to start the service
	 * @param flags additional data about this start request
	 * @param startId a unique integer representing this specific request to start
	 * @return flag indicating what semantics the system should use for the service's current started state
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check if cancel was requested
		if (intent != null && CANCEL.equals(intent.getAction())) {
			// This runs on the main thread as the intent arrives, so a CANCEL reaches work already
			// running. The flag stays set for the rest of this service instance.
			cancelled = true;
			// If we're loading, then cancel it
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// If we're expanding, then cancel it
			if (expander != null) {
				expander.cancel();
			}
			// Once the service is destroyed, intents still queued behind the current one are
			// dropped.
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handle requests
	 * @param intent the intent that was used to start the service
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing and broadcasts nothing.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		Intent broadcast;
		if (LOAD.equals(action)) {
			// The default maximum age is 86400000 ms (24 × 60 × 60 × 1000). A value of 0 or less
			// turns off the age check.
			setStatus(PlaylistStatus.LOADING);
			// Get filename
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Get maximum age of the playlist file (defaults to one day)
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// An empty filename is an error
			if (filename == null || "".equals(filename)) {
				// broadcastError sends the current status, so the status must be set before it is
				// called.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Try to load existing playlist file
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Check cancelled status
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// Cancellation is checked after loading, so a playlist that was parsed is dropped
				// and never becomes current.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// If we have a valid playlist then broadcast that the playlist has been loaded
			if (playlist != null) {
				// Broadcast that a playlist has been loaded
				if (playlist != null) {
					// Broadcast a message that a new playlist has been loaded
					broadcast = new Intent();
					broadcast.setAction(PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is made current before the broadcast goes out, so receivers
					// calling getCurrentPlaylist see it.
					setCurrentPlaylist(playlist);
					// Always include the filename of the loaded playlist in the broadcast
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			// Else broadcast that playlist has not been loaded
			} else {
				// Broadcast a message that no valid playlist was loaded
				broadcast = new Intent();
				broadcast.setAction(PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status set by loadPlaylist, such as STALE or NOT_FOUND, explains why nothing
				// was loaded.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				// Always include the filename of the requested playlist in the broadcast
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Get live playlist
			final Playlist oldPlaylist = currentPlaylist;
			// Nothing to expand without a live playlist
			if (oldPlaylist == null) {
				// Expanding needs a live playlist from an earlier LOAD or setCurrentPlaylist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist newPlaylist = null;
			// Get playlist info resource IDs
			final String playlistId = oldPlaylist.id;
			// All four IDs are required. A missing extra gives 0, and getStringArray throws
			// Resources.NotFoundException for it.
			final int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int audioTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int audioDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int audioTrackTypeIdsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// Get save filename
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Get save after expanding preference
			final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			// Check if thread was cancelled
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			// Expand the live playlist
			} else if (oldPlaylist != null) {
				// Build the Playlist
				final Resources resources = getResources();
				if (resources != null) {
					// Expand playlist
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
					if (expander != null) {
						// Set expander's extra data with that from the old playlist
						final String[] audioFiles = resources.getStringArray(audioFilesResId);
						final String[] audioTitles = resources.getStringArray(audioTitlesResId);
						final String[] audioDescriptions = resources.getStringArray(audioDescriptionsResId);
						final String[] trackTypeIds = resources.getStringArray(audioTrackTypeIdsResId);
						// The header fields are copied so the expanded playlist keeps the old
						// playlist's description and author.
						expander.description = oldPlaylist.description;
						expander.author = oldPlaylist.author;
						expander.shuffleMode = oldPlaylist.shuffleMode;
						expander.repeatMode = oldPlaylist.repeatMode;
						// Expand playlist
						newPlaylist = expander.expand(audioFiles, audioTitles, audioDescriptions, trackTypeIds).build();
					}
				}
			}
			// If expanding failed then check canceled status
			if (expander != null && expander.isCancelled()) {
				// An expander cancelled by CANCEL or onDestroy is reported as a cancellation, not
				// as an expansion error.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// If we are not cancelled and the playlist is expanded then send a broadcast saying the playlist has been expanded
			if (newPlaylist != null) {
				// AudioService is given the new playlist, before it replaces the old one as
				// current.
				setStatus(PlaylistStatus.EXPANDED);
				// Let the audio service know about the playlist that was expanded
				AudioService.onPlaylistExpanded(newPlaylist);
				// Broadcast that the playlist has been expanded
				if (newPlaylist != null) {
					// Broadcast a message that the playlist has been expanded
					broadcast = new Intent();
					broadcast.setAction(PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The new playlist is made current before the broadcast, as in LOAD.
					setCurrentPlaylist(newPlaylist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (saveAfterExpanding) {
					// Saving happens after the PLAYLIST_EXPANDED broadcast. A null filename gets
					// past the empty check above, then ends in ERROR_SAVING here.
					savePlaylist(newPlaylist, filename);
				}
			// Else broadcast that playlist has not been expanded
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (SAVE.equals(action)) {
			// A null live playlist or an empty filename ends in an ERROR broadcast with
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			// Get filename
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Save the live playlist
			savePlaylist(currentPlaylist, filename);
		} else if (CANCEL.equals(action)) {
			// NOOP ~ currently handled by onStartCommand()
		}
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed; the status
	 * records which.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		final long currentTimeMillisecs;
		long fileAgeMillisecs;
		Playlist result = null;
		// Load previous playlist from file
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Get timestamp for determining how old file is
				currentTimeMillisecs = System.currentTimeMillis();
				// Open the playlist file
				loader.load(this, filename);
				// Check cancelled
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Determine how old the file is and discard it if it is older than the maximum age (a maximum age of 0 means no limit)
				fileAgeMillisecs = currentTimeMillisecs - loader.timestamp;
				// With a maximum age of 86400000, a file modified 90000000 ms ago is stale. A
				// negative age, meaning a modification time in the future, is stale too.
				if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// Parse the playlist file
					result = loader.toPlaylist(this);
					// FRESH is set only after parse returns; a parse that throws IOException
					// leaves ERROR_LOADING instead.
					setStatus(PlaylistStatus.FRESH);
					// Let the audio service know about the loaded playlist
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				// A missing file is not an error: the caller gets PLAYLIST_NOT_LOADED with
				// NOT_FOUND, not an ERROR broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}
		return result;
	}

	/**
	 * This replaces the loader field with a saving loader. It broadcasts PLAYLIST_SAVED on
	 * success; otherwise it broadcasts ERROR with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// After saving send a broadcast saying the playlist has been saved
				final Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Always include the filename of the saved playlist in the broadcast
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				// Returning here skips the error broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The filename and playlist ID are added only when not null, so receivers must handle either
	 * extra being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast;
		broadcast = new Intent();
		broadcast.setAction(ERROR);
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
	 * Sets the status and saves it in the preferences
	 * @param status the status
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is persisted so static callers can read it without a service instance.
		// commit() writes synchronously, on the worker thread.
		this.status = status;
		final SharedPreferences savedState = getSharedPreferences(PREFS_STATE, ContextWrapper.MODE_PRIVATE);
		if (savedState != null) {
			final SharedPreferences.Editor savedStateEditor = savedState.edit();
			if (savedStateEditor != null) {
				savedStateEditor.putString(PREF_STATUS, status.name());
				savedStateEditor.commit();
			}
		}
	}

	/**
	 * Gets the status saved in the preferences
	 * @param context the Context whose preferences are read
	 * @return the saved status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		final SharedPreferences savedState = context.getSharedPreferences(PREFS_STATE, ContextWrapper.MODE_PRIVATE);
		if (savedState != null && savedState.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException for a stored name not in PlaylistStatus, so
			// renaming a constant breaks statuses already saved.
			return PlaylistStatus.valueOf(savedState.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		// UNKNOWN is returned when no status has ever been saved.
		return PlaylistStatus.UNKNOWN;
	}

	/**
	 * Indicates whether the playlist is expanding
	 * @param context Context in which the thread is running
	 * @return whether the playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// This reads the persisted value, so it reports the last status written, even by a service
		// instance that is no longer running.
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether the playlist is loading or expanding
	 * @param context Context in which the thread is running
	 * @return whether the playlist is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether the playlist is saving or expanding
	 * @param context Context in which the thread is running
	 * @return whether the playlist is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an intent with the required actions and extras so that the PlaylistManager can <b>LOAD</b> the playlist without a maximum age.
	 * The PlaylistManager broadcasts a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR intent depending on the loading result.
	 *
	 * @param context the Context used to create the intent
	 * @param filename the playlist filename
	 * @return an intent with the required actions and extras
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(LOAD, null, context, Audio39471_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check, so a file of any age is parsed.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Gets the prefix for all actions and broadcasts
	 * @return the prefix for all actions and broadcasts
	 */
	public static String getActionPrefix() { return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39471.PlaylistManager."; }

	/** Loads a playlist from a file and broadcasts the result */
	public static final String LOAD = getActionPrefix() + "action.LOAD";
	/** Expands the current playlist */
	public static final String EXPAND = getActionPrefix() + "action.EXPAND";
	/** Saves the playlist to a file */
	public static final String SAVE = getActionPrefix() + "action.SAVE";
	/** Cancels loading or expanding the current playlist */
	public static final String CANCEL = getActionPrefix() + "action.CANCEL";

	/** Notified when the latest playlist is loaded <b>from a local file saved on the device</b> */
	public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/** Notified when the playlist could not be loaded from a local file
	 *  (the {@link PlaylistStatus} is broadcast in the PLAYLIST_NOT_LOADED intent's EXTRA_STATUS extra) */
	public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** Notified when the playlist has been expanded.
	 *  The EXTRA_PLAYLIST_ID extra contains the ID of the expanded playlist. */
	public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/** Notified when the playlist has been saved */
	public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/** Notified when there is an error ~ more details are available inside the intent:
	 * -The {@link PlaylistStatus} name is broadcast in the ERROR intent's EXTRA_STATUS extra
	 * -The filename and playlist ID are included when known */
	public static final String ERROR = getActionPrefix() + "broadcast.ERROR";

	/** Extra that contains the name of a PlaylistStatus (the status/result of the operation) */
	public static final String EXTRA_STATUS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";
	/** Extra that contains the filename of a playlist */
	public static final String EXTRA_FILENAME = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
	/** Extra that contains the ID of the current (live) playlist */
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";
	/** Extra that contains the ID of the array resource of names of the embedded audio files to go with the current (live) playlist */
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
	/** Extra that contains the ID of the array resource of titles for the embedded audio files to go with the current (live) playlist */
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
	/** Extra that contains the ID of the array resource of descriptions for the embedded audio files to go with the current (live) playlist */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Extra that contains the ID of the array resource of audio track type IDs for the audio files to go with the current (live) playlist */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Extra that tells the PlaylistManager to save the playlist after expanding it */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Extra that indicates the maximum age of the playlist in milliseconds */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Preferences file that holds the status */
	public static final String PREFS_STATE = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39471.PlaylistManager";
	/** Preference key of the last status */
	public static final String PREF_STATUS = "STATUS";
}
