/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported through local broadcasts, and the latest status is stored in private
 * shared preferences so other components can poll it through the static helpers. A load reads a
 * file through a Playlist.PlaylistLoader, checks its age and stores the result in the static
 * currentPlaylist. An expand builds a larger playlist from currentPlaylist plus four string-array
 * resources and can then save it, while a save writes currentPlaylist out, so both need a load or
 * setCurrentPlaylist first. A cancel intent is also caught in onStartCommand on the main thread,
 * so it can flag work the worker is already doing.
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
 * The Playlist Manager loads, expands and saves playlists on a background thread.
 * The current status is kept in shared preferences.
 */
public class Audio39553_PlaylistManager extends IntentService {
	// Constants
	private static final String		ACTION_PREFIX		= "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39553.PlaylistManager.";
	private static final String		EXTRA_PREFIX		= "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.";
	private static final String		PREFS_NAME			= "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39553.PlaylistManager";
	/**
	 * Each action routes an intent to one branch of onHandleIntent; ACTION_CANCEL is also checked
	 * earlier in onStartCommand.
	 */
	private static final String		ACTION_LOAD			= ACTION_PREFIX + "action.LOAD";
	private static final String		ACTION_EXPAND		= ACTION_PREFIX + "action.EXPAND";
	private static final String		ACTION_SAVE			= ACTION_PREFIX + "action.SAVE";
	private static final String		ACTION_CANCEL		= ACTION_PREFIX + "action.CANCEL";

	/**
	 * Results go out only through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
	 * registered in this process with the matching action hear them.
	 */
	private static final String		BROADCAST_ERROR			= ACTION_PREFIX + "broadcast.ERROR";
	private static final String		BROADCAST_PLAYLIST_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String		BROADCAST_PLAYLIST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String		BROADCAST_PLAYLIST_EXPANDED	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String		BROADCAST_PLAYLIST_SAVED	= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String		EXTRA_FILENAME				= EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
	 * the one-day default below applies.
	 */
	private static final String		EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * A missing resource id reads as 0, and getStringArray(0) throws Resources.NotFoundException,
	 * so expand callers must supply all four ids.
	 */
	private static final String		EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String		EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String		EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String		EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String		EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String		EXTRA_STATUS				= EXTRA_PREFIX + "extra.STATUS";
	private static final String		EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Single key under PREFS_NAME holding a PlaylistStatus name, written by setStatus and parsed
	 * by getStatus.
	 */
	private static final String		PREF_STATUS			= "STATUS";

	// One day
	private static final long		APPCACHE_MAX_AGE_MILLISECONDS	= 86400000L;

	/**
	 * Set in onCreate, so it exists before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager	broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread; loader is also reused for saving.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistExpander		expander;

	// The current Playlist that has been loaded or expanded
	private static Playlist				currentPlaylist;
	
	/**
	 * Static, so the playlist outlives each service instance and is shared with other classes in
	 * the same process.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio39553_PlaylistManager() {
		super("Audio39553_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save the loader is the one writing the file, so it is left alone; only a load
		// still pending or running is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Set only by a cancel intent, so once true it affects every later intent this instance
	 * handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value passed to setStatus; the broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a load or expand already running instead of waiting behind it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// Attempt to "interrupt" any intents that are currently being processed
				this.stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// PLAYLIST LOADING
			if (ACTION_LOAD.equals(action)) {
				// Written before any work so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, APPCACHE_MAX_AGE_MILLISECONDS);
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Any cancel flag, even one on an expander left from an earlier request, turns the
				// result into CANCELLED_LOADING, even if a playlist was read.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					// Notify any listeners that the playlist has been loaded
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before sending so a receiver calling getCurrentPlaylist sees the
						// new playlist.
						currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Carries the reason from loadPlaylist(): STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			}
			// PLAYLIST EXPANDING
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Use the current playlist
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlist_id = playlist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving; a null one leaves the flag as sent, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;
				
				// Checked before touching resources so a cancel sent ahead of this intent skips
				// the expand.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
					return;
				} else if (playlist != null) {
					// Expand the current playlist
					Resources resources = getResources();
					if (resources != null) {
						// A new expander per request replaces the field, so a later cancel targets
						// this one.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// The expander takes the current playlist's shuffle and repeat modes,
							// then adds the tracks from the resource arrays.
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;

							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during expand marks the expander, and this check reports it before any
				// result is published.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
					return;
				}

				if (expandedPlaylist != null) {
					// Notify listeners
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist; currentPlaylist is
					// replaced just below.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Broadcast
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Swapped before the broadcast so listeners read the expanded playlist.
						currentPlaylist = expandedPlaylist;
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Save
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			}
			// PLAYLIST SAVING
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds when this intent is handled, not when it
				// was sent.
				savePlaylist(currentPlaylist, filename);
			}
			// PLAYLIST MANAGER CANCEL
			else if (ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns the playlist only when it loads and is fresh enough. Otherwise it returns null, with
	 * the reason in status: STALE, NOT_FOUND or ERROR_LOADING. After a cancel, status stays
	 * LOADING, so onHandleIntent detects the cancel from the flags.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check the age of the playlist
					long age = now - loader.timestamp;
					// With maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms ago, age
					// exceeds the limit and the playlist is STALE. A timestamp in the future gives
					// a negative age and is also STALE. A limit of 0 accepts any age.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Called on the worker thread, before onHandleIntent sets currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Playlist is too old
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				playlist = null;
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Checks its inputs, then wraps the playlist in a new loader and writes it to filename.
	 * Success broadcasts PLAYLIST_SAVED; any IOException broadcasts an error carrying
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Kept in the loader field while status is SAVING, so onDestroy does not cancel the write.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The field is updated first, so broadcasts built afterwards carry the new value. commit()
	 * writes synchronously, so another component calling getStatus right after sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Read from preferences
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the stored status, so it reflects the last status written, including after the service
	 * has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// A maximum age of 0 means a load started this way accepts the file however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio39553_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the status field, so callers set the error status first; a null filename or id is left
	 * out rather than sent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
