/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks the work by intent action.
 * LOAD reads a file through a PlaylistLoader and checks its age. EXPAND builds a new playlist from
 * four string-array resources, using the static lastPlaylist as its source. SAVE writes
 * lastPlaylist to a file. Each status change goes through setStatus, which also persists it in
 * private SharedPreferences so the static helpers can read it from other components. CANCEL is
 * handled on the main thread in onStartCommand by flagging the running loader or expander.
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
 * An {@link IntentService} subclass for handling asynchronous loading and
 * expanding/saving of playlists in a service on a separate handler thread.
 */
public class Audio39477_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate and used for every broadcast this service sends.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the current loader, or saver during a save, so CANCEL and onDestroy can reach it; each
	 * load or save replaces it.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this class sets it back to false, so a LOAD or EXPAND handled later in the same
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives service instances; it is the source for EXPAND and SAVE and is shared
	 * with setPlaylist and getPlaylist callers.
	 */
	private static Playlist lastPlaylist;


	public Audio39477_PlaylistManager() {
		super("Audio39477_PlaylistManager");
	}


	static void setPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}


	static Playlist getPlaylist() {
		return lastPlaylist;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		//only cancel work that is still running; a save in progress is left to finish
		if (status != PlaylistStatus.SAVING && fileHandler != null &&
			(fileHandler.isPending() || fileHandler.isRunning())) {
			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches work already running
	 * on the worker thread. The intent is still passed to super, so it is also queued and later
	 * reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.action.CANCEL"
			.equals(intent.getAction())) {
			this.cancelled = true;
			if (fileHandler != null) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
					"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
				//defaults to one day
				long maxAge = intent.getLongExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				// A missing or empty filename skips loading entirely and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a cancel during the load wins even when a
					// playlist came back. The expander checked here may be left over from an
					// earlier EXPAND.
					if (this.cancelled ||
						(fileHandler != null && fileHandler.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
								"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist changes only on success, so a failed load leaves the
							// previous playlist available for EXPAND and SAVE.
							lastPlaylist = playlist;
							broadcastIntent.putExtra(
								"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra(
								"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// The STATUS extra carries whatever loadPlaylist recorded, such as STALE
						// or NOT_FOUND.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
							"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS", this.status
							.name());
						broadcastIntent.putExtra(
							"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist source = lastPlaylist;
				Playlist playlist = null;

				if (source != null) {
					String sourceId = source.id;
					int filesResId = intent.getIntExtra(
						"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
						"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
						"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeResId = intent.getIntExtra(
						"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, so a requested save still runs, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) &&
						intent.getBooleanExtra(
							"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel seen before building returns early, without creating an expander.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, source.id);
						return;
					} else {
						if (source != null) {
							Resources res = this.getResources();
							if (res != null) {
								// Stored in the field before expanding so that CANCEL or onDestroy
								// can cancel it midway.
								expander = new Playlist.PlaylistExpander(source.id, source.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypeResId);
									// Carry the source's shuffle mode and repeat mode over to
									// the expanded playlist.
									expander.shuffleMode = source.shuffleMode;
									expander.repeatMode = source.repeatMode;
									playlist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourceId);
					} else if (playlist != null) {
						// If saveAfter is set, the status then moves on to SAVING and then to
						// SAVED or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						// This is passed the expanded playlist, not the source one.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
								"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source, so a later SAVE writes
							// the expanded one.
							lastPlaylist = playlist;
							broadcastIntent.putExtra(
								"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfter) {
							this.savePlaylist(playlist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, sourceId);
					}
				} else {
					// No source playlist exists, so the error broadcast carries neither a filename
					// nor an id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded or expanded yet, this is null and savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = lastPlaylist;
				String filename = intent.getStringExtra(
					"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
				this.savePlaylist(playlist, filename);
			} else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.action.CANCEL".equals(action)) {
				//cancelling is handled in onStartCommand
			}
		}
	}


	/**
	 * Keeps the loader in fileHandler so CANCEL and onDestroy can reach it. Returns null if the
	 * playlist is stale, missing, unreadable, cancelled or failed; for cancelled the status stays
	 * LOADING, for failed it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				// Taken before the load, so age is measured from when the request began to run.
				long loadStartedAt = System.currentTimeMillis();
				fileHandler.load(this, filename);
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
					long age = loadStartedAt - fileHandler.timestamp;
					// A maxAge of 0 or less turns the check off. With the default of 86400000, a
					// start time of 100000000 and a timestamp of 10000000 give an age of 90000000,
					// which is STALE. A timestamp later than the start time also gives STALE.
					if (maxAge > 0L && (age < 0 || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileHandler.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh loads, and this happens before
						// onHandleIntent broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (fileHandler.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast. Only success returns early, after PLAYLIST_SAVED. The
	 * loader built here replaces fileHandler, which is why onDestroy leaves it alone while the
	 * status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler == null) {
				return;
			}
			try {
				fileHandler.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
					"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
					"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}


	/**
	 * commit writes synchronously, so getStatus called from elsewhere sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences(
			"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Reads the persisted status rather than a field, so it works without a running service
	 * instance; it returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper appContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = appContext.getSharedPreferences(
			"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	static boolean isExpanding(ContextWrapper appContext) {
		return getStatus(appContext) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = getStatus(appContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = getStatus(appContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Sends a max age of 0, which turns off the staleness check, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(
			"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.action.LOAD", null, context, Audio39477_PlaylistManager.class);
		loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}


	/**
	 * STATUS is always included; FILENAME and PLAYLIST_ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
			"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS", this.status
			.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}


	/**
	 * Action and broadcast names start with this prefix; extra keys use a different one.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.";
	}
}
