/*
 * Runs playlist jobs on a background worker thread, one at a time, and reports each outcome as a
 * local broadcast. The jobs are loading a playlist from a file, expanding the current playlist
 * from string-array resources, and saving it. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the expansion block or savePlaylist, and results land in the static
 * currentPlaylist. AudioService is told whenever a playlist is loaded or expanded. Each job
 * records its progress through setStatus, both in a volatile field and in private
 * SharedPreferences, so the static getStatus helpers can query it from other components. A cancel
 * request is caught in onStartCommand on the main thread, flags the running loader or expander,
 * and stops the service.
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

/*
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio39474_PlaylistManager extends IntentService {

	/**
	 * Loader for the current load or save job, replaced by each loadPlaylist and savePlaylist
	 * call. It is volatile because onStartCommand and onDestroy read it on the main thread while
	 * the worker thread assigns it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Expander made by the current expand job; volatile for the same cross-thread cancel path.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Latest status, whose name the broadcasts copy into EXTRA_STATUS, so it must be set before
	 * broadcastError is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true here, never reset within one service instance; a new instance starts
	 * false.
	 */
	private volatile boolean cancelled;

	// Use a local (not global) broadcast manager.
	private LocalBroadcastManager broadcaster;

	/**
	 * Playlist shared across the process, set by a successful load or expand and read by the
	 * expand and save actions. It is static and not persisted.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio39474_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio39474_PlaylistManager() {
		super("Audio39474_PlaylistManager");
	}

	@Override 
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is recorded, the loader is left alone; otherwise a pending or running load
		// is marked cancelled so the worker's later checks report it as cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a job still
		// running on the worker thread; the cancel intent is still passed to super and later hits
		// the empty ACTION_CANCEL branch.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default age limit is 86400000 ms, one day; a value of 0 or less turns the
				// staleness check off in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result: even a loaded playlist is dropped and an
					// error is broadcast with CANCELLED_LOADING.
					if (cancelled || 
							(playlistFile != null && playlistFile.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);					
						broadcastError(filename, null);
					} else if (playlist != null){
						if (playlist != null) {
							// Broadcast playlist loaded
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast is sent, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						// Post broadcast with status
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING, which an empty file also gives.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				} else {
					// Post broadcast with error
					setStatus(PlaylistStatus.ERROR_LOADING);					
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static once so a concurrent setCurrentPlaylist cannot swap the
				// playlist mid-job; its id is kept for the error broadcasts.
				final Playlist tempPlaylist = currentPlaylist; // hold onto a copy
				if (tempPlaylist != null) {
					final String origPlaylistId = tempPlaylist.id;
					// Each resource id is 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set and a filename that is not empty; a null filename
					// passes this test and is then turned away in savePlaylist with ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						broadcastError(null, tempPlaylist.id);
						return;
					} else if (tempPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The rebuilt playlist keeps the shuffle and repeat modes of the
								// one being expanded.
								expander.shuffleMode = tempPlaylist.shuffleMode;
								expander.repeatMode = tempPlaylist.repeatMode;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Checked after expand returns, so a cancel arriving during expansion discards
					// the result and reports the original playlist id.
					if (expander != null && expander.isCancelled()) {
						// Post broadcast with status
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						broadcastError(null, origPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the expanded broadcast and before any
						// save.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Broadcast playlist expanded
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
						// Saving comes after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error carrying
						// ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						// Playlist not expanded.
						setStatus(PlaylistStatus.ERROR_EXPANDING);					
						broadcastError(null, origPlaylistId);
					}
				} else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);					
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before savePlaylist validates its input, so an invalid request records
				// SAVING and then ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads without cancel or failure and is fresh;
	 * otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before loading, so time spent reading the file is not counted in its age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long ageMillis = now - playlistFile.timestamp;
					// Example: with maxAgeMillis 86400000, a file stamped 90000000 ms ago is
					// STALE, as is one stamped in the future (negative age); with maxAgeMillis 0
					// the same file is converted and marked FRESH.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						// File is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}				
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the broader one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}       	
		return playlist;
	}		

	/**
	 * Broadcasts SAVED on success. A null playlist, a null or empty filename, or an IOException
	 * ends in ERROR_SAVING with an error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load loader; onDestroy will not mark this one cancelled because status
			// is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast playlist saved
				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(savedIntent);
				// Returning here skips the failure reporting below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Playlist not saved
		setStatus(PlaylistStatus.ERROR_SAVING);					
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save to SharedPreferences so the static helpers can read it.
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39474.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a getStatus call made right afterwards sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been stored; the stored string comes from status.name()
	 * in setStatus, which valueOf maps back to the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper activity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = activity.getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39474.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));				
		}
		return status;
	}

	/**
	 * A stored status lasts until the next setStatus, so these helpers report the last recorded
	 * state even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper activity) {
		return getStatus(activity) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus ps = getStatus(activity);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus ps = getStatus(activity);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * The age limit of 0 disables the staleness check, so any readable file loads whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio39474_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Broadcast an error message
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Always carries the current status name; the filename and playlist id are added only when
		// not null.
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Key under which setStatus stores the status name.
	 */
	private static final String PREF_STATUS = "STATUS";
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * These fields call getActionPrefix, so they are not compile-time constants and are
	 * initialised in textual order; BROADCAST_PREFIX must stay above the broadcast actions, or
	 * they would begin with "null".
	 */
	public static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";

	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * A static method returning a literal, so the static field initialisers above can call it.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39474.PlaylistManager.";
	}


}
