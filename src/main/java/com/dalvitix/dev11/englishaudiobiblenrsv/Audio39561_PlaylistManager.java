/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. It also writes the latest status to shared
 * preferences so other components can read it through getStatus. onHandleIntent picks the work
 * from the intent action: load reads a file through a PlaylistLoader and checks its age, expand
 * builds a new playlist from four string-array resources on top of the current one, and save
 * writes the current playlist. The static currentPlaylist is shared across requests: a successful
 * load or expand replaces it, and expand and save read it. Cancel requests are handled in
 * onStartCommand, which flags the volatile loader, builder and cancelled fields that the worker
 * checks once each step returns.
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

public class Audio39561_PlaylistManager extends IntentService
{
    private static final String	ACTION_LOAD = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.action.LOAD";
    private static final String	EXTRA_FILENAME = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
    private static final String	EXTRA_PLAYLIST_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";

    private static final String	ACTION_EXPAND = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.action.EXPAND";
    private static final String	EXTRA_FILES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
    private static final String	EXTRA_TITLES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String	EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String	EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String	EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Public so callers can set the age limit for a load. When the extra is absent, onHandleIntent
     * uses one day (86,400,000 ms). A value of 0 or less turns the age check off.
     */
    public static final String	EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String	ACTION_SAVE = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.action.SAVE";

    private static final String	ACTION_CANCEL = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.action.CANCEL";

    private static final String	EXTRA_STATUS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";
    public static final String	BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String	BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String	BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String	BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String	BROADCAST_ERROR = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.broadcast.ERROR";

    /**
     * Names the shared preferences file that holds the persisted status, and is also what
     * getActionPrefix returns.
     */
    public static final String	PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.";

    private static final String	KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance and is shared by load, expand and save
     * requests, as well as by callers of the static accessors.
     */
    private static Playlist		currentPlaylist;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * or flag them as cancelled.
     */
    private volatile Playlist.PlaylistLoader	loader;
    private volatile Playlist.PlaylistExpander	builder;
    private volatile boolean					cancelled;
    private LocalBroadcastManager	broadcastManager;

    /**
     * In-memory copy of the value setStatus persists; broadcastError and onDestroy read this copy
     * instead of the preferences.
     */
    private volatile PlaylistStatus status	= PlaylistStatus.UNKNOWN;	//	Last known status of the playlist.

	public Audio39561_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio39561_PlaylistManager");
	}

	//	Set the current playlist, to be used during expansion.
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// savePlaylist reuses the loader field for writing, so while the status is SAVING the
		// loader is not marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((builder != null) && (builder.isPending() || builder.isRunning())) builder.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here rather than in onHandleIntent because queued intents are only
		// handled after the running request finishes, which would be too late to stop it. The
		// intent is still passed to super, and onHandleIntent then ignores it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (builder != null) builder.cancel();
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))  //	Load playlist
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				// A null or empty filename skips loading and falls through to ERROR_LOADING below.
				if ((filename != null) && (!"".equals(filename)))
				{
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
			        // Cancellation is checked only once loadPlaylist returns. Any of the three
			        // flags routes the request to CANCELLED_LOADING, even if a playlist was read.
			        if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((builder == null) || !builder.isCancelled()))
			        {
				        if (playlist != null)
				        {
				        	//	Broadcast notification that playlist has been loaded.
				        	if (playlist != null)
				        	{
				        		final Intent i = new Intent();
				                i.setAction(BROADCAST_PLAYLIST_LOADED);
				                i.addCategory(Intent.CATEGORY_DEFAULT);

				                // Replaced before the broadcast so receivers that call
				                // getCurrentPlaylist see the new playlist.
				                currentPlaylist = playlist;

				                i.putExtra(EXTRA_FILENAME, filename);
				                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				                broadcastManager.sendBroadcast(i);
				        	}
				        }
				        else
				        {
				        	//	Broadcast notification that playlist could not be loaded.
			        	    final Intent i = new Intent();
			                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			                i.addCategory(Intent.CATEGORY_DEFAULT);
			                // Carries the status loadPlaylist left: NOT_FOUND, STALE or
			                // ERROR_LOADING.
			                i.putExtra(EXTRA_STATUS, status.name());
			                i.putExtra(EXTRA_FILENAME, filename);
			                broadcastManager.sendBroadcast(i);
				        }
						return;
			        }
			        else //  Cancelled
			        {
			        	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				        this.broadcastError(filename, null);
				        return;
			        }
		        }
				// Reached only when the filename is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
			}
			else if (ACTION_EXPAND.equals(action))  //  Expand playlist
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null)  //  Nothing to expand
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				// A missing extra gives 0, which getStringArray below cannot resolve, so it throws
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, since "".equals(null) is false. savePlaylist
				// then rejects the null and reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Captured up front so every error broadcast below can name the playlist.
				final String resultPlaylistId = oldPlaylist.id;

		        if (cancelled)  //  Cancelled
		        {
		        	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        this.broadcastError(null, resultPlaylistId);
			        return;
		        }
		        else if (oldPlaylist != null)
		        {
		        	final Resources resources = getResources();
		        	if (resources != null)
		        	{
			        	// The builder takes the old id and title; the four metadata fields copied
			        	// below keep the old description, author and modes on the result.
			        	builder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
			        	if (builder != null)
		        		{
			        		final String[] files = resources.getStringArray(filesResId);
			        		final String[] titles = resources.getStringArray(titlesResId);
			        		final String[] descriptions = resources.getStringArray(descriptionsResId);
			        		final String[] trackTypes = resources.getStringArray(trackTypesResId);
		        			builder.description = oldPlaylist.description;
		        			builder.author = oldPlaylist.author;
		        			builder.shuffleMode = oldPlaylist.shuffleMode;
		        			builder.repeatMode = oldPlaylist.repeatMode;
		            		expandedPlaylist = builder
		            				.expand(files, titles, descriptions, trackTypes)
		            				.build();
		        		}
		        	}
		        }

				// A cancel that arrives during expand or build is only seen here, once build has
				// returned.
				if ((builder != null) && (builder.isCancelled())) //	Cancelled
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, resultPlaylistId);
					return;
				}

		        if (expandedPlaylist != null)
		        {
		        	// The status is set before AudioService is told and before the broadcast goes
		        	// out.
		        	this.setStatus(PlaylistStatus.EXPANDED);

		        	//	Initialize Audio Service.
		        	AudioService.onPlaylistExpanded(expandedPlaylist);

		        	if (expandedPlaylist != null)
		        	{
			        	//	Broadcast notification that playlist has been expanded.
		        		final Intent i = new Intent();
		                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                i.addCategory(Intent.CATEGORY_DEFAULT);

		                currentPlaylist = expandedPlaylist;

		                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                broadcastManager.sendBroadcast(i);
		        	}

		        	//	Save playlist if necessary.
		        	if (saveAfterExpanding)
		        	{
		        		// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after an
		        		// expand-and-save the persisted status is no longer EXPANDED.
		        		savePlaylist(expandedPlaylist, filename);
		        	}
		        	return;
		        }

        		// Reached when getResources returned null or the builder produced no playlist.
        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        		this.broadcastError(null, resultPlaylistId);
			}
			else if (ACTION_SAVE.equals(action))  //  Save playlist
			{
				this.setStatus(PlaylistStatus.SAVING);
				// When no playlist is current, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))  //  Cancel load/expand/save operation
			{
				//	Do nothing.  Processing of Cancel action is done in onStartCommand method.
			}
		}
	}

	/**
	 * Returns a playlist only when the load was not cancelled, did not fail and passed the age
	 * check; in every other case it returns null and leaves a status behind. Example: with maxAge
	 * 86,400,000 and a file timestamp 90,000,000 ms before currentTime, the status becomes STALE
	 * and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
	    		// Taken before load so the time spent reading the file does not count toward the
	    		// playlist's age.
	    		final long currentTime = System.currentTimeMillis();
	    		loader.load(this, filename);
		        // If cancelled or failed, the result is null. A cancel leaves the status at
		        // LOADING, a failure sets ERROR_LOADING.
		        if (!loader.isCancelled() && !loader.hasFailed())
		        {
			        final long playlistAge = currentTime - loader.timestamp;
			        // A negative age, meaning a timestamp later than currentTime, counts as stale
			        // unless the age check is turned off by maxAge <= 0.
			        if ((maxAgeMilliSecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMilliSecs)))
			        {
	                	playlist = loader.toPlaylist(this);
	                	setStatus(PlaylistStatus.FRESH);

	                	//	Register playlist with Audio Service.
	                	AudioService.onPlaylistLoaded(playlist);
			        }
			        else
			        {
			        	setStatus(PlaylistStatus.STALE);
			        }
		        }
		        else if (loader.hasFailed())
		        {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        }
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one: FileNotFoundException is its
				// subclass, and Java rejects a catch that an earlier one already covers.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Wraps the playlist in a new PlaylistLoader to write it. On success it sets SAVED, broadcasts
	 * and returns. A null playlist, a null or empty filename, or an IOException all fall through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
	    	setStatus(PlaylistStatus.SAVING);
	    	// This replaces the loader field, which onDestroy checks together with the SAVING
	    	// status.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) return;
	    	try
	    	{
		    	loader.save(this, filename);
		    	setStatus(PlaylistStatus.SAVED);

				final Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(i);
				return;
	    	} catch (IOException e)
	    	{
	    		e.printStackTrace();
	    	}
		}

    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}

	/**
	 * Updates both the in-memory field and the preferences. commit writes synchronously, so
	 * getStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads only the persisted value, so it works without a service instance. It returns UNKNOWN
	 * when the key has never been written, and valueOf throws IllegalArgumentException for a
	 * stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains(KEY_STATUS)))
		{
			status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks rely on the persisted status, which a request keeps until its next setStatus
	 * call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio39561_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the age check off, so a file loaded through this intent is accepted
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Carries the current status so receivers can tell a cancel from a failure. The filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Returns the same string that names the status preferences file.
	 */
	public static String getActionPrefix()
	{
		return PREFIX;
	}
}
