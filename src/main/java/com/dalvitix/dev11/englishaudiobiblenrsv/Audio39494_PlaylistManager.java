/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a playlist file through
 * Playlist.PlaylistLoader, checks its timestamp against a maximum age, and makes the result the
 * shared static current playlist. An expand rebuilds that current playlist from four string-array
 * resources through Playlist.PlaylistExpander and can save it afterwards, while a save writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, where static helpers read it without a service instance. Cancel intents are caught
 * on the main thread in onStartCommand and flagged into whichever loader or expander is running.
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
 * IntentService queues intents and handles them one by one, so loads, expands and saves within one
 * instance never overlap; only a cancel reaches the instance ahead of the queue, through
 * onStartCommand.
 */
public class Audio39494_PlaylistManager extends IntentService
{
	// Broadcast intents
	private static final String BROADCAST_ACTION_PREFIX = 	"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39494.PlaylistManager.broadcast.";
	private static final String ACTION_PREFIX = 			"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39494.PlaylistManager.action.";
			
	/**
	 * All broadcasts go through LocalBroadcastManager, so only receivers inside this app's process
	 * get them, and each carries CATEGORY_DEFAULT.
	 */
	public  static final String BROADCAST_PLAYLIST_LOADED = 	BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public  static final String BROADCAST_PLAYLIST_EXPANDED = 	BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public  static final String BROADCAST_PLAYLIST_SAVED = 		BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public  static final String BROADCAST_ERROR = 				BROADCAST_ACTION_PREFIX + "ERROR";
			
	public  static final String ACTION_LOAD_PLAYLIST = 		ACTION_PREFIX + "LOAD";
	public  static final String ACTION_EXPAND_PLAYLIST = 	ACTION_PREFIX + "EXPAND";
	public  static final String ACTION_SAVE_PLAYLIST = 		ACTION_PREFIX + "SAVE";
	public  static final String ACTION_CANCEL = 				ACTION_PREFIX + "CANCEL";

	// Parameters
	public  static final String EXTRA_FILENAME = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
	public  static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds PlaylistStatus.name() as a string, which receivers can map back with
	 * PlaylistStatus.valueOf.
	 */
	public  static final String EXTRA_STATUS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";
	public  static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
	public  static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
	public  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public  static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Private, so an intent built outside this class cannot set it and gets the one-day default in
	 * onHandleIntent; createLoadIntent sets it to 0.
	 */
	private static final String EXTRA_MAX_AGE = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Status pref
	private static final String PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	
	public static String getActionPrefix() 
	{
		return ACTION_PREFIX;
	}
	
	// Current playlist
	private static Playlist currentPlaylist;
	
	// Member variables
	private LocalBroadcastManager broadcaster;
	/**
	 * Starts as UNKNOWN in each new instance, while the copy in shared preferences keeps the last
	 * value written by any instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These three are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	volatile private Playlist.PlaylistLoader loader;
	volatile private Playlist.PlaylistExpander expander;
	volatile private boolean cancelled;
	
	/////////////////////////////////////////
	// Service lifecycle
	/////////////////////////////////////////
	
	  public Audio39494_PlaylistManager() 
	  {
		  super("Audio39494_PlaylistManager");
	  }
	    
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
	        broadcaster = LocalBroadcastManager.getInstance(this);
	    }

	    @Override
	    public void onDestroy() 
	    {
	    	// During a save the loader is left unflagged, so the write already underway is not
	    	// marked cancelled, whereas a running expander is cancelled in every status.
	    	if (status != PlaylistStatus.SAVING)
	    	{
	    		if (loader != null && (loader.isPending() || loader.isRunning()))
	    		{
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
	    	if (expander != null && (expander.isPending() || expander.isRunning()))
	    	{
	    		expander.cancel();
	    	}
	        super.onDestroy();
	    }
	    
	    	@Override
	    	public int onStartCommand(Intent intent, int flags, int startId) 
	    	{
	    	    // onStartCommand runs on the main thread before the intent is queued, so setting
	    	    // the flags here reaches an operation that onHandleIntent is still running.
	    	    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
	    	    {
	    	    	cancelled = true;
	    	    	if (loader != null)
	    	    	{
	    	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	    	}
	    	    	if (expander != null)
	    	    		expander.cancel();
	    	    	stopSelf();
	    	    }
	    	    // The cancel intent is still queued through super and later reaches
	    	    // onHandleIntent, which does nothing with it.
	    	    return super.onStartCommand(intent, flags, startId);
	    	}
	    
	@Override
	protected void onHandleIntent(Intent intent) 
	{
	    if (intent != null) 
	    {
	        final String action = intent.getAction();
	        
	        // Load playlist
	        if (ACTION_LOAD_PLAYLIST.equals(action)) 
	        {
		        setStatus(PlaylistStatus.LOADING);
	        	
	            // Fetch parameters
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // The default of 86400000 ms is 24 hours; maxAge of 0 or less turns the age check
	            // off in loadPlaylist.
	            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
	            
	            // Verify filename
	            if (filename == null || "".equals(filename))
	            {
			        // An empty filename is still added to the error broadcast, whereas a null one
			        // is left out by broadcastError.
			        setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	                return;
	            }
	            
	            // Load playlist
	            Playlist playlist = loadPlaylist(filename, maxAge);
	            
	            // Check if it was cancelled
	            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
	            {
			        // Any cancel signal counts here and overrides whatever status loadPlaylist
			        // set, so a playlist already loaded is dropped and not made current.
			        setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename, null);
	                return;
	            }

    		    // If loaded, broadcast success
    	        if (playlist != null)
    	        {
    		        if (playlist != null)
    	        	{
    	            	// Create intent
    	        		final Intent broadcastIntent = new Intent();
    	    	        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    	        // Made current before the broadcast is sent, so a receiver that calls
    	    	        // getCurrentPlaylist gets the playlist named by EXTRA_PLAYLIST_ID.
    	    	        setCurrentPlaylist(playlist);
        		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		            broadcaster.sendBroadcast(broadcastIntent);
    	        	}
    		        return;
    	        }
    	        
    	        // If not loaded, broadcast not loaded error
		        final Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    // Carries what loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
			    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        broadcaster.sendBroadcast(broadcastIntent);
		        return;
	        }
	        
	        // Expand playlist
	        if (ACTION_EXPAND_PLAYLIST.equals(action))
	        {
		        setStatus(PlaylistStatus.EXPANDING);
		        
		        // Read once into a local, so the whole expand works on one playlist even if the
		        // static field is replaced while it runs.
		        Playlist loadedPlaylist = currentPlaylist;
	            Playlist playlist = null;
	            
	            // Verify that there is a playlist to expand
	            if (loadedPlaylist == null)
	            {
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	                return;
	            }
	            
	            // Fetch parameters
	            String playlistId = loadedPlaylist.id;
	    		// Each of the four ids must name a string-array resource; with the default of 0,
	    		// getStringArray throws Resources.NotFoundException.
	    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// Saving needs the flag, and an empty filename turns it off; a null filename
	    		// passes this test and savePlaylist then reports ERROR_SAVING.
	    		final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	    		
	    		// Verify conditions for expanding
	    		if (cancelled)
	    		{
			        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, loadedPlaylist.id);
	                return;
	    		}
	    		else if (loadedPlaylist != null)
	    		{
		    		Resources resources = getResources();
		    		if (resources != null)
		    		{
			    		// Stored in the field before the expand runs, so a cancel arriving from
			    		// onStartCommand or onDestroy can reach it through expander.cancel.
			    		expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
			    		if (expander != null)
			    		{
				    		// Copy fields from loaded playlist
				    		String[] files = resources.getStringArray(filesResId);
				    		String[] titles = resources.getStringArray(titlesResId);
				    		String[] descriptions = resources.getStringArray(descriptionsResId);
				    		String[] trackTypes = resources.getStringArray(trackTypesResId);
				    		expander.title = loadedPlaylist.title;
				    		expander.description = loadedPlaylist.description;
				    		expander.author = loadedPlaylist.author;
				    		expander.shuffleMode = loadedPlaylist.shuffleMode;
				    		expander.repeatMode = loadedPlaylist.repeatMode;
				            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
			    		}
		    		}
	    		}
	            
	            // Check if it was cancelled
	            if (expander != null && expander.isCancelled())
	            {
			        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlistId);
	                return;
	            }
    	        if (playlist != null)
    	        {
	    	        setStatus(PlaylistStatus.EXPANDED);
	        		// Receives the expanded playlist, which becomes current just below.
	        		AudioService.onPlaylistExpanded(playlist);
    		        if (playlist != null)
    	        	{
    	            	// Create intent
    	    	        final Intent broadcastIntent = new Intent();
    	    	        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    	        setCurrentPlaylist(playlist);
    		            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		            broadcaster.sendBroadcast(broadcastIntent);
    	        	}
    		        // savePlaylist replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING,
    		        // and it sends its own broadcast after BROADCAST_PLAYLIST_EXPANDED.
    		        if (save)
    		        {
    			        savePlaylist(playlist, filename);
    		        }
    	        }
    	        else
    	        {
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, playlistId);
    	        }
    	        return;
	        }

	        // Save playlist
	        if (ACTION_SAVE_PLAYLIST.equals(action))
	        {
		        setStatus(PlaylistStatus.SAVING);
	        	// With no current playlist or with a missing or empty filename, savePlaylist ends
	        	// in ERROR_SAVING and an error broadcast.
	        	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        	return;
	        }
	        
	        // Cancel
	        if (ACTION_CANCEL.equals(action))
	        {
	        	// Handled in onStartCommand
	        }
	    }
	}

	/////////////////////////////////////////
	// Playlist load
	/////////////////////////////////////////
	
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		long now, age;

		// Kept in the field, not a local, so a cancel or onDestroy can flag this loader while
		// load() runs.
		loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
        	try 
        	{
        	    // Check playlist file age
        	    now = System.currentTimeMillis();
        	    loader.load(this, filename);
        	    // A cancelled loader matches no branch here and leaves the status at LOADING;
        	    // onHandleIntent then sees the cancel and sets CANCELLED_LOADING.
        	    if (!loader.isCancelled() && !loader.hasFailed())
        	    {
            	    age = now - loader.timestamp;
            	    // Fresh means 0 <= age <= maxAge; for example maxAge 86400000 with a timestamp
            	    // 3600000 ms old is fresh, and a timestamp later than now gives a negative
            	    // age, which counts as stale.
            	    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
            	    {
                	    // Load playlist
                	    playlist = loader.toPlaylist(this);
            	        setStatus(PlaylistStatus.FRESH);
            	        // AudioService is told of the new playlist before onHandleIntent makes it
            	        // current and broadcasts it.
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

	/////////////////////////////////////////
	// Playlist save
	/////////////////////////////////////////
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Every path that does not return after a successful write, including null or empty input
		// and an IOException, falls through to ERROR_SAVING and an error broadcast carrying the
		// filename.
		if (playlist != null && filename != null && !"".equals(filename))
        {
	        setStatus(PlaylistStatus.SAVING);
    		// A loader wrapping the playlist does the writing and replaces the field, so
    		// onStartCommand's cancel flags this saver.
    		loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
            	return;
            }
        	try 
        	{
        		loader.save(this, filename);
    	        setStatus(PlaylistStatus.SAVED);
    	        final Intent broadcastIntent = new Intent();
    	        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
    	        return;
    		} 
        	catch (IOException e) 
    		{
    			e.printStackTrace();
    		}
        }
        // If not saved, broadcast save error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	/////////////////////////////////////////
	// Status 
	/////////////////////////////////////////
	
	private void setStatus(final PlaylistStatus newStatus)
	{
		// The field is set first because broadcastError reads it; commit writes synchronously, so
		// the static is* helpers see the new value once setStatus returns.
		status = newStatus;
	    SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	    if (settings != null)
        {
	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null)
	        {
	        	editor.putString("STATUS", newStatus.name());
	        	editor.commit();
	        }
        }
	}

	/**
	 * Reads the persisted value, so it reflects the last setStatus from any instance, and UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	    SharedPreferences settings = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	    if (settings != null && settings.contains("STATUS"))
	    {
	    	// setStatus stores enum names, which valueOf maps back to constants.
	    	status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
	}

	static boolean isExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		// True while a load or an expand is underway, e.g. LOADING gives true and FRESH gives
		// false.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// Create intent for this service
		final Intent serviceIntent = new Intent(ACTION_LOAD_PLAYLIST, 
												null, 
												context, 
												Audio39494_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);

		// A max age of 0 accepts a playlist file of any age
		serviceIntent.putExtra(EXTRA_MAX_AGE, 0L);
		
		return serviceIntent;
	}
	
	/////////////////////////////////////////
	// Broadcast 
	/////////////////////////////////////////
	private void broadcastError(String filename, String playlistId)
	{
    	// Create intent
		final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Takes the status from the field, so each caller calls setStatus before calling this.
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null)
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcaster.sendBroadcast(broadcastIntent);
	}
}
