/*
 * Loads, expands and saves one playlist held in a static field, reporting each outcome through
 * local broadcasts and storing a status name in private SharedPreferences so other components can
 * query it through the static helpers. LOAD, EXPAND and SAVE intents run one at a time on the
 * IntentService worker thread in onHandleIntent, while CANCEL is caught in onStartCommand on the
 * main thread so it can flag the running tasks. Loading uses a Playlist.PlaylistLoader and checks
 * the saved timestamp against a maximum age. Expanding builds a new playlist from four resource
 * string arrays with a Playlist.PlaylistExpander, and saving reuses a loader that wraps the
 * playlist. After a successful load or expand, AudioService is told first, then the static
 * playlist is replaced, then the broadcast is sent.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for managing a PlayList.
 */

public class Audio39569_PlaylistManager extends IntentService {
	// Playlist
	private static Playlist sharedPlaylist = null;
	/**
	 * Volatile because the worker thread assigns these tasks while onStartCommand and onDestroy
	 * read them on the main thread; savePlaylist also reuses loadTask for writing.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Only the CANCEL action assigns this, and only to true, so later LOAD and EXPAND requests
	 * handled by this instance end as cancelled.
	 */
	private volatile boolean cancelled;

	// Local broadcasts
	private LocalBroadcastManager broadcastManager;

	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives a single service instance and can be read without one; it is
	 * replaced only after a successful load or expand.
	 */
	static void setPlaylist(Playlist playlist) { sharedPlaylist = playlist; }
	static Playlist getPlaylist() { return sharedPlaylist; }

	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Audio39569_PlaylistManager() {
		super("Audio39569_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, because savePlaylist reuses loadTask to
		// write the file.
		if(status != status.SAVING && loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here and not in onHandleIntent because the worker thread takes intents
		// in order, so a queued cancel would run only after the work it should stop; it still
		// reaches onHandleIntent afterwards, where no branch matches it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39569.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					// Cancel only if started
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expandTask != null) {
					// Cancel only if started
					expandTask.cancel();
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
			if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39569.PlaylistManager.action.LOAD".equals(action)) {
				// Persisting LOADING first lets isLoadingOrExpanding report true while the load is
				// running.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is one day; createLoadIntent passes 0, which
				// loadPlaylist treats as no limit.
				final long maxAgeMillisecs = intent.getLongExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty name ends as ERROR_LOADING, and the ERROR broadcast then
				// carries no filename if it was null.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// If this service was cancelled, or the load or expand task was cancelled,
				// don't try to use the result of this one!
				if(cancelled || loadTask != null && loadTask.isCancelled()
						||  expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null result means the file was missing, stale, unreadable or failed to load;
				// the status set inside loadPlaylist tells which.
				if (playlist != null) {
					// Broadcast result
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39569.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before sending, so receivers calling getPlaylist see
					// the new one.
					setPlaylist(playlist);
					intentBroadcast.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
					intentBroadcast.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(intentBroadcast);
				}
				else {
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					intentBroadcast.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS", this.status.name());
					intentBroadcast.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intentBroadcast);
				}
			}
			else if("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39569.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// For expanding, use the playlist already held in memory instead of loading
				// it from file.
				Playlist currentPlaylist = Audio39569_PlaylistManager.getPlaylist();
				if(currentPlaylist == null) {
					// Nothing to expand!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The id is captured now so every error broadcast below can carry it.
				String playlistId = currentPlaylist.id;
				Playlist expandedPlaylist;

				final int filesResId = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int typesResId = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
				// Only an empty name disables saving here; a null name with the flag set still
				// gives true, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveFile = !"".equals(filename) && intent.getBooleanExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// A cancel that came before this request skips reading the resources at all.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if(currentPlaylist != null) {
					Resources res = getResources();
					if(res != null) {
						// Id and title go to the constructor, and the remaining metadata is copied
						// over so the expanded playlist keeps the description, category, shuffle
						// mode and repeat mode.
						expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expandTask != null) {
							String[] filePaths = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(typesResId);
							expandTask.description = currentPlaylist.description;
							expandTask.category = currentPlaylist.category;
							expandTask.shuffleMode = currentPlaylist.shuffleMode;
							expandTask.repeatMode = currentPlaylist.repeatMode;
							expandedPlaylist = expandTask.expand(filePaths, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}
				}
				else {
					expandedPlaylist = null;
				}

				// If the expanding has been cancelled, don't keep this result
				if(expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Broadcast result
					if(expandedPlaylist != null) {
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setPlaylist(expandedPlaylist);
						intentBroadcast.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(intentBroadcast);
					}

					// Saving runs on this same thread after the EXPANDED broadcast, so the status
					// moves on to SAVING and then to SAVED or ERROR_SAVING.
					if(saveFile) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39569.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is currently static; a null playlist or filename ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Audio39569_PlaylistManager.getPlaylist();
				final String filename = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the stored
	 * timestamp is within maxAgeMillisecs; otherwise it returns null with the status set. A
	 * cancelled load that did not fail leaves the status at LOADING, and the caller then reports
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {
		loadTask = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loadTask != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// began.
				long now = System.currentTimeMillis();
				loadTask.load(this, filePath);
				if(loadTask.isCancelled() || loadTask.hasFailed()) {
					// Failed to load, end here
					if(loadTask.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					long age = now - loadTask.timestamp;
					// With a one-day limit (86400000), a timestamp two hours old gives age 7200000
					// and is FRESH, while one 25 hours old is STALE. A timestamp in the future
					// gives a negative age and is STALE unless the limit is 0 or less.
					if(maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
						playlist = loadTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing loadTask with a loader around the playlist is why onDestroy skips cancelling
		// it while the status is SAVING.
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask == null) {
			return;
		}
		try {
			loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast
			Intent intentSaved = new Intent();
			intentSaved.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39569.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
			intentSaved.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intentSaved);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when the save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every call comes from an onHandleIntent path, so the blocking commit() runs on the worker
	 * thread and the new status is stored before the broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences sharedPref = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// TODO in background?
				editor.commit();
			}
		}
	}

	/**
	 * Reads the stored preference rather than the field, so callers with no service instance can
	 * check progress; it gives UNKNOWN if no status was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(PREF_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit LOAD intent for this service with a max age of 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39569.PlaylistManager.action.LOAD",
				null, context, Audio39569_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 accepts a saved playlist of any age
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * The current status name is always included, while the filename and playlist id are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intentError = new Intent();
		intentError.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39569.PlaylistManager.broadcast.ERROR");
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		intentError.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS", this.status.name());
		if(filename != null) {
			intentError.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistID != null) {
			intentError.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(intentError);
	}

	/**
	 * This prefix matches the action and broadcast names, but not the extras, which use a shorter
	 * prefix without the Audio39569 segment.
	 */
	public static String getActionPrefix() { return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39569.PlaylistManager."; }

	/**
	 * Private preferences file that holds the last status under the STATUS key.
	 */
	private static final String PREF_FILE = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39569.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
}
