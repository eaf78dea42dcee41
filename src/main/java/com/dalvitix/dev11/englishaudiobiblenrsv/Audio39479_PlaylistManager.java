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
 * IntentService handles queued intents one at a time on a single worker thread. ACTION_CANCEL is
 * caught in onStartCommand on the main thread so it can reach work that is already running.
 */
public class Audio39479_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes these and onStartCommand and onDestroy read or
	 * change them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which is destroyed once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only ever set to true, so once cancelled this instance reports every later load or expand as
	 * cancelled. A new instance starts false.
	 */
	private volatile boolean cancelled;

	private static final String ACTION_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39479.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String PREFERENCES_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39479.PlaylistManager";

	private static final String EXTRA_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MSEC = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio39479_PlaylistManager() {
		super("Audio39479_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file write is not cut off; loads and expansions are
		// cancelled.
		if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// If any loader or list builder is running, cancel it
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it because no branch
		// matches its action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default max age is 86400000 ms, which is 24 hours. createLoadIntent always passes 0,
			// which turns the age check off.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MSEC, 86400000L);
			if (filename != null && !"".equals(filename)) {
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Cancel can arrive while loadPlaylist is running, so all three flags are checked
				// before anything is reported. A cancelled load is reported as an error even if a
				// playlist was read.
				if (!cancelled
				 && (fileLoader == null || !fileLoader.isCancelled())
				 && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(Audio39479_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(Audio39479_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, e.g. STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist current = getCurrentPlaylist();
			if (current != null) {
				final String currentPlaylistId = current.id;

				// A missing id defaults to 0, and getStringArray throws
				// Resources.NotFoundException for 0, so all four ids must be supplied.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces no save. A null filename still passes through, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else if (current != null) {
					final Resources resources = getResources();
					if (resources != null) {
						playlistBuilder = new Playlist.PlaylistExpander(current.id, current.title);
						if (playlistBuilder != null) {
							final String[] files = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descriptions = resources.getStringArray(descriptionsResourceId);
							final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							playlistBuilder.shuffleMode = current.shuffleMode;
							playlistBuilder.repeatMode = current.repeatMode;
							expandedPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked first, so a cancelled expansion is reported as cancelled
				// even if build returned a playlist.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist. currentPlaylist is
					// replaced with the expanded one just below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(Audio39479_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the shared currentPlaylist. A null playlist or missing filename ends in an
			// ERROR_SAVING broadcast.
			savePlaylist(
					currentPlaylist
					, intent.getStringExtra(EXTRA_FILENAME)
					);
		}
	}

	/**
	 * Loads a Playlist from the specified file in the application's private
	 * storage area.  If no playlist file exists or it is older than
	 * maxAgeTimeMillis (in milliseconds), or if an error occurs while
	 * attempting to load the file, this method will return null (and
	 * implicitly set the PlaylistStatus to something other than
	 * PlaylistStatus.FRESH).
	 * @param filename The filename of the playlist file to load.
	 * @param maxAgeTimeMillis The age in milliseconds that the playlist
	 * file's date must not exceed; if this age is exceeded, the date will
	 * be considered stale and the playlist will not be loaded.  A value of
	 * zero or less disables the check.
	 * @return A valid Playlist object if everything loaded properly, otherwise
	 * null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeTimeMillis) {
		// Initialize the loader
		fileLoader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
		if (fileLoader != null) {
			// load the playlist file
			try {
				// Make sure the playlist file is fresh
				final long timeNow = System.currentTimeMillis();
				fileLoader.load(this, filename);
				// If open was cancelled or flagged an error, null is returned and the status stays
				// LOADING on a cancel and becomes ERROR_LOADING on an error.
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					final long timeLastModified = fileLoader.timestamp;
					final long timeDiff = timeNow - timeLastModified;
					// With a max age of 86400000 and a file modified 90000000 ms ago, the file is
					// stale. A modification time in the future also counts as stale.
					final boolean isFresh = (maxAgeTimeMillis <= 0 || (timeDiff >= 0 && timeDiff <= maxAgeTimeMillis));
					if (isFresh) {
						loadedPlaylist = fileLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// Must precede the IOException catch because FileNotFoundException is a subclass
				// of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing fileLoader lets onDestroy see that a save is running.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(Audio39479_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				// Returning here skips the error status and broadcast below. Every path sends
				// exactly one broadcast: saved or error.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the manager's status and saves it to shared preferences for
	 * later retrieval.
	 * @param playlistStatus The new playlist status
	 */
	private void setStatus(final PlaylistStatus playlistStatus) {
		// The status is also persisted so activities can read it through getStatus without talking
		// to the service.
		status = playlistStatus;
		final SharedPreferences playlistPreferences = getSharedPreferences(
			PREFERENCES_NAME
			, MODE_PRIVATE
			);
		if (playlistPreferences != null) {
			final SharedPreferences.Editor prefsEditor = playlistPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", playlistStatus.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before any broadcast that follows.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Retrieves the status of the playlist manager if there is one (i.e. it
	 * has been set at least once), otherwise PlaylistStatus.UNKNOWN is
	 * returned.
	 * @param context The ContextWrapper (e.g., an Activity instance)
	 * @return The current playlist status, or PlaylistStatus.UNKNOWN if the
	 * status is unknown (i.e. it has never been set).
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// By default, assumes the status is unknown
		PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences managerPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (managerPreferences != null) {
			// If there is a status in the shared preferences for the manager,
			// then return it.
			if (managerPreferences.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name no longer matches a
				// PlaylistStatus constant, e.g. after renaming one.
				returnedStatus = PlaylistStatus.valueOf(
					managerPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
					);
			}
		}
		return returnedStatus;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
			 || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		// Create the intent to pass to the service to start loading the
		// playlist file
		final Intent intent = new Intent(
				Audio39479_PlaylistManager.ACTION_LOAD,
				null, context,
				Audio39479_PlaylistManager.class
				);
		// Tell the service which file to load
		intent.putExtra(EXTRA_FILENAME, filename);
		// Add an extra to indicate that the file we load should not be
		// considered stale
		intent.putExtra(EXTRA_MAX_AGE_MSEC, (long)0);
		return intent;
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Audio39479_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included. Filename and playlist id are added only when non-null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

}
