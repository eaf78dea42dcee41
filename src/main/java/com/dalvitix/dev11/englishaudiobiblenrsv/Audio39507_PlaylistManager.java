/*
 * Loads, expands and saves a playlist in the background, one queued intent at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. onHandleIntent
 * dispatches by action. Load reads a file through a PlaylistLoader and checks its age. Expand
 * builds a new playlist from four resource string arrays, using the current playlist's id, title
 * and modes. Save writes through a PlaylistLoader that wraps the playlist. The current playlist is
 * a static field shared with other classes, and each status change is written to shared
 * preferences so the static helpers can read it from any context.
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

public class Audio39507_PlaylistManager extends IntentService
{    // Action prefix
	/**
	 * Broadcast actions are also built from this prefix, e.g. prefix +
	 * "broadcast.PLAYLIST_LOADED"; getActionPrefix exposes it so receivers can match them.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39507.PlaylistManager.";
	// Extras use a prefix without the "Audio39507" part
	private static final String EXTRA_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.";

	
	// Extra identifiers (see Intent.putExtra() and Intent.getXXXXExtra())
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Carries a PlaylistStatus name() string on PLAYLIST_NOT_LOADED and ERROR broadcasts;
	 * PlaylistStatus.valueOf turns it back into the enum.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	
	// Action identifiers
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Cancel is acted on in onStartCommand, on the main thread, so it can reach work that is
	 * already running on the worker thread.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	
	// Current playlist, status, etc.
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it
	 * mirrors the last value setStatus stored in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the job in progress so onStartCommand and onDestroy can mark it cancelled;
	 * savePlaylist also replaces this field with its own loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, this stays true for the rest of this service instance's life, so later loads and
	 * expands queued on the same instance also end as cancelled.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;

	
	/**
	 * Static, so the playlist outlives a single service instance; expand reads it as input, and a
	 * successful load or expand replaces it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist; 
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	public Audio39507_PlaylistManager() {
        super("Audio39507_PlaylistManager");
    }

	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every result goes through this manager, so broadcasts reach only receivers registered in
		// this app.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * A loader is left running while status is SAVING, so a write in progress can finish; a
	 * pending or running expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		// Don't cancel while saving
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind the running job; the cancel intent is still passed to super
		// and later reaches onHandleIntent.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelRequested = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit is one day: 24*60*60*1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A missing or empty filename fails at once with ERROR_LOADING, and the error
				// broadcast carries no filename when it was null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading, because a cancel may arrive while loadPlaylist runs; an
				// expander cancelled earlier on this instance also makes a load count as
				// cancelled.
				if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status is whatever loadPlaylist set, such as STALE, NOT_FOUND or
				// ERROR_LOADING. Receivers can tell from it why nothing was loaded.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				if (playlist != null) {
					// Broadcast result
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only on success, so a failed load keeps the previous playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion needs a current playlist as input; its id, title, shuffle mode and
				// repeat mode carry over to the result.
				Playlist inPlaylist = currentPlaylist;
				if (inPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentPlaylistId = inPlaylist.id;
				// The four ids name the string arrays passed to expand in this order: files,
				// titles, descriptions, track types.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFile = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag to be set, and an empty filename turns it off. A null
				// filename keeps the flag, so savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(saveFile) ? false :
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inPlaylist.id);
					return;
				}
				else if (inPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						Playlist.PlaylistExpander expander1 = new Playlist.PlaylistExpander( 
								inPlaylist.id, inPlaylist.title);
						if (expander1 != null) {
							// Stored before expand runs, so a cancel from onStartCommand can reach
							// the expander while it is still working.
							this.expander = expander1;
							String[] filesArray = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descriptionsArray = res.getStringArray(descriptionsResId);
							String[] trackTypesArray = res.getStringArray(trackTypesResId);
							expander1.shuffleMode = inPlaylist.shuffleMode;
							expander1.repeatMode = inPlaylist.repeatMode;
							playlist = expander1.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}

				// A cancelled expander discards the result even when build returned a playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out and before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						// Broadcast result
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if (saveAfterExpanding) {
						// Runs after EXPANDED is set and broadcast, so status then moves on to
						// SAVING and ends as SAVED or ERROR_SAVING.
						savePlaylist(playlist, saveFile);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none loaded or no filename,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Ignore: only for onStartCommand()
			}
		}
	}
	
	
	/**
	 * Returns a playlist only when the load succeeds and the file is new enough; other paths
	 * return null and leave the reason in status. On cancellation status stays LOADING, and the
	 * caller changes it to CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so time spent loading does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					newPlaylist = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, the result is
					// STALE; a future timestamp gives a negative age and is also STALE; a maxAge
					// of 0 or less skips the check.
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						newPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	} // loadPlaylist()
	
	
	/**
	 * Null playlist, null or empty filename, and IOException all fall through to ERROR_SAVING and
	 * an error broadcast; only a completed save returns early.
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
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} // savePlaylist()
	
	
	/**
	 * commit() writes synchronously, so getStatus called from another component sees the new value
	 * once this returns; broadcasts read the field instead.
	 */
	private void setStatus(PlaylistStatus newStatus) { 
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39507.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATE, newStatus.name());
				editor.commit();
			}
		}
	}
	
	
	private static final String PREF_STATE = "STATUS";
	/**
	 * Reads the stored value, so it needs no running service; it returns UNKNOWN when nothing was
	 * stored, and after the service stops it keeps reporting the last state, such as SAVED.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39507.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATE)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATE, status.name()));
		} 
		return status;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * EXPANDING counts as busy loading too.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * A max age of 0 disables the age check in loadPlaylist, so a file of any age is loaded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio39507_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Sends the current status name, so callers set status before calling; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playListId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playListId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playListId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	public static String getActionPrefix() { return ACTION_PREFIX; }


}
