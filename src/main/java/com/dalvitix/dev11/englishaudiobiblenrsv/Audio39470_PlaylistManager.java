/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Callers start it with an action intent,
 * and onHandleIntent dispatches it: loads go through Playlist.PlaylistLoader, expansion builds a
 * new playlist from the current one plus string-array resources through Playlist.PlaylistExpander,
 * and saves write the current playlist through a loader. The last loaded or expanded playlist sits
 * in a static field shared with other classes. Every status set through setStatus is also written
 * to shared preferences, so the static helpers can check progress from any context. Cancel intents
 * are acted on in onStartCommand, before the worker thread gets to them.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio39470_PlaylistManager extends IntentService {
	
	private static final String PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39470.PlaylistManager.";
	/**
	 * Extra keys use a different namespace from actions and broadcasts, so senders and receivers
	 * must use exactly these constants.
	 */
	private static final String EXTRA_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.";
	private static final String PREFS_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39470.PlaylistManager";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Despite its name, this broadcast reports failures and cancellations for load, expand and
	 * save alike; EXTRA_STATUS tells them apart.
	 */
	private static final String BROADCAST_ERROR_LOADING = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read and change them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	/**
	 * Static so it outlives service instances; it is replaced after a successful load or expand,
	 * and the expand and save actions read it as their input.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		Audio39470_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio39470_PlaylistManager.currentPlaylist ;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	public Audio39470_PlaylistManager() {
		super("Audio39470_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the save loader, so it is left alone here and the
		// write in progress is not marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			// This runs on the main thread as soon as the intent arrives, so cancellation reaches
			// the running loader or expander without waiting behind queued requests; the intent is
			// still queued by super, and onHandleIntent then ignores it.
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// stopSelf with no start id asks the service to stop whatever start requests are
				// still pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {			
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The age limit defaults to one day when the extra is absent; a value of zero or less
			// turns the age check off in loadPlaylist.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);			
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Results are sent only if neither the service flag, the loader nor an earlier
			// expander reports cancellation; otherwise CANCELLED_LOADING is broadcast instead.
			if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
				if(playlist != null) {
					// send broadcast
					if(playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before broadcasting, so receivers calling
						// getCurrentPlaylist already see the new one.
						Audio39470_PlaylistManager.currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					// send broadcast
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status left by loadPlaylist explains the miss: STALE, NOT_FOUND or
					// ERROR_LOADING.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Expansion needs a playlist from an earlier load or expand; without one,
			// ERROR_EXPANDING is broadcast with no filename or id.
			Playlist pl = Audio39470_PlaylistManager.currentPlaylist;
			String playlistId = null;
			if(pl != null)
				playlistId = pl.id;
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// The callers must supply all four array resource ids.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A save follows only when the flag is set and the filename is not empty. A null
			// filename still passes this test, but savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
			} else if(pl != null) {
				Resources res = getResources();
				if(res != null) {
					// The expander is kept in the field so a cancel arriving during expand can
					// reach it.
					expander = new Playlist.PlaylistExpander(pl.id, pl.title);
					if(expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// Category, language, shuffle and repeat modes are copied so the expanded
						// playlist keeps the source playlist's settings.
						expander.category = pl.category;
						expander.language = pl.language;
						expander.shuffleMode = pl.shuffleMode;
						expander.repeatMode = pl.repeatMode;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told about the new playlist before any broadcast receiver.
					AudioService.onPlaylistExpanded(playlist);
					
					// send broadcast
					if(playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						Audio39470_PlaylistManager.currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					
					// save if needed
					if(saveAfterExpanding) {
						// The save runs on the same worker thread, so status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}			
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If no playlist has been loaded or expanded yet, savePlaylist receives null and
			// reports ERROR_SAVING.
			savePlaylist(Audio39470_PlaylistManager.currentPlaylist, filename);
		} else if(ACTION_CANCEL.equals(action)) {
			// do not do anything here as onStartCommand already took care of it
			// so, if we reach here, that should mean that the cancellation has already been processed
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file is not
				// counted in the age. Example with the default one-day limit of 86,400,000 ms: a
				// file stamped two hours earlier has age 7,200,000 and is FRESH, one stamped 25
				// hours earlier is STALE, and a timestamp in the future gives a negative age,
				// which is also STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist is handed to AudioService; stale ones are dropped
						// and the method returns null.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.hasFailed()) {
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

	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any load loader in the shared field, which lets onDestroy see the save
			// in progress through the SAVING status.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			} catch (IOException e) { e.printStackTrace(); }
		}
		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null){
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a getStatus call from another component sees the
				// new value at once; it blocks, but only the worker thread or the constructor's
				// thread calls it.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null) {
			if (settings.contains(PREF_STATUS)) {
				// The stored enum name is turned back into a constant; when nothing has been
				// written yet, the method returns UNKNOWN.
				value = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return value;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of zero makes loadPlaylist accept the saved playlist whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio39470_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}

	/**
	 * The current status goes in the extra; filename and id are added only when known, so
	 * receivers must allow for them being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR_LOADING);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
}
