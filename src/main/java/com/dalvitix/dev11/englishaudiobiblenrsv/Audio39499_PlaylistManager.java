/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through in-process local broadcasts. Load reads a playlist file through a
 * Playlist.PlaylistLoader and accepts it only when its timestamp is recent enough. Expand builds a
 * fuller playlist from four string-array resources through a Playlist.PlaylistExpander and can
 * then save it, and save writes the current playlist back through a loader. The static
 * currentPlaylist is the result of load and expand and the input of expand and save, so a load or
 * setPlaylist call must come before an expand. Each step's status is kept in a field and also
 * committed to shared preferences, where the static getStatus helpers read it.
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

public class Audio39499_PlaylistManager extends IntentService {
	
	/**
	 * Last status set by setStatus; read on the main thread by onDestroy and sent as the STATUS
	 * extra in result broadcasts, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel request on the main thread and read by the worker thread before expanding
	 * and after loading.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the loader of the latest load or save, so cancel requests and onDestroy can reach it
	 * from the main thread; savePlaylist replaces it with a saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so the playlist outlives each service instance and is reachable through getPlaylist
	 * and setPlaylist; otherwise it is written only after a load or expand succeeds.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Created in onCreate; every broadcast goes only to receivers inside this app's process.
	 */
	private LocalBroadcastManager localBroadcaster;
	
	public Audio39499_PlaylistManager() {
		super("Audio39499_PlaylistManager");
	}
	
	static void setPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// a running load is flagged as cancelled, unless a save is in progress
		if (status != PlaylistStatus.SAVING
			&& loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Expanders are cancelled through their own cancel method, whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent joins the IntentService queue, so a cancel takes
	 * effect while earlier work is still running instead of after it; the intent is still passed
	 * on and queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Runs on the single worker thread, one queued intent at a time, so load, expand and save
	 * never overlap; each of them sets a status first and ends with a success or error broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Without the extra a loaded file may be at most 86,400,000 ms (24 hours) old;
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after the load returns because a cancel from the main thread only
					// marks the flag or loader; a cancelled load comes back as null and is
					// reported as CANCELLED_LOADING instead of as not loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent notifyIntent = new Intent();
								notifyIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so receivers of the loaded broadcast can
								// read it with getPlaylist.
								currentPlaylist = playlist;
								notifyIntent.putExtra(Audio39499_PlaylistManager.FILENAME_EXTRA, filename);
								notifyIntent.putExtra(Audio39499_PlaylistManager.PLAYLIST_ID_EXTRA, playlist.id);
								localBroadcaster.sendBroadcast(notifyIntent);
							}
						}
						else {
							// The status extra tells receivers why: STALE, NOT_FOUND or
							// ERROR_LOADING.
							final Intent notifyIntent = new Intent();
							notifyIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notifyIntent.putExtra(Audio39499_PlaylistManager.STATUS_EXTRA, status.name());
							notifyIntent.putExtra(Audio39499_PlaylistManager.FILENAME_EXTRA, filename);
							localBroadcaster.sendBroadcast(notifyIntent);
						}
					}
				}
			}
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				boolean saveAfterExpanding = false;
				final String playlistId = initialPlaylist.id;
				
				Playlist playlist = null;
				
				// Each of the four resource ids must be supplied; the default 0 names no resource,
				// so getStringArray would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A missing filename extra is null, which also passes this test, so saving then
				// depends on the flag alone; savePlaylist rejects a null or empty name with
				// ERROR_SAVING.
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylist.id);
					return;
				}
				else if (initialPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before expand runs, so a cancel from the main thread
						// can reach it mid-expansion.
						expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Author, shuffle and repeat settings are copied over, so the expanded
							// playlist keeps the current playback modes.
							expander.author = initialPlaylist.author;
							expander.shuffleMode = initialPlaylist.shuffleMode;
							expander.repeatMode = initialPlaylist.repeatMode;
							
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
				// even when build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist, before currentPlaylist is replaced
					// below.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						final Intent notifyIntent = new Intent();
						notifyIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						notifyIntent.putExtra(Audio39499_PlaylistManager.PLAYLIST_ID_EXTRA, playlist.id);
						localBroadcaster.sendBroadcast(notifyIntent);
					}
					
					// Saving runs after the expanded broadcast, so receivers see EXPANDED first
					// and then SAVED or an error.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(Audio39499_PlaylistManager.FILENAME_EXTRA);
				
				savePlaylist(playlist, filename);
			}
			else if (CANCEL_ACTION.equals(action)) {
				
			}
		}
	}
	
	/**
	 * Returns the playlist only when it loaded and is fresh; any other outcome returns null and
	 * leaves the reason in status, which the caller sends in the not-loaded broadcast.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so age is measured from when loading started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// If the loader was cancelled, the status stays LOADING; if it failed, it becomes
				// ERROR_LOADING. Either way null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					
					// With a limit of 86,400,000 and a file stamped 90,000,000 ms before now, age
					// exceeds the limit and the status is STALE; a timestamp later than now gives
					// a negative age, also STALE unless the limit is 0 or less.
					if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Called before onHandleIntent stores the playlist in currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfe) {
				// A missing file gets NOT_FOUND, kept apart from other read errors, which become
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, which is why onDestroy leaves the loader alone while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent notifyIntent = new Intent();
				notifyIntent.setAction(PLAYLIST_SAVED_BROADCAST);
				notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notifyIntent.putExtra(Audio39499_PlaylistManager.FILENAME_EXTRA, filename);
				localBroadcaster.sendBroadcast(notifyIntent);
				
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so by the time a broadcast goes out the stored status already
	 * matches it for getStatus readers.
	 */
	private void setStatus(final PlaylistStatus playlistStatus) {
		status = playlistStatus;
		
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * With nothing stored the result is UNKNOWN; Enum.valueOf throws IllegalArgumentException if
	 * the stored text is not a status name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREF))
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		
		return playlistStatus;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Passes a max age of 0, so the file is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio39499_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		
		return intent;
	}
	
	/**
	 * Carries the current status name so receivers can tell which step ended and why; filename and
	 * id are added only when not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio39499_PlaylistManager.STATUS_EXTRA, status.name());
		if (filename != null)
			intent.putExtra(Audio39499_PlaylistManager.FILENAME_EXTRA, filename);
		if (playlistId != null)
			intent.putExtra(Audio39499_PlaylistManager.PLAYLIST_ID_EXTRA, playlistId);
		
		localBroadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Preferences file shared by setStatus and getStatus.
	 */
	private static final String PREFS_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39499.PlaylistManager";
	
	private static final String STATUS_PREF = "STATUS";
	
	/**
	 * Action and broadcast names start with this prefix, while the extra keys below use their own
	 * fixed prefix.
	 */
	public static String getPrefix() {
		return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39499.PlaylistManager.";
	}
	
	private static final String LOAD_ACTION = getPrefix()
													+ "action.LOAD";
	
	private static final String SAVE_ACTION = getPrefix()
													+ "action.SAVE";
	
	private static final String EXPAND_ACTION = getPrefix()
													+ "action.EXPAND";
	
	private static final String CANCEL_ACTION = getPrefix()
													+ "action.CANCEL";
	
	private static final String FILENAME_EXTRA = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
	
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String FILES_RES_ID_EXTRA = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String TITLES_RES_ID_EXTRA = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PLAYLIST_ID_EXTRA = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String STATUS_EXTRA = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";
	
	private static final String PLAYLIST_LOADED_BROADCAST = getPrefix()
																+ "broadcast.PLAYLIST_LOADED";
	
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = getPrefix()
																+ "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String PLAYLIST_SAVED_BROADCAST = getPrefix()
																+ "broadcast.PLAYLIST_SAVED";
	
	private static final String PLAYLIST_EXPANDED_BROADCAST = getPrefix()
																+ "broadcast.PLAYLIST_EXPANDED";
	
	private static final String ERROR_BROADCAST = getPrefix()
													+ "broadcast.ERROR";
}
