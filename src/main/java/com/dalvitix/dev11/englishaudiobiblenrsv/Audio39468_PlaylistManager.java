/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * to local broadcast receivers. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so other components can poll progress through the static helpers.
 * LOAD fills the static lastPlaylist, EXPAND reads it and replaces it with the expanded result,
 * and SAVE writes whatever it holds at that moment, so EXPAND and SAVE depend on an earlier LOAD
 * or setLastPlaylist call. CANCEL is caught on the main thread in onStartCommand, which sets flags
 * that the worker checks after loading or expanding.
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

public class Audio39468_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives any one service instance within the process, and every
	 * instance reads and writes the same value.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Once set, this stays true for the life of the instance, so any later LOAD or EXPAND intent
	 * this instance handles reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio39468_PlaylistManager() {
		super("Audio39468_PlaylistManager");
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During SAVING, loadTask holds the saver that savePlaylist created, so it is not marked
		// cancelled here.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so CANCEL takes effect while earlier
		// work is still running instead of waiting behind it; the intent is still passed to super
		// and later reaches the no-op branch.
		if (intent != null && (Audio39468_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loadTask != null) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio39468_PlaylistManager.getActionPrefix()+"action.LOAD").equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String pathToPlaylist = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				
				// A null or empty path fails at once, and the error broadcast carries the path
				// only when it is non-null.
				if (pathToPlaylist == null || "".equals(pathToPlaylist)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(pathToPlaylist, null);
					return;
				}
				
				Playlist loadedPlaylist = loadPlaylist(pathToPlaylist, maxAgeMillisecs);
				// Cancellation is checked after loadPlaylist returns, because a cancel can arrive
				// while the load is in progress.
				if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(pathToPlaylist, null);
					return;
				}
				
				// A null result covers the STALE, NOT_FOUND and ERROR_LOADING cases, and also a
				// cancelled load; the status name lets receivers tell them apart.
				if (loadedPlaylist == null) {
					Intent i = new Intent();
					i.setAction(Audio39468_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", pathToPlaylist);
					broadcastManager.sendBroadcast(i);
					
					return;
				}
				
				if (loadedPlaylist != null) {
					Intent i = new Intent();
					i.setAction(Audio39468_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// lastPlaylist is assigned before the broadcast, so receivers that call
					// getLastPlaylist see the new playlist.
					lastPlaylist = loadedPlaylist;
					i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", pathToPlaylist);
					i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else if ((Audio39468_PlaylistManager.getActionPrefix()+"action.EXPAND").equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = lastPlaylist;
				Playlist expandedPlaylist = null;
				String playlistID = null;
				if (playlist != null) {
					playlistID = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;					
				}
				
				// Each ID defaults to 0, and Resources.getStringArray throws
				// Resources.NotFoundException for an ID that does not exist, so callers must
				// supply all four.
				int titlesResID = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", 0);
				int filesResID = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", 0);
				int descriptionsResID = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResID = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				final String pathToPlaylist = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
				// An empty path turns saving off. A null path does not, and in that case
				// savePlaylist later broadcasts ERROR_SAVING.
				final boolean savePlaylist = "".equals(pathToPlaylist) ? false : intent.getBooleanExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// A snapshot of the flag. Checking it before creating the expander means a cancel
				// that arrived earlier skips all resource loading.
				final boolean isCancelled = cancelled;
				if (isCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expandTask != null) {
							String[] filesResource = resources.getStringArray(filesResID);
							String[] titlesResource = resources.getStringArray(titlesResID);
							String[] descriptionsResource = resources.getStringArray(descriptionsResID);
							String[] trackTypesResource = resources.getStringArray(trackTypesResID);
							
							// The expander gets the playlist's shuffle mode and repeat mode
							// before expanding.
							expandTask.shuffleMode = playlist.shuffleMode;
							expandTask.repeatMode = playlist.repeatMode;
							
							// expand returns a builder, and build produces the finished playlist.
							expandedPlaylist = expandTask.expand(
									filesResource,
									titlesResource,
									descriptionsResource,
									trackTypesResource
									).build();
						}
					}			
				}
				
				// Catches a cancel from onStartCommand or onDestroy that arrived while expand was
				// running.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the playlist before the broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent i = new Intent();
						i.setAction(Audio39468_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing lastPlaylist means a later SAVE writes the expanded version.
						lastPlaylist = expandedPlaylist;
						i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
					
					// Saving happens after the EXPANDED broadcast, so a save failure sends its own
					// ERROR_SAVING broadcast without undoing the expansion.
					if (savePlaylist) {
						savePlaylist(expandedPlaylist, pathToPlaylist);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if ((Audio39468_PlaylistManager.getActionPrefix()+"action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds at this moment. Null or an empty filename ends
				// in ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME"));
			} else if ((Audio39468_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(action)) {
				// no-op
			}
		}
	}
	
	
	/**
	 * Returns a playlist only when the load succeeds and is fresh enough. Each outcome sets its
	 * own status, except a cancelled load, which leaves status at LOADING and returns null so the
	 * caller can report the cancellation.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask == null) {
			return null;
		}
		
		try {
			// The current time is taken before the load, so time spent reading the file does not
			// count toward the file's age.
			final long timestamp = System.currentTimeMillis(); 
			loadTask.load(this, filename);
			if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
				final long lastModifiedTimeMillisecs = loadTask.timestamp;
				// For example, with maxAge 86400000, a start time of 1000000000 and a file
				// timestamp of 900000000, the age is 100000000, which is over the limit, so the
				// result is STALE.
				final long playlistExpiredByMillisecs = timestamp - lastModifiedTimeMillisecs;
				// A negative age, meaning the timestamp is later than the start time, also counts
				// as stale. A maxAge of 0 or less turns the age check off.
				if (maxAgeMillisecs > 0 && (playlistExpiredByMillisecs < 0 || playlistExpiredByMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loadTask.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// let AudioService announce the loaded playlist
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loadTask.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Starts as true so every early exit, whether from a null playlist, a null or empty
		// filename or an IOException, reaches the ERROR_SAVING broadcast.
		boolean encounteredError = true;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Reuses the loadTask field for saving, which is why onDestroy checks for SAVING
				// before cancelling it.
				loadTask = new Playlist.PlaylistLoader(playlist);
				if (loadTask != null) {
					try {
						loadTask.save(this, filename);
						encounteredError = false;
						setStatus(PlaylistStatus.SAVED);
						Intent i = new Intent();
						i.setAction(Audio39468_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_SAVED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (encounteredError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// commit writes synchronously, so getStatus called from another component right after this
		// sees the new value.
		final SharedPreferences sp = getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39468.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sp = contextWrapper.getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39468.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			// Falls back to UNKNOWN when no status is stored. valueOf throws
			// IllegalArgumentException if the stored name is not a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(final Context context, final String pathToPlaylist) {
		// An explicit intent aimed at this service, carrying the LOAD action.
		final Intent fetchPlaylistIntent = new Intent(Audio39468_PlaylistManager.getActionPrefix()+"action.LOAD", null, context, Audio39468_PlaylistManager.class);
		fetchPlaylistIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", pathToPlaylist);
		// a max age of 0 accepts the saved playlist regardless of its age
		fetchPlaylistIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return fetchPlaylistIntent;
	}
	
	/**
	 * Carries the current status name so receivers can tell which stage failed. FILENAME and
	 * PLAYLIST_ID are added only when they are non-null.
	 */
	private void broadcastError(String pathToPlaylist, String playlistID) {
		Intent i = new Intent();
		i.setAction(Audio39468_PlaylistManager.getActionPrefix()+"broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS", status.name());
		if (pathToPlaylist != null) {
			i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", pathToPlaylist);
		}
		if (playlistID != null) {
			i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Prefix shared by every action and broadcast name this service uses.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39468.PlaylistManager.";
	}	
}
