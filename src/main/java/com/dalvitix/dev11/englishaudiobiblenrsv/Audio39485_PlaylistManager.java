/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one request at a
 * time, and reports each outcome as a local broadcast. Callers send LOAD, EXPAND, SAVE or CANCEL
 * intents. Loading reads a saved playlist and rejects it when older than a maximum age, expanding
 * builds a full playlist from four string-array resources, and saving writes the current playlist
 * to a named file. The static current playlist links the steps: a successful load or expand
 * replaces it, while expand and save read it. Each status change is also written to private shared
 * preferences, so the static query methods can report progress from other components.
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
 * Queued intents are handled on a single worker thread, but onStartCommand and onDestroy run on
 * the main thread and touch the same loader, expander and flags, which is why those fields are
 * volatile.
 */
public class Audio39485_PlaylistManager extends IntentService {    
    //Action prefix of PlaylistManager intents
    public static String getActionPrefix() { return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager."; }
    
	/**
	 * Static, so it outlives this service instance within the process; expand and save act on
	 * whatever it holds when their intent is handled.
	 */
	private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    
    /**
     * CANCEL is also acted on in onStartCommand, before it waits in the queue.
     */
    private static final String LOAD_ACTION = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.action.CANCEL";
    
    /**
     * FILENAME, STATUS and PLAYLIST_ID are reused as keys in the reply broadcasts, not only in
     * requests.
     */
    private static final String FILENAME_EXTRA = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager.broadcast.ERROR";
    
    /**
     * Holds only the last status name, under STATUS_PREF_NAME.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39485.PlaylistManager";
    private static final String STATUS_PREF_NAME = "STATUS";
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * Set only by a CANCEL intent and never reset, so later load and expand requests handled by
     * this same instance report as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the last setStatus value; sendError and the NOT_LOADED reply send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reused for both loading and saving, so it refers to whichever of those jobs ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    public Audio39485_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio39485_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// The loader field also drives saves, so it is left alone while status is SAVING; the
    	// expander is cancelled whatever the status.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;    	
    	}
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as each intent arrives, so a cancel reaches a job already
    	// running on the worker instead of waiting behind it.
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	if (CANCEL_ACTION.equals(action)) {
	            cancelled = true;
		        if (playlistLoader != null) {
		        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
		        if (playlistExpander != null) {
		        	playlistExpander.cancel();
		        }
		    	stopSelf();
	    	}
    	}
    	// The CANCEL intent is still queued here and reaches onHandleIntent, where it does
    	// nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
        final String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	final String filename = intent.getStringExtra(FILENAME_EXTRA);
        	// Defaults to 86,400,000 ms (one day) when the extra is absent; createLoadIntent
        	// passes 0, which turns the age check off.
        	final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 1000 * 60 * 60 * 24);
        	Playlist playlist = null;
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		sendError(filename, null);
        	}
        	else {
        		playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel from any source wins over a playlist that did load, so no LOADED reply
                // is sent in that case.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	sendError(filename, null);
                }
				else if (playlist != null) {
                    final Intent reply = new Intent();
                    reply.setAction(BROADCAST_PLAYLIST_LOADED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                	
                	// Replaced before the broadcast so receivers calling getCurrentPlaylist see
                	// the new playlist.
                	setCurrentPlaylist(playlist);
                	
                	reply.putExtra(FILENAME_EXTRA, filename);
                	reply.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                    
                    broadcaster.sendBroadcast(reply);
        		}
        		else {
        			final Intent reply = new Intent();
                    reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                	
                    // Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    reply.putExtra(STATUS_EXTRA, status.name());
                    reply.putExtra(FILENAME_EXTRA, filename);
                    
                    broadcaster.sendBroadcast(reply);
        		}
        	}
        } 
        else if (EXPAND_ACTION.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	
        	final Playlist unexpanded = getCurrentPlaylist();
        	if (unexpanded == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		sendError(null, null);
        		return;
        	}
        	final String id = unexpanded.id;
        	// Missing ids default to 0; getStringArray throws Resources.NotFoundException for an
        	// id with no array, so callers must supply all four.
        	int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
        	int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
        	int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
        	int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
        	final String expandedFilename = intent.getStringExtra(FILENAME_EXTRA);
        	// An empty filename forces false; a null filename keeps the flag, and savePlaylist
        	// then reports ERROR_SAVING.
        	boolean saveAfterExpanding = "".equals(expandedFilename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
        	Playlist playlist = null;
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		sendError(null, unexpanded.id);
        		return;
        	}
        	else if (unexpanded != null) {
        		final Resources res = getResources();
        		if (res != null) {
	        		// Stored in the field before expanding so onStartCommand or onDestroy can
	        		// cancel it mid-way.
	        		playlistExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
	            	if (playlistExpander != null) {	            		
            			final String[] files = res.getStringArray(filesResId);
	            		final String[] titles = res.getStringArray(titlesResId);
	            		final String[] descriptions = res.getStringArray(descriptionsResId);
	            		final String[] trackTypeArray = res.getStringArray(trackTypesResId);
	            		final Playlist.PlaylistExpander expander = playlistExpander;
	            		// Copies shuffle and repeat modes so the expanded playlist keeps the
	            		// settings of the one it replaces.
	            		expander.shuffleMode = unexpanded.shuffleMode;
	            		expander.repeatMode = unexpanded.repeatMode;
            			playlist = expander
	            						.expand(files, titles, descriptions, trackTypeArray)
	            						.build();
	            	}
        		}
        	}
        	// Checked after building, so a cancel that arrives during expand discards the result.
        	if (playlistExpander != null && playlistExpander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		sendError(null, id);
        	}
        	else if (playlist != null) {
        		setStatus(PlaylistStatus.EXPANDED);
        		
        		// AudioService is told before the current playlist is replaced and the EXPANDED
        		// reply goes out.
        		AudioService.onPlaylistExpanded(playlist);
            	
    			if (playlist != null) {
    				final Intent reply = new Intent();
    				reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
    				reply.addCategory(Intent.CATEGORY_DEFAULT);
                	
    				setCurrentPlaylist(playlist);
                	
    				reply.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                	
                	broadcaster.sendBroadcast(reply);
                }

                // The save runs after the EXPANDED reply and sends its own SAVED or ERROR
                // broadcast, moving status through SAVING to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                	savePlaylist(playlist, expandedFilename);
                }
        	}
        	else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		sendError(null, id);
        	}
        } 
        else if (SAVE_ACTION.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	// A null current playlist or a null or empty filename makes savePlaylist report
        	// ERROR_SAVING.
        	final Playlist playlist = getCurrentPlaylist();
        	final String filename = intent.getStringExtra(FILENAME_EXTRA);
        	savePlaylist(playlist, filename);
        }
        else if (CANCEL_ACTION.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }
    
    
    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * fresh; otherwise returns null with status naming the reason, except that a cancelled load
     * leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
	    	try {
	    		// Taken before loading, so time spent reading the file does not count towards the
	    		// age.
	    		final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = now - playlistLoader.timestamp;
					// With the default one-day limit, a timestamp 90,000,000 ms old gives age
					// greater than 86,400,000, so STALE and null; a timestamp in the future gives
					// a negative age and is also stale; a limit of 0 skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Called on the worker thread, before the caller's LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);						
					}
				}
				else if (playlistLoader.hasFailed()) {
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
     * Success broadcasts SAVED and returns early; bad arguments and IOException both fall through
     * to the single ERROR_SAVING path below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one built from the given playlist.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
	    		try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
			    	final Intent reply = new Intent();
			    	reply.setAction(BROADCAST_PLAYLIST_SAVED);
			    	reply.addCategory(Intent.CATEGORY_DEFAULT);
			    	
			    	reply.putExtra(FILENAME_EXTRA, filename);
			        
			        broadcaster.sendBroadcast(reply);
			        return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	sendError(filename, null);
    }
    
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	// commit writes synchronously on the worker thread, so a status read after any later
    	// broadcast sees this value.
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_NAME, newStatus.name());
				editor.commit();
			}
		}
    }
    
    /**
     * Reads the stored status rather than the volatile field, so any component can call it without
     * the service instance; it returns UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_PREF_NAME)) {
				status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True while a load or expand is recorded as the last status, whether or not this service is
     * still running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Targets this service explicitly and sets max age to 0, so the loaded file is never rejected
     * as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent =
    			new Intent(LOAD_ACTION)
    				.setClass(context, Audio39485_PlaylistManager.class)
    				.putExtra(FILENAME_EXTRA, filename)
    				.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    	return intent;
    }
    
    /**
     * Replies with the status at the moment of the call; filename and id are added only when
     * non-null, so receivers must tolerate either being absent.
     */
    private void sendError(final String filename, final String expandedId) {
        final Intent reply = new Intent();
        reply.setAction(BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
    	
        reply.putExtra(STATUS_EXTRA, status.name());
        
        if (filename != null) {
        	reply.putExtra(FILENAME_EXTRA, filename);
        }
        
        if (expandedId != null) {
            reply.putExtra(PLAYLIST_ID_EXTRA, expandedId);
        }
        
        broadcaster.sendBroadcast(reply);
    }
}
