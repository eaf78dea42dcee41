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
 * The IntentService that handles loading, expanding and saving playlists.
 * Has functionality for the following tasks:
 * 1. load a playlist from internal storage
 * 2. expand a playlist from resource arrays
 * 3. save a playlist to internal storage (can be triggered after expanding)
 * 4. check the current status of loading/saving/expanding a playlist
 */
public class Audio39506_PlaylistManager extends IntentService {	
	
	/**
	 * Returns the namespace prefix for the action and broadcast strings.
	 */
    public static String getPrefix() {
		return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.";
	}

	/**
	 * Held statically so the latest playlist outlives this service, which IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;
    
	/**
	 * Volatile because cancels arrive on the main thread through onStartCommand and onDestroy,
	 * while loads and saves run on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
    private volatile Playlist.PlaylistExpander expander;
    
    private volatile boolean cancelled;
    
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Mirrored into shared preferences by setStatus, so other components can read it through
     * getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio39506_PlaylistManager() {
		super("Audio39506_PlaylistManager");
	}
	
	/**
	 * Set the current single instance of a playlist.
	 * This should be the latest one loaded, expanded, changed, etc.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Get the current single instance of a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader field is also used by savePlaylist, so it is not cancelled while the status
		// is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null) {
			// Try to cancel
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			// Try to cancel
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handle cancel requests
			final String action = intent.getAction();
			// Cancel is handled here on the main thread, because onHandleIntent runs intents one
			// at a time and would see a queued cancel only after the running job finished.
			if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing resets this flag, so it stays true until this service instance is
				// destroyed.
				cancelled = true;
				if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				if (expander != null) { expander.cancel(); }
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		final String action = intent.getAction();
		if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(
					"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
			// A missing extra defaults to 24 hours (86,400,000 ms), while 0 or less turns the age
			// check off.
			final long maxAgeMillisecs = intent.getLongExtra(
					"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60L*60*1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Load the playlist
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// Try to cancel
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Respond to the UI
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting so that receivers calling getCurrentPlaylist get the
					// new playlist.
					Audio39506_PlaylistManager.setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(
							"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra(
							"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// Broadcast
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
						"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(
						"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra(
						"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		
		} else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works on the current playlist, so a playlist must have been loaded or set
			// first.
			final Playlist current = Audio39506_PlaylistManager.currentPlaylist; 
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			final String cancelPlaylistId = current.id;
			// All four resource ids must be supplied, because the default 0 is not a valid id and
			// getStringArray throws Resources.NotFoundException for it.
			final int filesResId =
				intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId =
				intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId =
				intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId =
				intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename =
				intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, but savePlaylist then rejects it and broadcasts
			// ERROR_SAVING.
			final boolean save =
				!"".equals(filename) && intent.getBooleanExtra(
						"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			} else if (current != null) {
				Resources resources = this.getResources();
				if (resources != null) {
					// Expand the current playlist
					expander = new Playlist.PlaylistExpander(current.id, current.title);
					if (expander != null) {
						final String[] filenames = resources.getStringArray(
								filesResId);
						final String[] titles = resources.getStringArray(
								titlesResId);
						final String[] descriptions = resources.getStringArray(
								descriptionsResId);
						final String[] trackTypes = resources.getStringArray(
								trackTypesResId);
						expander.shuffleMode = current.shuffleMode;
						expander.repeatMode = current.repeatMode;
						playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after expanding because a cancel can arrive while expand runs.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, cancelPlaylistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is passed the expanded result.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio39506_PlaylistManager.setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(
							"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs after the expanded broadcast, so the status moves EXPANDED,
				// SAVING, then SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, cancelPlaylistId);
			}
			
		} else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist current = Audio39506_PlaylistManager.currentPlaylist; 
			final String filename =
				intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
			// If there is no current playlist, this broadcasts ERROR_SAVING.
			savePlaylist(current, filename);
			
		} else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Load the specified saved playlist from internal storage.
	 * @param filename Name of the saved playlist file to load
	 * @param maxAgeMillisecs For stale playlists
	 * @return the loaded playlist, or null if it was not loaded or is stale
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
		
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the age.
				final long currentTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status at LOADING; one that failed
				// without throwing returns null with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A negative age, where the saved time is later than now, counts as stale when
					// a max age is set. For example, with a max of 86,400,000 a playlist saved
					// 90,000,000 ms ago is stale.
					final long ageMillisecs =
						currentTimeMillisecs - loader.timestamp;
					// If there was no given max age then just assume that the
					// playlist is fresh. Otherwise, check how old the saved
					// playlist is.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						// Fresh
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is notified before the caller checks for a cancel, so it
						// gets the playlist even if the load is later reported as cancelled.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						// Stale
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Save the playlist to internal storage and broadcast the result.
	 * 
	 * @param playlist the playlist to save
	 * @param filename name of the playlist file to save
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
				
				// Broadcast
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
						"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
						filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				
				// Returning here skips the error broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached when the playlist or filename is invalid, or when the save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Set the current status and store it in the shared preferences.
	 * 
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings =
			getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager",
					Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// value immediately.
				editor.commit(); // Commit changes
			}
		}
	}
	
	/**
	 * Get the current playlist status.	 
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences settings = context.getSharedPreferences(
				"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String s = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no constant,
				// for example after a constant is renamed.
				status = PlaylistStatus.valueOf(s);
			}
		}
		return status;
	}
	
	/**
	 * Check whether or not the service is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		if (status != null) {	   				
			if (status == PlaylistStatus.EXPANDING) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Check whether or not the service is loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		if (status != null) {	   				
			if (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Check whether or not the service is saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		if (status != null) {	   				
			if (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Helper method to create a load intent. This exists simply to make
	 * intent creation consistent across classes that use the service.
	 * @param context
	 * @param filename
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(
				"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.action.LOAD", null,
				context, Audio39506_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check, so any saved copy loads.
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Broadcast an error with the current status and, if given, the
	 * filename and playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39506.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports this.status, so callers must set the status before calling.
		broadcastIntent.putExtra(
				"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
}
