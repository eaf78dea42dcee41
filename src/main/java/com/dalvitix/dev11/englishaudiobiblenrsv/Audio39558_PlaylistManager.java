/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. onHandleIntent picks the work by action: loading and
 * saving go through a PlaylistLoader kept in mLoader, and expanding goes through a
 * PlaylistExpander kept in mExpander. Every step records a status both in mStatus and in shared
 * preferences, so other components can read it through getStatus. A cancel request is caught in
 * onStartCommand on the main thread, where it flags and cancels the running task. The loaded or
 * expanded playlist sits in a static field that expand and save read later, so an expand needs an
 * earlier successful load.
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
 * There's only one instance of this service (IntentService) running at a time, 
 * so it's possible to cancel in-progress tasks.
 * 
 */

public class Audio39558_PlaylistManager extends IntentService {
	
    /**
     * Static so that it outlives each service instance, because an IntentService stops itself once
     * its queue is empty; expand and save requests read it.
     */
    private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read or cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.PlaylistExpander mExpander;
	private volatile boolean mCancelled;
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * Mirrors the last setStatus call and is sent as EXTRA_STATUS in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    

	// ***** CONSTRUCTOR *****
	public Audio39558_PlaylistManager() {
		super("Audio39558_PlaylistManager");
	}

	
	// ***** OVERRIDDEN METHODS *****
	
	@Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, so it has to be set before any intent is handled.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		
		// cancel any in-progress loading / expanding task,
		// but don't cancel the loader while saving
		if (mStatus != PlaylistStatus.SAVING) {
			if (mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
				// The loader is cancelled by setting its state field directly, while the expander
				// has a cancel method.
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
			mExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// This runs on the main thread, so it can reach a task that is already running on the
		// worker, not only queued ones; the intent is still passed on to super and then does
		// nothing in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			mCancelled = true;
			if (mLoader != null) {
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (mExpander != null) {
				mExpander.cancel();
			}
			// stopSelf() without a start id stops the service even if other requests are queued;
			// onDestroy then runs its own cancel checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent i) {
		if (i == null) {
			return;
		}
		final String action = i.getAction();

		// ** onHandleIntent() is called on a separate worker thread,
		// ** not on the thread in which the service was created!
		// ** volatile fields are used to cancel in-progress loading/expanding tasks
		
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING); // on separate thread
			final String fileName = i.getStringExtra(EXTRA_FILENAME);
			// With no extra the limit is 24 hours; newLoadIntent passes 0, which turns the age
			// check off in loadPlaylist.
			final long maxAgeMillis = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (fileName != null && !"".equals(fileName)) {
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				
				// Any cancel signal outranks the result, so even a playlist that was read is
				// discarded and reported as CANCELLED_LOADING.
				if (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist == null) {
					// the playlist was STALE, NOT_FOUND or could not be read
			        final Intent intent = new Intent();
			        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        intent.addCategory(Intent.CATEGORY_DEFAULT);	
			        // This is whatever loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
			        intent.putExtra(EXTRA_STATUS, mStatus.name());
			        intent.putExtra(EXTRA_FILENAME, fileName);
			        mBroadcastManager.sendBroadcast(intent);
			        
				} else { // NOT NULL
			        if (playlist != null) {
				        final String playlistName = playlist.id;
				        final Intent intent = new Intent();
				        intent.setAction(BROADCAST_PLAYLIST_LOADED);
				        intent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The current playlist is replaced before the broadcast, so receivers can
				        // fetch it with getCurrentPlaylist.
				        setCurrentPlaylist(playlist);
				        intent.putExtra(EXTRA_FILENAME, fileName);
				        intent.putExtra(EXTRA_PLAYLIST_ID, playlistName);
				        mBroadcastManager.sendBroadcast(intent);
			        }
				}
			} else {
				// A null or empty file name never reaches loadPlaylist and is reported as
				// ERROR_LOADING.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING); // on a separate thread
			final Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistName = playlist.id;
			// The caller has to supply all four resource ids, because a missing extra defaults to
			// 0 and getStringArray throws Resources.NotFoundException for it.
			final int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			Playlist expandedPlaylist = null;
			final String fileName = i.getStringExtra(EXTRA_FILENAME);
			// A null file name passes the empty-string test, so with the save flag set,
			// savePlaylist is still called and reports ERROR_SAVING.
			final boolean saveAfterExpansion = !"".equals(fileName) && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (mCancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources res = getResources();
				if (res != null) {
					// The expander is stored in the field so a cancel arriving on the main thread
					// can stop it mid-expansion; it takes the id and title of the current
					// playlist.
					mExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (mExpander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						// the expander takes over the settings of the current playlist
						mExpander.shuffleMode = playlist.shuffleMode;
						mExpander.repeatMode = playlist.repeatMode;
						// Expand the playlist
						expandedPlaylist = mExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// As with loading, a cancel seen after expansion outranks a successfully built
			// playlist.
			if (mExpander != null && mExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistName);
				
			} else  if (expandedPlaylist != null) {// AND SUCCESS
				setStatus(PlaylistStatus.EXPANDED);
				
				// if expansion successful, then replace the current playlist with it
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
			        final Intent intent = new Intent();
			        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        intent.addCategory(Intent.CATEGORY_DEFAULT);
			        setCurrentPlaylist(expandedPlaylist);
			        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        mBroadcastManager.sendBroadcast(intent);
				}
		        // Saving runs right away on the same worker thread, so the status moves on from
		        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		        if (saveAfterExpansion) {
		        	savePlaylist(expandedPlaylist, fileName);
		        }
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistName);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING); // on a separate thread
			final Playlist playlist = getCurrentPlaylist();
			final String fileName = i.getStringExtra(EXTRA_FILENAME);
			// This saves whatever playlist is current; if nothing has been loaded, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(playlist, fileName);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// the volatile "mCancelled" flag is set in onStartCommand()
			// nothing needs to be done here
		}
	}

	
	// ***** PRIVATE METHODS *****
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		// The loader is kept in the field so onStartCommand or onDestroy can cancel it while
		// load() is running.
		mLoader = new Playlist.PlaylistLoader();
		if (mLoader != null) {
			
			try {
				final long loadStartTimeMillis = System.currentTimeMillis();
				mLoader.load(this, fileName);
				// A cancelled or failed load returns null; a cancel leaves the status at LOADING.
				if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
					
					// a playlist older than maxAgeMillis (or with a time in the future) is stale
					final long ageMillis = loadStartTimeMillis - mLoader.timestamp;
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = mLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent checks
						// for a cancel and sets the current playlist.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (mLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to be reported as NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// invalid file
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces mLoader; while the status is SAVING, onDestroy leaves it
			// running.
			mLoader = new Playlist.PlaylistLoader(playlist);
			if (mLoader == null) {
				return;
			}
			try {
				mLoader.save(this, fileName);
				
				setStatus(PlaylistStatus.SAVED);
				
		        final Intent intent = new Intent();
		        intent.setAction(BROADCAST_PLAYLIST_SAVED);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra(EXTRA_FILENAME, fileName);
		        mBroadcastManager.sendBroadcast(intent);
		        
		        // Returning here skips the ERROR_SAVING path below, which is reached only for
		        // invalid arguments or a failed save.
		        return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// the playlist may be null, so no playlist name is sent
		broadcastError(fileName, null);
	}
	
    /**
     * commit() writes synchronously, so another component calling getStatus sees the new status as
     * soon as setStatus returns.
     */
    private void setStatus(PlaylistStatus state) {
		mStatus = state;
		// This file name has to match the one in getStatus, or other components would read a
		// different preferences file.
		final String preferencesFile = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39558.PlaylistManager";
		SharedPreferences sharedPrefs;
		SharedPreferences.Editor prefsEditor;
		sharedPrefs = getSharedPreferences(preferencesFile, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", state.name());
				prefsEditor.commit();
			}
		}
	}
	
    /**
     * Returns UNKNOWN when no status has been written yet; otherwise it returns the last status
     * written by any instance of the service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus state = PlaylistStatus.UNKNOWN;
		final String preferencesFile = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39558.PlaylistManager";
		SharedPreferences sharedPrefs;
		sharedPrefs = context.getSharedPreferences(preferencesFile, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			state = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}	
		return state;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

    static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus state = getStatus(context);
		return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
	}
	
    static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus state = getStatus(context);
		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
	}

	// a load request without an age limit
	static Intent newLoadIntent(Context context, String fileName) {
		// An explicit intent aimed at this service with the LOAD action; the age limit of 0 makes
		// any saved playlist count as fresh.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio39558_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The broadcast carries mStatus, so callers set the status first, as every call site in this
	 * class does.
	 */
	private void broadcastError(String fileName, String playlistName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (fileName != null) {
        	intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistName != null) {
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlistName);
        }
        mBroadcastManager.sendBroadcast(intent);
	}
	
	
    // ***** SETTERS AND GETTERS *****
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	
    // ***** CONSTANTS *****
	
	final public static String ACTION_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39558.PlaylistManager.";
	
	final public static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	final public static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final public static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final public static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final public static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    final public static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    final public static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    final public static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    final public static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    final private static String EXTRA_PLAYLIST_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";
    final private static String EXTRA_FILENAME = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
    final private static String EXTRA_STATUS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";
    final private static String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final private static String EXTRA_FILES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
    final private static String EXTRA_TITLES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
    final private static String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final private static String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final private static String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    final private static long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours (1440 min)
   
}
