/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, while
 * cancellation arrives on the main thread through onStartCommand. Results go out as local
 * broadcasts. A static field holds the current playlist: load and expand replace it, and save
 * reads it. Each step records a PlaylistStatus both in a field and in shared preferences, so other
 * components can check progress through the static helpers without a service instance. EXPAND and
 * SAVE work on the loaded playlist and report an error when there is none, so a LOAD must come
 * first.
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

public class Audio39491_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it and onDestroy, on the main thread, reads it to
	 * decide whether the loader may be cancelled.
	 */
	private volatile PlaylistStatus					status					= PlaylistStatus.UNKNOWN;
	private volatile boolean						cancelled;
	/**
	 * Holds whichever loader ran last, for a load or a save; the main thread reaches it through
	 * this field to cancel it mid-job.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistExpander		expander;
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of the two
	 * accessors below.
	 */
	private static Playlist							loadedPlaylist;
	private LocalBroadcastManager					broadcastManager;
	
	// *********************************************************************************************
	// * Constructors
	// *********************************************************************************************
	
	public Audio39491_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio39491_PlaylistManager");
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	// *********************************************************************************************
	// * Overridden IntentService Methods
	// *********************************************************************************************
	
	@Override public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy() {
		// While saving, the loader field holds a save loader, so it is left alone here and only a
		// pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach a job the worker
	 * thread is running now. The CANCEL intent is still queued by the super call, and
	 * onHandleIntent then ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist;
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				// Cancellation wins over any result. The check covers the flag set by CANCEL and
				// the cancelled state of either worker object.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast, so a receiver that calls
						// getLoadedPlaylist sees the new playlist.
						loadedPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME        , fileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID     , playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// The status extra tells receivers why there is no playlist. It is STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent errorIntent = new Intent();
					errorIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra(EXTRA_STATUS        , status.name());
					errorIntent.putExtra(EXTRA_FILENAME      , fileName);
					broadcastManager.sendBroadcast(errorIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expands whatever the last LOAD or EXPAND left here. With nothing loaded,
				// newPlaylist stays null and the job ends as ERROR_EXPANDING with no playlist id.
				Playlist	thisPlaylist	= loadedPlaylist;
				Playlist	newPlaylist		= null;
				String		id				= null;
				boolean		save			= false;
				
				if (thisPlaylist != null) {
					id = thisPlaylist.id;
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					
					// Absent extras fall back to 0, so each of the four extras must name a string
					// array resource for getStringArray to return one.
					int fileArrayId        = intent.getIntExtra(EXTRA_FILES_RES_ID       , 0);
					int titleArrayId       = intent.getIntExtra(EXTRA_TITLES_RES_ID      , 0);
					int descriptionArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeArrayId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID , 0);
					
					// A missing filename still sets save. savePlaylist then rejects the null name
					// and reports ERROR_SAVING.
					if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						save = true;
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylist.id);
						return;
					} else if (thisPlaylist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.title);
							if (expander != null) {
								String[] files			= resources.getStringArray(fileArrayId);
								String[] titles			= resources.getStringArray(titleArrayId);
								String[] descriptions	= resources.getStringArray(descriptionArrayId);
								String[] trackTypes		= resources.getStringArray(trackTypeArrayId);
								
								// The expanded playlist keeps the metadata and the play modes of
								// the playlist it was built from.
								expander.title			= thisPlaylist.title;
								expander.description	= thisPlaylist.description;
								expander.author			= thisPlaylist.author;
								expander.shuffleMode	= thisPlaylist.shuffleMode;
								expander.repeatMode		= thisPlaylist.repeatMode;
								
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// A cancel during expand reports CANCELLED_EXPANDING even when a new playlist was
				// built.
				if (thisPlaylist != null && expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told before loadedPlaylist is replaced and before the
					// broadcast goes out.
					AudioService.onPlaylistExpanded(newPlaylist);
					
					if (newPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = newPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					// Saving runs after the expanded broadcast, so receivers hear EXPANDED first
					// and then SAVED or an error.
					if (save) {
						savePlaylist(newPlaylist, intent.getStringExtra(EXTRA_FILENAME));
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the current static playlist. A null playlist or filename ends as
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	// *********************************************************************************************
	// * Private Methods
	// *********************************************************************************************
	
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				
				loader.load(this, fileName);
				
				// A cancelled or failed load returns null; a cancel leaves status as LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - loader.timestamp;

					// The file is accepted when maxAge is 0 or less, or when 0 <= age <= maxAge.
					// For example, with maxAge 86400000, a timestamp 2 hours old gives age 7200000
					// and counts as FRESH. At 25 hours the age is 90000000, which is over the
					// limit, so it is STALE. A timestamp in the future gives a negative age and is
					// also STALE.
					if (maxAge <= 0 || !(age < 0 || age > maxAge)) {
						// The playlist is fresh or we can use it anyway
						
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// The playlist is stale
						
						setStatus(PlaylistStatus.STALE);
					}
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
	
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the load loader with one that wraps the playlist. The SAVING status set
			// just above keeps onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					Intent savedIntent = new Intent();
					savedIntent.setAction(BCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(savedIntent);
					
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Every path that does not reach the SAVED broadcast ends here, whether from a null
		// playlist, an empty name or an IOException. The error broadcast carries the filename,
		// which may be null.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Every status change goes through here. commit writes synchronously, so getStatus sees the
	 * new value as soon as this returns. Mode 0 is Context.MODE_PRIVATE.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		String sharedPrefsName = SHARED_PREFS_NAME;
		SharedPreferences sharedPrefs = getSharedPreferences(sharedPrefsName, SHARED_PREFS_MODE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field for EXTRA_STATUS, so callers must set the failure status first. Null
	 * arguments are left out of the intent rather than sent as null extras.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	// *********************************************************************************************
	// * Static Methods
	// *********************************************************************************************
	
	public static String getActionPrefix() {
		// Matches the start of every ACTION_ and BCAST_ name below, but not the EXTRA_ names,
		// which have no Audio39491 segment.
		return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.";
	}
	
	/**
	 * Reads the persisted value rather than the instance field, so it works from any context in
	 * the process. It returns UNKNOWN when nothing has been stored yet. A stored name must match a
	 * PlaylistStatus constant, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		String prefsName = SHARED_PREFS_NAME;
		SharedPreferences sharedPrefs = context.getSharedPreferences(prefsName, SHARED_PREFS_MODE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(SHARED_PREF_STATUS)) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * SAVING and EXPANDING are grouped here because an EXPAND can save its result when it
	 * finishes.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio39491_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp, so a load
		// started this way never ends as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// *********************************************************************************************
	// * Constants
	// *********************************************************************************************
	
	private static final String	SHARED_PREFS_NAME				= "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager";
	private static final int	SHARED_PREFS_MODE				= 0;
	/**
	 * The key under which setStatus stores the status name in the preferences file above.
	 */
	private static final String	SHARED_PREF_STATUS				= "STATUS";
	
	private static final String ACTION_LOAD						= "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND					= "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE						= "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL					= "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.action.CANCEL";

	static final String BCAST_PLAYLIST_LOADED					= "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BCAST_PLAYLIST_NOT_LOADED				= "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BCAST_PLAYLIST_EXPANDED					= "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BCAST_PLAYLIST_SAVED					= "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BCAST_ERROR								= "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.broadcast.ERROR";

	private static final String	EXTRA_FILENAME					= "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
	private static final String	EXTRA_MAX_AGE_MILLISECS			= "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String	EXTRA_FILES_RES_ID				= "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID				= "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID		= "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID		= "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String	EXTRA_SAVE_AFTER_EXPANDING		= "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries a PlaylistStatus name on PLAYLIST_NOT_LOADED and ERROR broadcasts.
	 */
	static final String			EXTRA_STATUS					= "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";
	/**
	 * Carries the playlist id on LOADED and EXPANDED broadcasts, and on ERROR broadcasts from
	 * expand.
	 */
	static final String			EXTRA_PLAYLIST_ID				= "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";
}
