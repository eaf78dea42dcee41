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
 * An {@link android.app.IntentService} subclass that loads, expands and saves
 * playlists on a separate handler thread.
 */
public class Audio39550_PlaylistManager extends IntentService {
	// -------------------------------------------------------------------------
	// Constants
	// -------------------------------------------------------------------------

	/** The prefix for the package name. */
	private static final String PACKAGE_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39550.PlaylistManager.";

	/** The prefix for defining actions. */
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + "action.";

	/** The prefix for defining extras. */
	private static final String EXTRA_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.";

	/** The extra for the playlist ID. */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/** The extra for the file name. */
	public static final String EXTRA_FNAME = EXTRA_PREFIX + "FILENAME";

	/** The extra for the maximum age of the playlist, in milliseconds. */
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/** The extra for determining whether or not to save the playlist after expanding it. */
	public static final String EXTRA_SAVE_AFTER_EXPANSION = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/** The extra for the loading result. */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/** The extra for the String array resource ID containing the list of track base names. */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	/** The extra for the String array resource ID containing the track titles. */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	/** The extra for the String array resource ID containing the tracks' descriptions. */
	public static final String EXTRA_DESCS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/** The extra for the String array resource ID containing the list of track types. */
	public static final String EXTRA_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/** The Action to load playlist data. */
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "LOAD";

	/** The Action to expand the entries in a playlist. */
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "EXPAND";

	/**
	 * The Action to save playlist data.</p>
	 * 
	 * To use this action, you must include the following extra:</p>
	 * 
	 * {@link #EXTRA_FNAME}
	 */
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "SAVE";

	/** The Action to cancel a load or expand action. */
	public static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "CANCEL";

	/** The Action to broadcast that the playlist has been loaded. */
	public static final String PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

	/** The Action to broadcast that the playlist has not been loaded. */
	public static final String PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/** The Action to broadcast that the playlist has been expanded. */
	public static final String PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/** The Action to broadcast that the playlist has been saved. */
	public static final String PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

	/** The Action to broadcast that an error occured. */
	public static final String ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	// -------------------------------------------------------------------------
	// Fields
	// -------------------------------------------------------------------------

	/** The current status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The current broadcaster. */
	private LocalBroadcastManager broadcaster;

	/** The current loader. */
	private volatile Playlist.PlaylistLoader loader;

	/** The current expander. */
	private volatile Playlist.PlaylistExpander expander;

	/** Flag indicating whether the load or expand operation was cancelled. */
	private volatile boolean cancelled;

	// =========================================================================
	// Current playlist data
	// =========================================================================
	/** The current playlist. */
	private static Playlist currentPlaylist;


	/**
	 * Sets the new current playlist.
	 * 
	 * @param playlist the current playlist
	 */
	static void setCurrentPlaylist(
			final Playlist playlist) {
		// Held statically so the playlist outlives this service, which stops itself once its
		// intent queue is empty.
		currentPlaylist = playlist;
	}


	/**
	 * Gets the current playlist.
	 * 
	 * @return the playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Creates a new instance of this <code>Audio39550_PlaylistManager</code>.
	 */
	public Audio39550_PlaylistManager() {
		// IntentService uses this name for its worker thread, where onHandleIntent runs one intent
		// at a time.
		super("Audio39550_PlaylistManager");
	}

	// -------------------------------------------------------------------------
	// Lifecycle-related methods
	// -------------------------------------------------------------------------

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast below uses this, so broadcasting only works after onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed; only a load or an
		// expansion is.
		if (this.status != PlaylistStatus.SAVING) {
			// Cancel the loader, if necessary.
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel the expander, if necessary.
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}


	/**
	 * Gets the package prefix.
	 * 
	 * @return the PACKAGE_PREFIX
	 */
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}


	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(
			final Intent intent,
			final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// If the cancel action has been requested, then cancel the load.
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// onStartCommand runs on the main thread, so the cancel takes effect while the
				// worker thread is still busy with an earlier intent. The volatile fields make the
				// change visible to that thread.
				cancelled = true;

				// Cancel the loader, if necessary.
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				// Cancel the expander, if necessary.
				if (expander != null)
					expander.cancel();

				// Stopping the service leads to onDestroy, which also cancels any loader or
				// expander still working.
				this.stopSelf();
			}
		}

		// The cancel intent is still queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(
			final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FNAME);
				// With no max-age extra, a playlist older than 86,400,000 ms (24 hours) counts as
				// stale.
				final long maxTrackAge = intent.getLongExtra(EXTRA_MAX_AGE,
						86400000L);

				// A null or empty filename is reported as ERROR_LOADING without trying to load.
				if ((filename != null) && !"".equals(filename)) {
					// loadPlaylist sets the status itself. Cancellation is checked afterwards, so
					// a cancelled run reports an error even if data was read.
					final Playlist chart = loadPlaylist(filename,
							maxTrackAge);

					// If the cancel action has been requested, then set the
					// status to CANCELLED_LOADING and terminate the thread.
					if (cancelled || ((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// If the playlist wasn't loaded, then broadcast this event.
					else if (chart == null) {
						// Broadcast that the playlist was not loaded.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
						// If the loader failed without throwing, it is set to ERROR_LOADING here.
						if (status == PlaylistStatus.LOADING) {
							setStatus(PlaylistStatus.ERROR_LOADING);
						}
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FNAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					else {
						if (chart != null) {
							// Notify everyone that the data has been loaded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Set the current values.
							Audio39550_PlaylistManager.currentPlaylist = chart;

							// currentPlaylist is assigned before sending, so receivers calling
							// getCurrentPlaylist() see the loaded chart.
							broadcastIntent.putExtra(EXTRA_FNAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, chart.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// If the expand action has been requested, then expand the playlist data.
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier load. If there is none,
				// ERROR_EXPANDING is broadcast with no playlist ID.
				final Playlist chart = currentPlaylist;
				String filename = null;
				String playlistId = null;

				if (chart != null) {
					playlistId = chart.id;
					// All four resource extras are required. A missing one defaults to 0, which is
					// never a valid resource ID, and getStringArray throws
					// Resources.NotFoundException.
					final int baseNameResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResID = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
					final int typeResID = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FNAME);
					// A null filename passes this check. If saving is requested, savePlaylist then
					// rejects the null name and reports ERROR_SAVING.
					final boolean shouldSaveAfterExpanding = !"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);
					Playlist newChart = null;

					// If the cancel action has been requested, then set the status
					// to CANCELLED_EXPANDING and skip the expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								chart.id);
						return;
					}
					else if (chart != null) {
						final Resources res = this.getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(chart.id, chart.title);

							if (expander != null) {
								final String[] baseNames = res
										.getStringArray(baseNameResID);
								final String[] titles = res
										.getStringArray(titleResID);
								final String descriptions[] = res
										.getStringArray(descResID);
								final String[] types = res
										.getStringArray(typeResID);

								expander.shuffleMode = chart.shuffleMode;
								expander.repeatMode = chart.repeatMode;

								// Expand the entries and build the playlist object.
								newChart = expander
										.expand(baseNames, titles,
												descriptions, types)
										.build();
							}
						}
					}

					// Cancellation is checked before the result, so anything a cancelled expander
					// built is discarded.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								playlistId);
						return;
					}
					else if (newChart != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Pass the playlist that was expanded to the audio service.
						AudioService.onPlaylistExpanded(newChart);

						if (newChart != null) {
							// Notify everyone that the data has been expanded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set the current values.
							Audio39550_PlaylistManager.currentPlaylist = newChart;
							// currentPlaylist is replaced before the broadcast, in the same order
							// as after a load.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newChart.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Saving runs on this same worker thread after the broadcast and moves the
						// status on to SAVING, then SAVED or ERROR_SAVING.
						if (shouldSaveAfterExpanding)
							savePlaylist(newChart, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,
								playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// If the save action has been requested, then save the playlist data.
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. A null playlist or a missing filename ends
				// in ERROR_SAVING.
				final Playlist chart = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FNAME);

				savePlaylist(chart, filename);
			}
			// If the cancel action has been requested, then cancel the load.
			else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Do nothing.  This is handled by the onStartCommand() event handler.
			}
		}
	}


	/**
	 * Loads the playlist.
	 * 
	 * @param filename the filename
	 * @param maxTrackAge the max track age
	 * 
	 * @return the playlist
	 */
	private Playlist loadPlaylist(
			final String filename,
			final long maxTrackAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			// The time is taken before loading, so time spent reading the file does not count
			// towards the age.
			long timestamp = System.currentTimeMillis();

			try {
				// Try loading the playlist into memory.
				loader.load(this, filename);

				// Only go on if the loader was neither cancelled nor failed.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: max age 86,400,000 and a saved timestamp 25 hours old gives an age
					// of 90,000,000, so the playlist is STALE. A max age of 0 or less turns the
					// check off. A negative age (a timestamp in the future) counts as stale.
					final long age = timestamp - loader.timestamp;

					// If the playlist exceeds the maximum age, then signal
					// that the data is considered to be stale.
					if ((maxTrackAge > 0) && ((age < 0) || (age > maxTrackAge))) {
						// No playlist is built, so the caller broadcasts PLAYLIST_NOT_LOADED with
						// status STALE.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Build the playlist and pass it to the audio service.
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service receives the playlist before currentPlaylist is set
						// and before PLAYLIST_LOADED is broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch (final FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be told apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Save playlist.
	 * 
	 * @param playlist the playlist
	 * @param filename the filename
	 */
	private void savePlaylist(
			final Playlist playlist,
			final String filename) {
		// Invalid input skips to the ERROR_SAVING path below.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			Intent broadcastIntent;
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a later cancel or onDestroy refers to this saver
			// instead of the earlier loader.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
				return;

			try {
				loader.save(this, filename);

				// If the playlist was saved, then broadcast this event. Otherwise,
				// signal an error.
				setStatus(PlaylistStatus.SAVED);
				broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FNAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				// Returning here skips the error path. Reaching the end of the method means bad
				// input or an IOException.
				return;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Sets the status.
	 * 
	 * @param newStatus the new status
	 */
	private void setStatus(
			final PlaylistStatus newStatus) {
		// The status is kept in memory and in private preferences, so the static getStatus can
		// read it without a service instance. The preferences file is named after PACKAGE_PREFIX
		// without its trailing dot. commit() writes synchronously, so the new value is readable
		// once this method returns.
		this.status = newStatus;

		// Read the settings from private application data.
		final SharedPreferences sharedPrefs = getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {
				// Save the new status.
				editor.putString("STATUS",
						newStatus.name());
				editor.commit();
			}
		}
	}


	/**
	 * Gets the status.
	 * 
	 * @param c the context
	 * 
	 * @return the status
	 */
	static PlaylistStatus getStatus(
			final ContextWrapper c) {
		// If nothing is stored the result is UNKNOWN. A stored name that matches no PlaylistStatus
		// makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Read the settings from private application data.
		final SharedPreferences sharedPrefs = c.getSharedPreferences(PACKAGE_PREFIX.substring(0,
				PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);

		// Get the saved status.
		if ((sharedPrefs != null) &&
				sharedPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPrefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}


	/**
	 * Checks if is expanding.
	 * 
	 * @param c the context
	 * @return true or false
	 */
	static boolean isExpanding(
			final ContextWrapper c) {
		// Reads the persisted status, so this works from any component, whether or not the service
		// is running.
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}


	/**
	 * Checks if is loading or expanding.
	 * 
	 * @param c the context
	 * @return true or false
	 */
	static boolean isLoadingOrExpanding(
			final ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Checks if is saving or expanding.
	 * 
	 * @param c the context
	 * @return true or false
	 */
	static boolean isSavingOrExpanding(
			final ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Creates a new intent to launch the service to load a playlist.
	 * 
	 * @param context the context
	 * @param filename the filename
	 * @return the intent
	 */
	static Intent loadIntent(
			final Context context,
			final String filename) {
		final Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio39550_PlaylistManager.class);
		i.putExtra(EXTRA_FNAME, filename);
		// A max age of 0 turns off the staleness check, so loads started through this intent
		// accept a playlist of any age.
		i.putExtra(EXTRA_MAX_AGE, 0L);
		return i;
	}


	/**
	 * Broadcast error.
	 * 
	 * @param filename the filename, or null
	 * @param playlistId the playlist ID, or null
	 */
	private void broadcastError(
			final String filename,
			final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name; receivers compare it against PlaylistStatus names.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FNAME, filename);

		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(broadcastIntent);
	}
}
