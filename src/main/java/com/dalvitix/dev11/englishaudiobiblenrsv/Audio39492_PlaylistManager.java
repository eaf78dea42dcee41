/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file through
 * Playlist.PlaylistLoader and keeps it only if it is young enough, EXPAND builds a fuller playlist
 * from four string-array resources through Playlist.PlaylistExpander, and SAVE writes the current
 * playlist to a file. Results go out as local broadcasts. The static currentPlaylist carries a
 * loaded playlist into a later EXPAND or SAVE, so a LOAD (or setCurrentPlaylist) has to come
 * first. Each step records its progress through setStatus, which keeps it in a field and in
 * SharedPreferences so other components can poll it with getStatus.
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

public class Audio39492_PlaylistManager extends IntentService {

	/**
	 * Also names the SharedPreferences file that setStatus writes and getStatus reads.
	 */
	private static final String BASE_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39492.PlaylistManager";

	private static final String ACTION_PREFIX = BASE_NAME + "." + "action.";

	/**
	 * Extra keys use their own prefix, not BASE_NAME, so callers must use these constants rather
	 * than build keys from BASE_NAME.
	 */
	private static final String EXTRA_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager." + "extra.";

	private static final String BROADCAST_PREFIX = BASE_NAME + "." + "broadcast.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	// If a filename is provided before expanding, the expanded playlist will be saved to it
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Broadcast actions and extras
	
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Static, so it outlives any one service instance; LOAD sets it, EXPAND reads and then
	 * replaces it, and SAVE reads it.
	 */
	private static Playlist currentPlaylist = null;

	static void setCurrentPlaylist(Playlist playlist) {
		Audio39492_PlaylistManager.currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * BASE_NAME + "." begins every action and broadcast name here, so a receiver can match all of
	 * them by this prefix.
	 */
	public static String getActionPrefix() {
		return BASE_NAME + ".";
	}

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Nothing shown resets this, so once a CANCEL arrives it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcasts;

	public Audio39492_PlaylistManager() {
		super("Audio39492_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcasts = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Skipped while SAVING because savePlaylist reuses playlistLoader for writing, so a
		// write's loader is not marked cancelled.
		if (status != PlaylistStatus.SAVING  &&
				playlistLoader != null &&
				(playlistLoader.isPending()  ||
					playlistLoader.isRunning()) ) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isPending() ||
					playlistExpander.isRunning()) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can flag work already running
		// in onHandleIntent instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent still reaches the queue, where onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
				final String action = intent.getAction();

				if (ACTION_LOAD.equals(action)) {
					setStatus(PlaylistStatus.LOADING);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The default of 86,400,000 ms (one day) applies only when the extra is
					// absent; createLoadIntent sends 0, which turns the age check off.
					final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
					Playlist playlist = null;

					// A null filename yields an error broadcast with no filename extra, because
					// broadcastError skips null values.
					if (filename == null || "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					} else {
						playlist = loadPlaylist(filename, maxAgeMillisecs);
						// Cancellation from any of three sources takes precedence over a loaded
						// playlist, which is then dropped and not made current.
						if (cancelled ||
								(playlistLoader != null && playlistLoader.isCancelled()) ||
								(playlistExpander != null && playlistExpander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else {
							if (playlist != null) {
								if (playlist != null) {
									Audio39492_PlaylistManager.setCurrentPlaylist(playlist);

									Intent playlistLoadedIntent = new Intent();
									playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
									playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
									playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
									playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

									broadcasts.sendBroadcast(playlistLoadedIntent);
								}
							} else {
								// The status already holds the reason: NOT_FOUND, STALE or
								// ERROR_LOADING.
								Intent playlistNotLoadedIntent = new Intent();
								playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
								playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

								broadcasts.sendBroadcast(playlistNotLoadedIntent);
							}
						}
					}
				} else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// EXPAND works only on a playlist that was already made current.
					final Playlist playlist = Audio39492_PlaylistManager.getCurrentPlaylist();
					Playlist expandedPlaylist = null;

					if (playlist != null) {
						final String playlistId = playlist.id;
						final Resources res = getResources();
						// All four ids are needed: a missing extra gives 0, which is not a valid
						// resource id, and getStringArray throws Resources.NotFoundException for
						// it.
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// An empty filename turns saving off; a null filename still follows the
						// extra, and savePlaylist then rejects it with ERROR_SAVING.
						final boolean save = "".equals(filename) ? false :
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

						// Returns before any resources are read, so no expander is created.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							return;
						} else if (playlist != null && res != null) {
							// The expander gets the source's id and title, and the lines below
							// copy the remaining metadata so the expanded playlist keeps its
							// description, category, shuffle and repeat settings.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] fileStrings = res.getStringArray(filesResId);
								final String[] titleStrings = res.getStringArray(titlesResId);
								final String[] descStrings = res.getStringArray(descsResId);
								final String[] typeStrings = res.getStringArray(typesResId);

								playlistExpander.description = playlist.description;
								playlistExpander.title = playlist.title;
								playlistExpander.category = playlist.category;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.repeatMode = playlist.repeatMode;
								expandedPlaylist = playlistExpander
										.expand(fileStrings, titleStrings, descStrings, typeStrings)
										.build();
							}
						}

						// A cancelled expander wins over any result
						if (playlistExpander != null && playlistExpander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							if (expandedPlaylist != null) {
								setStatus(PlaylistStatus.EXPANDED);

								// AudioService is given the expanded playlist, the same one
								// the manager stores.
								AudioService.onPlaylistExpanded(expandedPlaylist);
								if (expandedPlaylist != null) {
									Audio39492_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

									Intent expandedIntent = new Intent();
									expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
									expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
									expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

									broadcasts.sendBroadcast(expandedIntent);
								}

								// Runs after the EXPANDED broadcast; savePlaylist then moves the
								// status on to SAVING and then SAVED or ERROR_SAVING.
								if (save) savePlaylist(expandedPlaylist, filename);
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							}
						}
					} else {
						// Reached when no LOAD has made a playlist current.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With no current playlist, savePlaylist reports ERROR_SAVING.
					savePlaylist(Audio39492_PlaylistManager.getCurrentPlaylist(), filename);
					
				} else if (ACTION_CANCEL.equals(action)) {
					// Handled in onStartCommand
				}
		}
	}

	/**
	 * Returns a playlist only when the file loads, is neither cancelled nor failed, and is fresh;
	 * otherwise it returns null and the status holds the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null) return null;
		
		try {
			// Taken before load so the time spent reading does not count toward the file's age.
			final long startTimeMillisecs = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancel without failure leaves the status at LOADING; onHandleIntent then sees the
			// cancel and sets CANCELLED_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				// Example: start 5000, timestamp 1000 gives an age of 4000, which is stale with a
				// maximum of 3000 and fresh with 5000. A negative age (timestamp later than start)
				// counts as stale unless maxAgeMillisecs is 0 or less.
				final long ageMillisecs = startTimeMillisecs - playlistLoader.timestamp;
				if (maxAgeMillisecs <= 0 ||
						ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) {
								
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent sends the
					// PLAYLIST_LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException because FileNotFoundException is a subclass and would
			// otherwise be reported as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Sends PLAYLIST_SAVED on success and an error broadcast on any failure.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces playlistLoader, so afterwards the field no longer refers to the loader from an
		// earlier LOAD.
		playlistLoader = new Playlist.PlaylistLoader(playlist); if (playlistLoader == null) return;
		
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
			
			broadcasts.sendBroadcast(playlistSavedIntent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here so the field and the stored copy agree; commit writes
	 * at once, on the worker thread, so a poll right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences stickies = getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
		if (stickies != null) {
			final SharedPreferences.Editor editor = stickies.edit();
			if (editor != null) {
				editor.putString("STATUS",  status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences stickies = context.getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
		if (stickies != null) {
			if (stickies.contains("STATUS")) {
				status = PlaylistStatus.valueOf(stickies.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status, which may come from an instance that has since been destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		 PlaylistStatus status = getStatus(context);
		 return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		 PlaylistStatus status = getStatus(context);
		 return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sends a max age of 0, so the file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio39492_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return i;
	}
	
	/**
	 * Reports the current status, so callers set the specific error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcasts.sendBroadcast(errorIntent);
	}
}
