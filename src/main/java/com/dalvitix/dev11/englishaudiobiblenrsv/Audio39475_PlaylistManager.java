/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and writes a status name to shared preferences
 * so that other components can poll it. A load reads a file through a loader, checks the file's
 * age, and on success makes the result the static current playlist. An expand rebuilds the current
 * playlist from four string-array resources and can go straight on to a save, and a save writes
 * the current playlist to a file. A cancel request is handled on the main thread in
 * onStartCommand, which sets flags that the worker checks after its long-running step.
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

public class Audio39475_PlaylistManager extends IntentService {

	/**
	 * Actions handled in onHandleIntent, except the cancel action, which takes effect in
	 * onStartCommand before the intent is queued.
	 */
	private static final String LOAD_PLAYLIST = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.action.LOAD";
	private static final String EXPAND_PLAYLIST = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.action.EXPAND";
	private static final String SAVE_PLAYLIST = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.action.SAVE";
	private static final String CANCEL_PLAYLIST_MANAGER = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.action.CANCEL";

	/**
	 * Actions of the local broadcasts sent back to listeners; ERROR carries the status name plus
	 * whichever of filename and playlist id are known.
	 */
	private static final String PLAYLIST_LOADED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String NAME_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), used when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * These fields are written on the worker thread and also read or written on the main thread by
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Set in onCreate, so it exists before the first intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// The current playlist is kept in a static field. It gets loaded or expanded in this service,
	// so package functions need to be able to set and retrieve it
	/**
	 * Set the current playlist to a new value
	 * 
	 * @param newPlaylist the playlist to make current
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Get the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops itself
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/*
	 * Lifecycle events of this service
	 */
	public Audio39475_PlaylistManager() {
		super("Audio39475_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader created for saving is left running, so only a pending or running load is marked
		// cancelled.
		if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// this is just here so we have a way to stop a running intent
		if (intent != null) {
			final String action = intent.getAction();

			// This runs on the main thread while onHandleIntent may be busy on the worker, so it
			// is the only path that reaches work already in progress.
			if (CANCEL_PLAYLIST_MANAGER.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still passed to the superclass, so it is queued and later reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String sourceFile = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0 here, which turns off the age check in loadPlaylist;
				// without the extra, the one-day default applies.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (sourceFile != null && !"".equals(sourceFile)) {
					final Playlist playlist = loadPlaylist(sourceFile, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as a cancel arrived is discarded and reported as
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sourceFile, null);
					} else if (playlist != null) {
						// success!
						if (playlist != null) {
							// send a broadcast so others know this happened
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The current playlist is replaced before sending, so listeners that
							// call getCurrentPlaylist on receipt see the new list.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, sourceFile);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// couldn't load playlist, so notify the caller
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// The status here was set inside loadPlaylist: NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, sourceFile);

						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// no filename was passed in
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sourceFile, null);
				}
			} else if (EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist unexpanded = getCurrentPlaylist();
				if (unexpanded != null) {
					String playlistId = unexpanded.id;
					// Get resource ids
					final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// A missing extra gives 0, which is not a valid resource id, so getStringArray
					// would throw Resources.NotFoundException for it.
					final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String destinationFile = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string turns saving off here; a missing filename is null,
					// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(destinationFile)
														&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist result = null;

					// A pending cancel stops expansion before any resources are read.
					if (cancelled) {
						// never even started as the manager is shutting down
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					} else if (unexpanded != null) {
						// Get the string arrays from resources
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it while expand is running.
							expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);

							if (expander != null) {
								// Actually expand the playlist
								String[] fileList = resources.getStringArray(files);
								String[] titleList = resources.getStringArray(titles);
								String[] descriptionList = resources.getStringArray(descriptions);
								String[] trackTypeList = resources.getStringArray(trackTypes);
								expander.title = unexpanded.title;
								expander.author = unexpanded.author;
								expander.description = unexpanded.description;
								expander.shuffleMode = unexpanded.shuffleMode;
								expander.repeatMode = unexpanded.repeatMode;
								// The four arrays are passed in this fixed order to expand, and
								// build turns the expander's state into the new playlist.
								result = expander.expand(fileList, titleList, descriptionList, trackTypeList).build();
							}
						}
					}

					// Cancellation takes priority over a built result, mirroring the load branch.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Let AudioService know this list has been expanded
						AudioService.onPlaylistExpanded(result);

						if (result != null) {
							// send a broadcast so others know this happened
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before sending, so receivers see the expanded list as
							// current.
							currentPlaylist = result;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);

							broadcastManager.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							// This runs on the same worker thread after the broadcast, so
							// PLAYLIST_EXPANDED always comes before PLAYLIST_SAVED or the save's
							// ERROR.
							savePlaylist(result, destinationFile);
						}
					} else {
						// something went wrong in the expansion!
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever is current, expanded or not; with no current playlist,
				// savePlaylist reports ERROR_SAVING.
				final Playlist expanded = getCurrentPlaylist();
				final String destinationFile = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(expanded, destinationFile);
			} else if (CANCEL_PLAYLIST_MANAGER.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Try to load a playlist from a local file.
	 *
	 * @param uri    the file to load.
	 * @param maxAge maximum age in ms; an older playlist is considered stale (only checked when > 0)
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(final String uri, final long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The clock is read before the file, so the age is measured from when the load
				// began.
				final long now = System.currentTimeMillis();

				loader.load(Audio39475_PlaylistManager.this, uri);

				// Despite its name, this is the playlist's age in ms: a timestamp 5,000 ms before
				// now gives 5,000. With maxAge 86,400,000 the playlist is fresh, and a timestamp
				// later than now gives a negative value, which counts as stale.
				final long created = now - loader.timestamp;
				// A cancelled load leaves the status at LOADING, and onHandleIntent then sets
				// CANCELLED_LOADING; a failed load is marked ERROR_LOADING here.
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed: nothing to return
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else if (maxAge > 0 && (created < 0 || created > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.toPlaylist(Audio39475_PlaylistManager.this);

					// Only this branch returns a playlist, and every other path leaves a status
					// that onHandleIntent puts in its broadcast.
					setStatus(PlaylistStatus.FRESH);

					// Now that we've loaded this list, update it in AudioService
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				// cannot find the file
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				// generic error
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Writes the playlist through a loader built from it. A null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and an ERROR broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the shared field, which onDestroy leaves uncancelled while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);

				// send a broadcast so others know this happened
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				broadcast.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				// generic error
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Records the new status and stores it in the shared preferences.
	 *
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The in-memory value is what broadcasts report, and the stored copy is what the static
		// getStatus reads from other components.
		status = newStatus;

		SharedPreferences settings = getSharedPreferences(NAME_PREFIX, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				// commit writes synchronously on this worker thread and returns only after the
				// value is stored.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(NAME_PREFIX, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		// Reads only the stored status, so it can be called without a reference to a running
		// service.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check, so the file is loaded whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_PLAYLIST, null, context, Audio39475_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private void broadcastError(String filename, String playlistId) {
		// notify the caller
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The status is read when the broadcast is built, which is why every caller sets it first.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	public static String getNamePrefix() {
		// bundle ID plus classname should be unique
		return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.";
	}
}
