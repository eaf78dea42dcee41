/*
 * A background service that loads, expands and saves playlists one request at a time and reports
 * each outcome through in-process local broadcasts. Cancel requests are caught in onStartCommand
 * on the main thread, which sets a flag and cancels the active loader or expander; onHandleIntent
 * then runs load, expand or save in turn on the worker thread. A static current playlist is shared
 * across service instances: load and expand results replace it, while expand and save read it, so
 * either needs an earlier load or a call to setCurrentPlaylist. Each status set through setStatus
 * is also committed to shared preferences, so other components can query it through the static
 * status helpers.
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

public class Audio39497_PlaylistManager extends IntentService {
	
	/**
	 * Actions and broadcasts use this prefix, but the extras below use a different literal without
	 * the Audio39497 segment, so receivers must use the extra constants rather than build names
	 * from this prefix.
	 */
	protected static final String ACTION_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39497.PlaylistManager.";
	
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// extras for filename and max age
	public static final String EXTRA_FILENAME = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
	/**
	 * When absent, onHandleIntent uses 86400000 ms; zero or a negative value turns the age check
	 * off in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_STATUS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";

	/**
	 * Takes effect only when the filename extra is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// sent when a playlist is finished loading
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String PREFS_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39497.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these tasks on the worker thread; fileTask holds the loader for both loading and
	 * saving.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;

	/**
	 * Static so the result outlives the service instance; the loaded and expanded broadcasts
	 * replace it just before sending.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrored into shared preferences by setStatus; the not-loaded and error broadcasts send its
	 * name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio39497_PlaylistManager() {
		super("Audio39497_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio39497_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is left alone while saving, so a save in progress is not cut off by destruction.
	 */
	@Override
	public void onDestroy() {
		// cancel unfinished loading and expanding operations
		if ((status != PlaylistStatus.SAVING) 
			&& (fileTask != null) 
			&& (fileTask.isPending() || fileTask.isRunning())) {
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) return super.onStartCommand(intent, flags, startId);

		String action = intent.getAction();
		// Handled before the intent is queued, because onHandleIntent handles intents one after
		// another and would reach a cancel only after a long load or expand had finished.
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (fileTask != null) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		Playlist result = null;

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// get filename and cache max age from extras
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a file older than one day counts as stale.
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
			
			// load file
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);				
				return;
			}
			result = loadPlaylist(filename, maxAgeMilliseconds);
			
			// don't broadcast if stopped or cancelled
			if (cancelled || (fileTask != null) && (fileTask.isCancelled()) 
						|| (expandTask != null) && (expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// send intent to notify listeners of loaded playlist
			if (result != null) {
				sendPlaylistLoadedBroadcast(filename, result);
			} else {
				sendPlaylistNotLoadedBroadcast(filename);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Reads the shared playlist once, so a load broadcast that replaces it during the
			// expand does not change what is expanded.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				// nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// get resource IDs for track information
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// get the filename to save to after expanding
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this test; for example, no filename with the flag set
			// to true makes this true, and savePlaylist then rejects the null with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// load data from resources
			String[] filenames = null;
			String[] titles = null;
			String[] descriptions = null; 
			String[] trackTypes = null;
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					// The expander starts with the current playlist's id and title, and the lines
					// below copy its other metadata so the expanded playlist keeps them.
					expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					
					if (expandTask != null) {
						filenames = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						trackTypes = res.getStringArray(trackTypesResId);

						expandTask.description = playlist.description;
						expandTask.author = playlist.author;
						expandTask.shuffleMode = playlist.shuffleMode;
						expandTask.repeatMode = playlist.repeatMode;
						
						// The result combines the track arrays from resources with the
						result = expandTask.expand(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// don't broadcast if stopped or cancelled
			if ((expandTask != null) && (expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// send intent to notify listeners of finished playlist
			if (result != null) {
				// The order sets EXPANDED, then notifies AudioService, then the broadcast replaces
				// currentPlaylist, and only then is the result saved.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(result);
				sendPlaylistExpandedBroadcast(result);

				// save to file
				if (saveAfterExpanding) {
					savePlaylist(result, filename);
				}
			} else  {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
				
		} else if (ACTION_SAVE.equals(action)) {
			// Setting SAVING first makes onDestroy leave the loader running; a null current
			// playlist ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			// save to file
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Returns a parsed playlist only when the file is fresh. It returns null when the file is
	 * stale, not found, fails with an I/O error, or the loader reports cancelled or failed, and
	 * it sets a matching status except on a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		fileTask = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (fileTask != null) {
			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// age.
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				// A cancelled loader that has not failed sets no status here, so LOADING stays and
				// the caller's cancel check reports it.
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					long ageMilliseconds = now - fileTask.timestamp;
					// Example: with a maximum of 86400000 and a timestamp 3600000 ms before now,
					// the age is 3600000 and the playlist is FRESH; a timestamp after now gives a
					// negative age and STALE.
					if ((maxAgeMilliseconds <= 0) // zero or negative means no max age
						|| ((ageMilliseconds >= 0) // check if in the past and within max age
								&& (ageMilliseconds <= maxAgeMilliseconds))) {
												
						result = fileTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only AudioService is told here; currentPlaylist and listeners are
						// updated afterwards by sendPlaylistLoadedBroadcast.
						AudioService.onPlaylistLoaded(result);
						return result;
					}
					
					setStatus(PlaylistStatus.STALE);
				} else if (fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// save to file
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);		
		// Stored in the shared field so onDestroy and the cancel action find the save task as
		// well.
		fileTask = new Playlist.PlaylistLoader(playlist);
		if (fileTask == null) {
			return;
		}
		try {
			fileTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSavedBroadcast(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the in-memory status and the stored copy the same, because broadcasts read the field
	 * while other components read preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// update in settings
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings == null) return;
		
		SharedPreferences.Editor prefEditor = settings.edit();
		if (prefEditor == null) return;
		
		prefEditor.putString(PREF_STATUS, status.name());
		// commit writes synchronously, so getStatus called from elsewhere sees the new value as
		// soon as this returns.
		prefEditor.commit();
	}
	
	/**
	 * Reads preferences rather than the instance field, so it works from any component without a
	 * running service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((settings != null) && settings.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			currentStatus = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return currentStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING)
				|| (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING)
				|| (currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 turns off the freshness check, so any file the loader reads without failing
	 * becomes FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, 
				null, context, Audio39497_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}
	
	private void sendPlaylistLoadedBroadcast(final String filename, Playlist playlist) {
		// send intent to notify listeners of the loaded playlist
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver that calls getCurrentPlaylist sees the loaded
		// playlist; the playlist must be non-null for the id lookup.
		Audio39497_PlaylistManager.currentPlaylist = playlist;
		responseIntent.putExtra(EXTRA_FILENAME, filename);
		responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(responseIntent);	
	}
	

	private void sendPlaylistExpandedBroadcast(Playlist playlist) {
		// send intent to notify listeners of the expanded playlist
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaces the shared playlist with the expanded one before listeners hear of it.
		Audio39497_PlaylistManager.currentPlaylist = playlist;
		responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(responseIntent);	
	}
	

	private void sendPlaylistSavedBroadcast(String filename) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(responseIntent);	
	}

	private void sendPlaylistNotLoadedBroadcast(String filename) {
		// send intent to notify listeners that the playlist could not be loaded
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Lets listeners tell a stale file from a missing or unreadable one.
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		responseIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(responseIntent);
	}

	/**
	 * The status extra is whatever was set just before the call, for example CANCELLED_LOADING or
	 * ERROR_SAVING; null filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		// send intent to notify listeners of an error, with the current status
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			responseIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(responseIntent);
	}

}
