/*
 * Runs playlist jobs (load from a file, expand from resource string arrays, save to a file) one at
 * a time on the IntentService worker thread, while ACTION_CANCEL is handled at once on the main
 * thread in onStartCommand. Each job records its progress in the volatile status field and in
 * private SharedPreferences, so the static getStatus and is… helpers can read it from other
 * components. Results go out as local broadcasts. The last loaded or expanded playlist is kept in
 * the static currentPlaylist: EXPAND reads it as its source and SAVE writes it out. AudioService
 * is told about each fresh load and each expansion.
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
 * A service that manages playlists (load, expand & save).
 */
public class Audio39469_PlaylistManager extends IntentService {

	private final static String ACTION_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39469.PlaylistManager.";
	public final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public final static String EXTRA_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.";
	
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because the worker thread writes them and the main thread reads them in
	 * onStartCommand and onDestroy to cancel running work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	public Audio39469_PlaylistManager() {
		super("Audio39469_PlaylistManager");
	}	

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio39469_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set here, before any onHandleIntent call, because every result path sends
		// through it.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is running, the loader (which savePlaylist reuses for writing) is not
		// cancelled, so the write can finish; the expander is still cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Cancel acts here rather than in the queue so that it takes effect during the job now
			// running; the intent is still passed to super and later ignored by onHandleIntent.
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

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// The default of 86400000 ms is 24 × 60 × 60 × 1000, one day.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING) and returns null for anything but FRESH.
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after loading because a cancel from the main thread
					// can land while load runs; a cancelled load never replaces currentPlaylist.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast
									.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only by a load that was successful,
							// fresh and not cancelled.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME,
									filename);
							broadcast.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// The status tells receivers STALE, NOT_FOUND or ERROR_LOADING apart.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast
								.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS,
								status.name());
						broadcast.putExtra(EXTRA_FILENAME,
								filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {

					// Taken before expanding so that error broadcasts carry the source playlist's
					// id.
					final String currentPlaylistId = currentPlaylist.id;
				
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(
							EXTRA_FILENAME);
					// An empty filename turns off saving after the expansion, whatever the flag
					// says.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					// A cancel that arrived before expansion starts skips the work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
					    	expander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.title);

							if (expander != null) {
								// The four arrays are read from resources by the ids in the intent
								// extras and given together to expand.
								final String[] filenames = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								
								// The expander constructor takes only id and title, so the other
								// playlist fields are copied in here.
								expander.title = currentPlaylist.title;
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.repeatMode = currentPlaylist.repeatMode;
								playlist = expander.expand(filenames, titles, descriptions,
										trackTypes).build();

							}
						}
					}

					// The expander may have been cancelled from the main thread while expand ran;
					// that result is dropped even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist, although
							// currentPlaylist is only replaced below.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast
										.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast
										.putExtra(EXTRA_PLAYLIST_ID,
												playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
	
							// Saving runs only after the EXPANDED broadcast, so receivers learn of
							// the expansion before any SAVED or error broadcast.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
					
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds now; if it is null, savePlaylist ends with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads without failure or cancel and is young enough;
	 * every other outcome returns null and leaves its reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = now - loader.timestamp;
					// With maxAge 86400000 and a file stamped 25 hours ago, playlistAge is
					// 90000000, which is above maxAge, so the status becomes STALE and null is
					// returned. A timestamp in the future (negative age) also counts as stale. A
					// maxAge of 0 or less turns off the check.
					if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	/**
	 * Needs a non-null playlist and a non-empty filename. The playlist is wrapped in a loader that
	 * writes it, and the loader field is set so that onDestroy can see it. Any rejected input or
	 * IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast
							.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME,
							filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the shared preference are both updated. commit writes synchronously, so the
	 * stored value is current when this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The preferences file is named after ACTION_PREFIX without its trailing dot; getStatus
		// and isExpanding must use the same name.
		final SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until some job has stored a status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			expanding = (PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) == PlaylistStatus.EXPANDING);
		}
		return expanding;
	}

	/**
	 * Both helpers read the status stored in preferences rather than the instance field, so they
	 * work without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio39469_PlaylistManager.class);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
		// age loads.
		final long maxAgeMillis = 0;
		intent.putExtra(Audio39469_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio39469_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

		return intent;
	}

	/**
	 * The current status goes with the broadcast so receivers can tell which stage failed and how.
	 * The filename and the id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio39469_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio39469_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (filename != null) {
			broadcast.putExtra(Audio39469_PlaylistManager.EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Audio39469_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Returns the prefix with its trailing dot.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
