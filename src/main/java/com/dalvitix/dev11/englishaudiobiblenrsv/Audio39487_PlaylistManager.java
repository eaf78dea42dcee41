/*
 * Loads, expands and saves a playlist on the single worker thread of an IntentService, reports
 * each outcome through local broadcasts, and keeps a status name in shared preferences.
 * onHandleIntent dispatches LOAD, EXPAND and SAVE requests. CANCEL is acted on in onStartCommand
 * on the main thread, so it reaches a job that is already running. The loaded or expanded playlist
 * is kept in a static field, so EXPAND and SAVE work on whatever an earlier LOAD, EXPAND or
 * setCurrentPlaylist left there. Status is written at the start of each action, so other
 * components can poll it through the static helpers.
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

public class Audio39487_PlaylistManager extends IntentService
{
	// Actions this IntentService can perform
	private static final String ACTION_LOAD = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.action.CANCEL";
	
	// Broadcast actions
	private static final String BROADCAST_ERROR = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Broadcast data
	private static final String EXTRA_STATUS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";
	
	// Intent extra keys
	private static final String EXTRA_FILENAME = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Status persistence
	private static final String PREFS_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread. Each holds the latest job, so a cancel
	 * reaches the one in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Mirrors the last value passed to setStatus. sendErrorBroadcast and the not-loaded broadcast
	 * read it to report which failure happened.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request and never cleared here. After a cancel, later LOAD and EXPAND
	 * requests on this instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives a single service instance. It is assigned before the loaded
	 * or expanded broadcast is sent, so receivers calling getCurrentPlaylist already see the new
	 * value.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audio39487_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// Must create a default constructor
	public Audio39487_PlaylistManager()
	{
		// Used to name the worker thread, important only for debugging.
		super("Audio39487_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every result path sends through this manager, so it must be set before the first
		// onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is left alone while SAVING, so a save in progress is not marked cancelled. The
	 * loader is stopped by writing its state directly, while the expander has its own cancel
	 * method.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel a running load unless the playlist is being saved
		if(status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isPending()
				|| loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if(expander != null
			&& (expander.isPending()
				|| expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
	 * instead of waiting behind the running job. super still queues the intent, and onHandleIntent
	 * then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if(expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				// Stored before the blocking load, so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum playlist age: one day
				final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A missing or empty name stops here, before any loader is created.
				if(filename == null
					|| "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				Playlist loadedPlaylist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
				
				// Checked after the load returns, because a cancel can arrive while it runs. A
				// cancel wins even over a successfully loaded playlist, which is then discarded.
				if(cancelled
					|| (loader != null
						&& loader.isCancelled())
					|| (this.expander != null
						&& this.expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				if(loadedPlaylist != null)
				{
					if(loadedPlaylist != null)
					{
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						Audio39487_PlaylistManager.currentPlaylist = loadedPlaylist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				}
				else
				{
					// Carries the status that loadPlaylist left, typically STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist initialPlaylist = Audio39487_PlaylistManager.currentPlaylist;
				if(initialPlaylist != null)
				{
					final String playlistId = initialPlaylist.id;
					// Each id falls back to 0 when its extra is absent, so the caller must supply
					// all four array resources.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a filename of "" gives false whatever the flag says. A null
					// filename with the flag set gives true, and savePlaylist then rejects the
					// null name with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist loadedPlaylist = null;
					// A cancel that arrived before this request started stops it before any
					// expander is built.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, initialPlaylist.id);
						return;
					}
					else if(initialPlaylist != null)
					{
						Resources res = getResources();
						if(res != null)
						{
							// A new expander replaces the field for each request, so a later
							// CANCEL or onDestroy targets this expansion.
							expander = new Playlist.PlaylistExpander(
								initialPlaylist.id,
								initialPlaylist.title);
							if(expander != null)
							{
								
								// The four arrays are read from resources and passed to expand in
								// this order.
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								
								// Copies the shuffle and repeat modes from the current playlist,
								// so the expanded playlist keeps them.
								expander.shuffleMode = initialPlaylist.shuffleMode;
								expander.repeatMode = initialPlaylist.repeatMode;
								loadedPlaylist = expander.expand(
									files,
									titles,
									descriptions,
									trackTypes)
								.build();
							}
						}
					}
					
					// cancel may be called from the main thread while expand runs, so the result
					// is checked afterwards. A cancelled expansion is discarded even if a playlist
					// was built.
					if(expander != null
						&& expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}
					
					if(loadedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Receives the expanded playlist; currentPlaylist is replaced only
						// afterwards.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if(loadedPlaylist != null)
						{
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							Audio39487_PlaylistManager.currentPlaylist = loadedPlaylist;
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
						
						// Saves the expanded playlist directly rather than re-reading the static
						// field.
						if(saveAfterExpanding)
							savePlaylist(loadedPlaylist, filename);
					}
					else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
				else 
				{
					// EXPAND needs a playlist already set by LOAD, an earlier EXPAND or
					// setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio39487_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// savePlaylist sets SAVING again and handles a null playlist or filename by
				// reporting ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Loads the playlist stored under the given file name.
	 * Returns null if it is missing, too old, cancelled or unreadable.
	 */
	private Playlist loadPlaylist(
		final String filename,
		final long maxPlaylistAgeMillisecs)
	{
		Playlist loadedPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Load the current playlist from storage
				long loadingTimeMillisecs = System.currentTimeMillis();
				// FileNotFoundException maps to NOT_FOUND and any other IOException maps to
				// ERROR_LOADING. The narrower catch must come first because FileNotFoundException
				// is a subclass of IOException.
				loader.load(this, filename);
				// A cancelled or failed load leaves loadedPlaylist null; a failed one sets
				// ERROR_LOADING here.
				if(!loader.isCancelled()
					&& !loader.hasFailed())
				{
					// Example: loaded at 1,000,000 with a stored timestamp of 900,000 gives an age
					// of 100,000 ms, which is fresh under the one-day default. A negative age,
					// meaning the timestamp is later than now, counts as stale. A maximum of 0 or
					// less skips the check.
					long playlistAgeMillisecs = loadingTimeMillisecs - loader.timestamp;
					
					if(maxPlaylistAgeMillisecs > 0
						&& (playlistAgeMillisecs < 0
							|| playlistAgeMillisecs > maxPlaylistAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Otherwise use the loaded playlist
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// FRESH is already stored when AudioService is notified.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
				else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Success returns early. A null playlist, an empty or null filename, or an IOException all
	 * fall through to ERROR_SAVING. The loader field is replaced with one wrapping the playlist,
	 * and onDestroy checks it against the SAVING status.
	 */
	private void savePlaylist(
		final Playlist playlist,
		final String filename)
	{
		if(playlist != null
			&& filename != null
			&& !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(playlistSavedIntent);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * The field and the preference are written together. commit() is synchronous, so the value is
	 * stored before the caller's next step and before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// Save status
		SharedPreferences preferences = getSharedPreferences(
			PREFS_NAME,
			Context.MODE_PRIVATE);
		
		if(preferences == null)
			return;
		
		SharedPreferences.Editor editor = preferences.edit();
		if(editor != null)
		{
			editor.putString(PREFS_KEY_STATUS, status.name());
			editor.commit();
		}
	}
	
	/**
	 * Reads the last saved status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException
		// if the stored string is not a PlaylistStatus name.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(
			PREFS_NAME,
			Context.MODE_PRIVATE);
		if(preferences == null
			|| !preferences.contains(PREFS_KEY_STATUS))
		{
			return ret;
		}
			
		return PlaylistStatus.valueOf(preferences.getString(
			PREFS_KEY_STATUS,
			PlaylistStatus.UNKNOWN.name()));
	}
	
	/**
	 * For convenience
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * For convenience
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// Reads the stored status once, so both comparisons see the same value.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * For convenience
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Builds an explicit intent to this service. The age of 0 disables the staleness check in
	 * loadPlaylist, so any stored playlist is accepted.
	 */
	static Intent createLoadIntent(
		final Context context,
		final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD,
			null,
			context,
			Audio39487_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// No age limit
		return intent;
	}
	
	/**
	 * Always carries the current status name. The filename and playlist id are added only when
	 * non-null, so receivers must treat both as optional.
	 */
	private void sendErrorBroadcast(
		final String filename,
		final String playlistId)
	{
		Intent playlistNotLoadedIntent = new Intent();
		playlistNotLoadedIntent.setAction(BROADCAST_ERROR);
		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			playlistNotLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(playlistNotLoadedIntent);
	}
	
	/**
	 * Matches the start of every ACTION_ and BROADCAST_ string, so a receiver can filter this
	 * service's actions by prefix. The EXTRA_ keys and PREFS_NAME use other strings and do not
	 * share it.
	 */
	public static String getActionPrefix()
	{
		return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.";
	}
}
