/*
 * An IntentService that loads, expands and saves the app's playlist on its worker thread. It
 * reports each outcome through local broadcasts and also saves a status name in private
 * preferences, so other components can poll it through readStatus and its helpers. IntentService
 * passes queued intents to onHandleIntent one at a time. CANCEL is different: onStartCommand
 * intercepts it on the main thread to set the cancelled flag and cancel the current loader and
 * expander. The static currentPlaylist is shared state: a successful LOAD or EXPAND replaces it,
 * EXPAND uses it as its template and SAVE writes it out, so LOAD or setCurrentPlaylist must come
 * before EXPAND or SAVE.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio39563_PlaylistManager extends IntentService {

	/**
	 * Private preferences file that holds the last status under the key "STATUS"; setStatus writes
	 * it and readStatus reads it, so the status can be checked from outside this service instance.
	 */
	private static final String PREFS_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39563.PlaylistManager";
	
	/** An identifier for intent actions implemented by this component */
	private static final String ACTION_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39563.PlaylistManager.";

	/**
	 * Actions implemented by this {@link Audio39563_PlaylistManager}
	 * component
	 */
	private static final String ACTION_LOAD = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39563.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39563.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39563.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39563.PlaylistManager.action.CANCEL";

	/**
	 * Broadcasts sent by this {@link Audio39563_PlaylistManager}
	 * component
	 */
	private static final String BROADCAST_LOADED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39563.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39563.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39563.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39563.PlaylistManager.broadcast.ERROR";

	/** Parameters for LOAD action intents */
	private static final String EXTRA_FILENAME = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
	/**
	 * Age limit in milliseconds. onHandleIntent uses 86400000 (one day) when this extra is absent,
	 * but createLoadIntent always puts 0, which turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Parameters for EXPAND action intents */
	private static final String EXTRA_FILES_RESID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCS_RESID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * EXPAND saves its result to the file in EXTRA_FILENAME only when this is true and that
	 * filename is not empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Parameters for broadcast */
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries PlaylistStatus.name(), so receivers of ERROR or PLAYLIST_NOT_LOADED can tell why it
	 * was sent.
	 */
	private static final String EXTRA_STATUS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";

	private LocalBroadcastManager broadcaster;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * only the constructor clears it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	/**
	 * Loader of the latest load or save; each call replaces it, so a cancel reaches only the most
	 * recent loader.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives service instances and is shared with callers of setCurrentPlaylist
	 * and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio39563_PlaylistManager() {
		super("Audio39563_PlaylistManager");
		this.cancelled = false;
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An unfinished loader is marked cancelled unless the status is SAVING, so a save still
		// writing is not flagged; an unfinished expander is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
			this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here on the main thread, because in onHandleIntent it would wait
			// in the queue behind the work it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.storage != null) {
					this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, still goes to IntentService, which queues it for
		// onHandleIntent; there the CANCEL branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				// A missing or empty filename fails before any loader is made; the error broadcast
				// carries ERROR_LOADING, plus the filename only when it is non-null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading, so a playlist that loadPlaylist
					// already passed to AudioService is still reported as CANCELLED_LOADING. A
					// cancelled expander left over from an earlier EXPAND also counts.
					if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// The status extra explains the failure: STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
					else if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load that was not
						// cancelled.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// The static is copied to a local, so a concurrent setCurrentPlaylist cannot swap
				// the template partway through expanding.
				final Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					playlistId = templatePlaylist.id;
					// A missing extra gives 0, which names no resource, so getStringArray would
					// throw; callers must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCS_RESID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist is still called; it rejects null and broadcasts ERROR_SAVING.
					final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// An earlier CANCEL stops the expansion before any resources are read and
					// returns at once.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					}
					else if (templatePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field rather than a local, so onStartCommand and
							// onDestroy can cancel it while expand runs.
							this.expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
							if (this.expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the template's name, description,
								// shuffle mode and repeat mode.
								this.expander.description = templatePlaylist.description;
								this.expander.shuffleMode = templatePlaylist.shuffleMode;
								this.expander.repeatMode = templatePlaylist.repeatMode;
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation wins over a result: if the expander was cancelled, any built
					// playlist is dropped and CANCELLED_EXPANDING is broadcast with the template's
					// id.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist, and only afterwards is
						// currentPlaylist replaced by the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving happens after the EXPANDED broadcast, so listeners hear of the
						// expansion before SAVED or ERROR.
						if (shouldSave) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds; when it is null, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Loads the playlist from the given file and makes it the playlist of {@link AudioService}.
	 * A positive maxAge rejects a stored playlist that is older than that many milliseconds.
	 * @param filename The relative path to the file.
	 * @param maxAge The maximum age in milliseconds, or 0 for no limit.
	 * @return The loaded playlist, or null if it was stale, cancelled or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.storage = new Playlist.PlaylistLoader();
		if (this.storage != null) {
			try {
				// The time is taken before load, so the age is measured from when loading started.
				final long timeStamp = System.currentTimeMillis();
				this.storage.load(this, filename);
				if (!this.storage.isCancelled() && !this.storage.hasFailed()) {
					final long age = (timeStamp - this.storage.timestamp);
					// Example: with maxAge 86400000 and a stored timestamp two days old, age is
					// 172800000 > maxAge, so the status is STALE and null is returned. A negative
					// age (a stored time in the future) is stale too. With maxAge 0 the file is
					// always accepted.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (this.storage.hasFailed()) {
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
	 * Saves through a new loader that wraps the playlist. On success it broadcasts SAVED with the
	 * filename and returns. A null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before storage is replaced, so onDestroy will not mark this loader
			// cancelled.
			setStatus(PlaylistStatus.SAVING);
			this.storage = new Playlist.PlaylistLoader(playlist);
			if (this.storage == null) {
				return;
			}
			try {
				this.storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(broadcastIntent);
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
	 * The status extra comes from the current status, so callers must call setStatus first, as
	 * every caller here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Changes the status both in memory and in preferences; commit() writes synchronously, so a
	 * readStatus after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Targets this service explicitly and sets maxAge to 0, so the stored playlist is accepted
	 * whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio39563_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
