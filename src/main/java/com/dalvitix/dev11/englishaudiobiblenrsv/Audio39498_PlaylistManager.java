/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a fuller playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. The playlist itself passes through a static field that
 * the main thread sets and reads, and results go out as local broadcasts whose action names start
 * with getActionPrefix. Each step records a PlaylistStatus in memory and in shared preferences, so
 * getStatus and the static query helpers can report progress to other components. A CANCEL intent
 * is handled in onStartCommand on the main thread, where it flags the loader and expander that the
 * worker checks later.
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
 * An {@link IntentService} that loads, expands and saves playlists in a thread.
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audio39498_PlaylistManager extends IntentService
{
	/**
	 * Written by the worker thread and read by onDestroy on the main thread, so it is volatile;
	 * broadcastError copies its current value into each error broadcast.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Holds the loader from the latest load or save, since savePlaylist also replaces it, so a
	 * cancel reaches whichever of the two is current.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, so once a CANCEL arrives, every later LOAD or EXPAND handled by this
	 * instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	// used to pass the current playlist between the main activity thread
	// and this service's worker thread
	// (the playlist itself is not passed in an intent extra)
	private static Playlist currentPlaylist;
		
	public Audio39498_PlaylistManager()
	{
		// The name given to super names the worker thread; the UNKNOWN status set here stays in
		// memory only and is not written to preferences until setStatus runs.
		super("Audio39498_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	public static String getActionPrefix()
	{
		// Action names are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
		// "action.CANCEL", and broadcasts use "broadcast." names; extras use a different prefix
		// that lacks the Audio39498 part.
		return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39498." + 
			   "PlaylistManager.";
	}
	
	// called from main activity thread to set the playlist variable
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	// called from main activity thread to get the playlist variable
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
		// savePlaylist reuses the playlistLoader field for the save, so the SAVING check keeps a
		// save in progress from being marked cancelled when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && 
			(playlistLoader != null) && 
			(playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			// note that cancellation
			// doesn't take effect until it gets to the point where it checks
			// for cancellation
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) &&
			(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect at once instead of waiting behind the intent the worker is busy with.
		if ((intent != null) &&
			(Audio39498_PlaylistManager.getActionPrefix() +
	    	 "action.CANCEL").equals(intent.getAction()))
    	{
    		cancelled = true;
    		
    		// note that cancellation
			// doesn't take effect until it gets to the point where it checks
			// for cancellation
    		if (playlistLoader != null)
    		{
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		
    		if (playlistExpander != null)
    		{
    			playlistExpander.cancel();
    		}
    		
    		stopSelf();
    	}
		// The CANCEL intent is still passed to super and queued, which is why onHandleIntent has
		// an empty CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
	    {
	    	String action = intent.getAction();
	    	
	    	if ((Audio39498_PlaylistManager.getActionPrefix() + "action.LOAD").
			    equals(action))
	    	{
	    		setStatus(PlaylistStatus.LOADING);
	    		
	    		String filename = intent.getStringExtra("com.dalvitix.dev11." + 
	    											    "englishaudiobiblenrsv." + 
													    "PlaylistManager.extra.FILENAME");
	    		// Defaults to 86,400,000 ms (24*60*60*1000); createLoadIntent always sends 0,
	    		// which turns the age check off.
	    		long maxPlaylistAgeMillis = intent.getLongExtra
	    									("com.dalvitix.dev11." + 
	    									 "englishaudiobiblenrsv." + 
	    									 "PlaylistManager.extra.MAX_AGE_MILLISECS", 
	    									 24*60*60*1000);
	    										// # of millisecs/day
	    		
	    		if ((filename == null) || "".equals(filename))
	            {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	                return;
	            }
	    		
	    		Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
	    		
	    		// A cancel can show up in any of these three places; the expander field may still
	    		// hold one from an earlier EXPAND in this instance. These checks come before the
	    		// null check, so a cancel is reported as CANCELLED_LOADING and not as
	    		// PLAYLIST_NOT_LOADED.
	    		if (cancelled ||
	    			((playlistLoader != null) && (playlistLoader.isCancelled())) ||
	    			((playlistExpander != null) && (playlistExpander.isCancelled())))
	    		{
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
	    		}
	    		else
	    		{
		    		// Null here means loadPlaylist left a status such as STALE, NOT_FOUND or
		    		// ERROR_LOADING, which is sent in the STATUS extra so receivers can tell these
		    		// cases apart.
		    		if (playlist == null)
		    		{
		    			Intent broadcastIntent = new Intent();
		    			broadcastIntent.setAction(Audio39498_PlaylistManager.
		    									  getActionPrefix() + 
		    									  "broadcast.PLAYLIST_NOT_" + 
		    									  "LOADED");
		    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			broadcastIntent.putExtra("com.dalvitix.dev11." + 
		    									 "englishaudiobiblenrsv." + 
			    						 		 "PlaylistManager.extra.STATUS", 
			    						 		 status.name());
		    			broadcastIntent.putExtra("com.dalvitix.dev11." + 
		    									 "englishaudiobiblenrsv." + 
		    									 "PlaylistManager.extra.FILENAME", 
		    									 filename);
		    			broadcastManager.sendBroadcast(broadcastIntent);
		    		}
		    		else
		    		{
		    			// The static field is set before the broadcast goes out, so a receiver
		    			// that calls getCurrentPlaylist on PLAYLIST_LOADED gets the new playlist.
		    			setCurrentPlaylist(playlist);
		    			
		    			Intent broadcastIntent = new Intent();
		    			broadcastIntent.setAction(Audio39498_PlaylistManager.
		    									  getActionPrefix() + 
		    									  "broadcast.PLAYLIST_LOADED");
		    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			broadcastIntent.putExtra("com.dalvitix.dev11." + 
		    									 "englishaudiobiblenrsv." + 
		    									 "PlaylistManager.extra.FILENAME", 
		    									 filename);
		    			broadcastIntent.putExtra("com.dalvitix.dev11." + 
		    									 "englishaudiobiblenrsv." + 
		    									 "PlaylistManager.extra.PLAYLIST_ID", 
		    									 playlist.id);
		    			broadcastManager.sendBroadcast(broadcastIntent);
		    		}
	    		}
    		}
    		else if ((Audio39498_PlaylistManager.getActionPrefix() + 
    				  "action.EXPAND").equals(action))
    		{
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			Playlist playlist = getCurrentPlaylist();
    			String playlistId = null;
    			Playlist expandedPlaylist = null;
    			
    			if (playlist != null)
    			{
    				playlistId = playlist.id;
    				
	    			// A missing extra defaults to 0, so the EXPAND intent must carry real array
	    			// resource IDs for the getStringArray calls below to find arrays.
	    			int playlistFilesResId = intent.getIntExtra
							    			 ("com.dalvitix.dev11." + 
							    			  "englishaudiobiblenrsv." + 
							    			  "PlaylistManager.extra.FILES_RES_ID", 0);
	    			int playlistTitlesResId = intent.getIntExtra
							    			  ("com.dalvitix.dev11." + 
							    			   "englishaudiobiblenrsv." + 
							    			   "PlaylistManager.extra.TITLES_RES_ID", 0);
					int playlistDescriptionsResId = intent.getIntExtra
													("com.dalvitix.dev11." + 
													 "englishaudiobiblenrsv." + 
													 "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int playlistTrackTypesResId = intent.getIntExtra
													("com.dalvitix.dev11." + 
													 "englishaudiobiblenrsv." + 
													 "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        		String filename = intent.getStringExtra
	        						  ("com.dalvitix.dev11." + 
	        						   "englishaudiobiblenrsv." + 
	        						   "PlaylistManager.extra.FILENAME");
	                // Only an empty filename turns autoSave off; a missing filename leaves it on,
	                // and savePlaylist then reports ERROR_SAVING.
	                boolean autoSave = (!"".equals(filename) &&
	                						  intent.getBooleanExtra
	                						  ("com.dalvitix.dev11." + 
	                						   "englishaudiobiblenrsv." + 
	                						   "PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
	                						   false));
	                
	                // This check runs before a new expander is built, so a CANCEL that arrived
	                // while an earlier intent was being handled stops this expansion too.
	                if (cancelled)
	                {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	            broadcastError(null, playlist.id);
	    	            return;
	                }
	                else if (playlist != null)
	                {
		    			Resources res = getResources();
		    			
		    			if (res != null)
		    			{
		    				// The new expander goes into the volatile field before expand runs, so
		    				// a CANCEL arriving during expansion can reach it through cancel().
		    				playlistExpander = new Playlist.PlaylistExpander
		    									   (playlist.id, 
		    										playlist.title);
		    				if (playlistExpander != null)
		    				{
		    					String[] files = res.getStringArray
		    									 (playlistFilesResId);
		    					String[] titles = res.getStringArray
		    									  (playlistTitlesResId);
		    					String[] descriptions = res.getStringArray
		    					   						(playlistDescriptionsResId);
		    					String[] trackTypes = res.getStringArray
								   						(playlistTrackTypesResId);
		    					
		    					// copy the playlist's own properties to the
		    					// expanded playlist
		    					playlistExpander.description = playlist.description;
		    					playlistExpander.author = playlist.author;
		    					playlistExpander.category = playlist.category;
		    					playlistExpander.shuffleMode = playlist.shuffleMode;
		    					playlistExpander.repeatMode = playlist.repeatMode;
		    					expandedPlaylist = 
		    						playlistExpander.expand(files, 
		    												   titles, 
		    												   descriptions,
		    												   trackTypes)
		    						.build();
		    				}
		    			}
	                }
	                
	                // The cancel check comes before the null check, so an interrupted expansion is
	                // reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
	                if ((playlistExpander != null) && playlistExpander.isCancelled())
	                {
    	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	                broadcastError(null, playlistId);
    	                return;
	                }
	                else if (expandedPlaylist == null)
	    			{
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	    			}
    				else 
    				{
		            	setStatus(PlaylistStatus.EXPANDED);
		            	
		            	// AudioService receives the expanded playlist, although playlist is only
		            	// replaced below.
		            	AudioService.onPlaylistExpanded(expandedPlaylist);
				
		    			playlist = expandedPlaylist;
		    			
		    			if (playlist != null)
		        		{
		        			Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction(Audio39498_PlaylistManager.
			    									  getActionPrefix() + 
			    									  "broadcast." + 
			    									  "PLAYLIST_EXPANDED");
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			
			    			// Replacing the static playlist means a later SAVE without a new LOAD
			    			// writes the expanded version.
			    			setCurrentPlaylist(playlist);
			    			
			    			broadcastIntent.putExtra("com.dalvitix.dev11." + 
			    									 "englishaudiobiblenrsv." + 
			    									 "PlaylistManager.extra.PLAYLIST_ID", 
			    									 playlist.id);
			    			broadcastManager.sendBroadcast(broadcastIntent); 
	                	}
		    			
		    			if (autoSave)
		    			{
		    				// Saving runs on the same worker thread after PLAYLIST_EXPANDED is
		    				// sent, so receivers may see that broadcast before PLAYLIST_SAVED or
		    				// an ERROR.
		    				savePlaylist(playlist, filename);
		    			}
    				}
    			}
    			else
    			{
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
    			}
    		}
    		else if ((Audio39498_PlaylistManager.getActionPrefix() + "action.SAVE").
    				 equals(action))
    		{
    			setStatus(PlaylistStatus.SAVING);

    			// Saves whatever playlist the main thread last stored; if none is set,
    			// savePlaylist sets ERROR_SAVING and broadcasts an error.
    			savePlaylist
    			(getCurrentPlaylist(), 
    			 intent.getStringExtra("com.dalvitix.dev11." + 
    			 					   "englishaudiobiblenrsv." + 
				 					   "PlaylistManager.extra.FILENAME"));
    		}
    		else if ((Audio39498_PlaylistManager.getActionPrefix() + 
    				  "action.CANCEL").equals(action))
        	{
    			// all the necessary code is handled by onStartCommand
        	}
	    }
	}
	    		
	/**
	 * Returns null when the file is stale, not found or unreadable, and also when the loader
	 * reports cancelled or failed. A cancel leaves the status at LOADING, a failure sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis)
	{
		Playlist playlist = null;		

		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{				
			try
			{
				// The time is read before loading, so time spent reading the file does not count
				// toward its age.
				long currentTime = System.currentTimeMillis();
								
				// updates last-modified time field in new playlistLoader object
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// With a 1-day limit, a file saved 25 hours earlier gives 90,000,000 >
					// 86,400,000 and is STALE, and a timestamp later than now gives a negative
					// difference and is STALE too; a maximum of 0 or less skips this check and
					// always accepts the file.
					if ((maxPlaylistAgeMillis > 0) && 
						((currentTime - playlistLoader.timestamp < 0) ||
						 (currentTime - playlistLoader.timestamp > 
						  maxPlaylistAgeMillis)) )
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.toPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// The status is FRESH before AudioService is told, so code it runs that
						// calls getStatus sees the finished load.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					// A cancelled loader matches neither branch, so the status stays LOADING and
					// null is returned; onHandleIntent detects the cancel itself.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
				
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || 
			(filename == null) || 
			("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Wrapping the playlist in a loader reuses the loader's file format for saving, and
			// storing it in the field lets a CANCEL reach the save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) // should never happen
			{
				return;
			}
			
			boolean saved = false;
			
			try
			{
				playlistLoader.save(this, filename);
				// Only reached when save returns without throwing, so any IOException leaves saved
				// false and leads to ERROR_SAVING.
				saved = true;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
			
			if (saved)
			{
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(Audio39498_PlaylistManager.
    									  getActionPrefix() + 
    									  "broadcast.PLAYLIST_SAVED");
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra("com.dalvitix.dev11." + 
    									 "englishaudiobiblenrsv." + 
    									 "PlaylistManager.extra.FILENAME", 
    									 filename);
    			broadcastManager.sendBroadcast(broadcastIntent);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		// The in-memory copy is what broadcastError sends; the preference copy is what getStatus
		// reads.
		status = newStatus;
		
		// the status is also stored in shared preferences so other
		// application components can query it
		SharedPreferences sharedPref = getSharedPreferences
									   ("com.dalvitix.dev11.englishaudiobiblenrsv." + 
									    "Audio39498.PlaylistManager", 
									   	Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			if (sharedPrefEditor != null)
			{
				sharedPrefEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before any broadcast that follows it.
				sharedPrefEditor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPref = context.getSharedPreferences
									   ("com.dalvitix.dev11.englishaudiobiblenrsv." + 
									    "Audio39498.PlaylistManager", 
									   	Context.MODE_PRIVATE);
		
		// Without a stored value the result is UNKNOWN, for example before this service has ever
		// set a status.
		if ((sharedPref != null) && (sharedPref.contains("STATUS")))
		{	
			// The stored value is an enum name written by setStatus, so valueOf turns it back into
			// the same constant.
			status = PlaylistStatus.valueOf(sharedPref.getString
										    ("STATUS", 
										     PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		// Lets callers find out whether the worker may still replace the current playlist;
		// statuses persist in preferences, so these helpers reflect the last recorded step even
		// after the service has stopped.
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static Intent createLoadIntent(Context packageContext, String filename)
    {
    	Intent intent = new Intent(getActionPrefix() + "action.LOAD", 
    							   null, 
    							   packageContext, 
    							   Audio39498_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv." + 
        				"PlaylistManager.extra.FILENAME", filename);
        
        // use a 0 value to ignore max age
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv." + 
        				"PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        
        return intent;
    }
	
	/**
	 * Callers set the status first, since it goes into the STATUS extra; null arguments leave
	 * their extras out entirely, so receivers must handle those extras being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(Audio39498_PlaylistManager.
    							  getActionPrefix() + "broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv." + 
	 		 					 "PlaylistManager.extra.STATUS", 
	 		 					 status.name());
    	if (filename != null)
    	{
    		broadcastIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv." + 
    								 "PlaylistManager.extra.FILENAME", 
    							     filename);
    	}
    	if (playlistId != null)
    	{
    		broadcastIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv." + 
    								 "PlaylistManager.extra.PLAYLIST_ID", 
    							     playlistId);
    	}
    	broadcastManager.sendBroadcast(broadcastIntent);
	}
}
