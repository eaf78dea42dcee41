/*
 * Runs playlist loading, expanding and saving as queued background work in an IntentService,
 * reporting each outcome through local broadcasts. A load reads a file through a
 * Playlist.PlaylistLoader and, if it is not older than the allowed age, makes it the static
 * current playlist. An expand builds a new playlist from four string-array resources plus the
 * current playlist's details and can then save it, while a save writes the current playlist.
 * Progress is held in a PlaylistStatus field and also written to shared preferences, so static
 * helpers can read it from any ContextWrapper. A cancel intent is acted on at once, outside the
 * work queue, by flagging and cancelling the loader and expander.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import static com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio39502_PlaylistManager extends IntentService {
	
	public Audio39502_PlaylistManager() {
		super("Audio39502_PlaylistManager");
	}
	
	/**
	 * Shared by service instances and callers. Load and expand replace it before broadcasting, so
	 * receivers calling getCurrentPlaylist see the new playlist, and expand and save read it as
	 * their input.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

//
// IntentService
//
	@Override public void onCreate() {
		super.onCreate();
        // Created before any intent is handled, because every result and error path sends through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override public void onDestroy() {
        // playlistLoader also holds the loader that savePlaylist creates for writing, so while
        // status is SAVING it is not marked cancelled when the service stops.
        if (
            status != SAVING &&
            playlistLoader != null &&
            (playlistLoader.isPending() || playlistLoader.isRunning())
        ) {
        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (
            playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning())
        ) {
        	playlistExpander.cancel();
        }
    	super.onDestroy();
    }

//
// Intent
//
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread while onHandleIntent works through queued intents
    	// one at a time on a worker thread, so a cancel is handled here to reach a job already
    	// running instead of waiting behind it.
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistLoader != null)
            		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (playlistExpander != null)
            		playlistExpander.cancel();
            	// stopSelf leads to onDestroy, which cancels anything still pending or running.
            	stopSelf();
            }
    	}
    	// The cancel intent is still queued by the superclass; when it reaches onHandleIntent
    	// nothing is done with it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, a file older than one day counts as stale; createLoadIntent
                // passes 0, which accepts any age.
                final long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS
                );
                if (filename == null || "".equals(filename)) {
                	setStatus(ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist returned by a load
                    // that was cancelled part-way is discarded and reported as CANCELLED_LOADING.
                    if (
                    	cancelled ||
                    	(playlistLoader != null && playlistLoader.isCancelled()) ||
                    	(playlistExpander != null && playlistExpander.isCancelled())
                    ) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                    	if (loadedPlaylist != null) {
                    		final Intent broadcastIntent = new Intent();
                    		broadcastIntent.setAction(ACTION_BROADCAST_LOADED);
                    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Assigned before the broadcast is sent so that a receiver sees the
                    		// loaded playlist.
                    		currentPlaylist = loadedPlaylist;
                    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    		broadcastManager.sendBroadcast(broadcastIntent);
                    	}
                    } else {
                    	// loadPlaylist returned null, and status says why: NOT_FOUND, STALE or
                    	// ERROR_LOADING.
                    	final Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                		broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                	setStatus(ERROR_EXPANDING);
                	broadcastError(null, null);
                } else {
                // Kept in a local so the error broadcasts after expansion still name the playlist
                // being expanded.
                final String playlistId = playlist.id;
                // Each resource ID defaults to 0 when its extra is missing; all four arrays are
                // handed to expand together, so callers pass all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so a save is attempted and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (
                    !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                );
                Playlist expandedPlaylist = null;
                if (cancelled) {
                	setStatus(CANCELLED_EXPANDING);
                	broadcastError(null, playlist.id);
                	return;
                } else {
                	final Resources res = getResources();
                	if (res != null) {
		                playlistExpander = new Playlist.PlaylistExpander(
		                    playlist.id, playlist.title
		                );
		                if (playlistExpander != null) {
		                    final String[] files = res.getStringArray(filesResId);
		                    final String[] titles = res.getStringArray(titlesResId);
		                    final String[] descriptions = res.getStringArray(descriptionsResId);
		                    final String[] trackTypes = res.getStringArray(trackTypesResId);
		                    // Playlist-level fields come from the current playlist, so only the
		                    // track list comes from the resources.
		                    playlistExpander.author =
		                        playlist.author;
		                    playlistExpander.description =
		                    	playlist.description;
		                    playlistExpander.language =
		                    	playlist.language;
		                    playlistExpander.shuffleMode = playlist.shuffleMode;
		                    playlistExpander.repeatMode = playlist.repeatMode;
		                    expandedPlaylist = playlistExpander.expand(
		                        files, titles, descriptions, trackTypes
		                    ).build();
		                }
                	}
                }
            	// A null expander means expansion never started and falls into the
            	// expandedPlaylist null check. A cancelled expander is reported as
            	// CANCELLED_EXPANDING even if a playlist was built.
            	if (playlistExpander == null || (!playlistExpander.isCancelled())) {
		            if (expandedPlaylist != null) {
		                setStatus(EXPANDED);
		            	// AudioService gets the expanded playlist.
		            	// currentPlaylist switches to the expanded one just below.
		            	AudioService.onPlaylistExpanded(expandedPlaylist);
		            	if (expandedPlaylist != null) {
		            		final Intent broadcastIntent = new Intent();
		            		broadcastIntent.setAction(ACTION_BROADCAST_EXPANDED);
		            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		currentPlaylist = expandedPlaylist;
		            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		            		broadcastManager.sendBroadcast(broadcastIntent);
		            	}
	                    // Runs after the EXPANDED broadcast, so status then moves to SAVING and on
	                    // to SAVED or ERROR_SAVING, each with its own broadcast.
	                    if (saveAfterExpanding) {
	                        savePlaylist(expandedPlaylist, filename);
	                    }
		            } else {
		                setStatus(ERROR_EXPANDING);
		                broadcastError(null, playlistId);
		            }
            	} else {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
            	}
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(SAVING);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns the playlist only when the load finished and the data is fresh. Otherwise it returns
     * null and leaves the reason in status for the not-loaded broadcast in onHandleIntent.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return null;
        try {
        	// Taken before loading, so time spent reading the file does not count toward the
        	// playlist's age.
        	final long currentTimeMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A loader failure is recorded as ERROR_LOADING. A cancellation returns null without
            // changing status, and onHandleIntent detects it by asking the loader.
            if (playlistLoader.hasFailed())
                setStatus(ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                return null;
            final long loadedAgeMillisecs = (
                currentTimeMillis - playlistLoader.timestamp
            );
            // With maxAgeMillisecs of 86400000, a timestamp two hours old gives an age of 7200000
            // and is FRESH, while two days old gives 172800000 and is STALE. A timestamp later
            // than now gives a negative age, which is STALE whenever a positive limit applies.
            if (
                maxAgeMillisecs <= 0 ||
                (
                	loadedAgeMillisecs >= 0 &&
                	loadedAgeMillisecs <= maxAgeMillisecs
                )
            ) {
                playlist = playlistLoader.toPlaylist(this);
                setStatus(FRESH);
                // AudioService is told of the playlist here, before onHandleIntent checks for
                // cancellation or broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } else {
            	setStatus(STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }
        return playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
    	// The assignment inside the condition puts the writing loader into playlistLoader, which
    	// is why onDestroy leaves that field alone while status is SAVING. Each failure path sets
    	// ERROR_SAVING first, because broadcastError sends the current status.
    	if (
    		playlist == null ||
    		filename == null || "".equals(filename) ||
    		(
                playlistLoader = new Playlist.PlaylistLoader(playlist)
    		) == null
    	) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
    	}
        setStatus(SAVING);
        try {
            playlistLoader.save(this, filename);
            setStatus(SAVED);
            Intent intent = new Intent();
    		intent.setAction(ACTION_BROADCAST_SAVED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		intent.putExtra(EXTRA_FILENAME, filename);
    		broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

//
// Status
//
    @SuppressWarnings("hiding")
	private volatile PlaylistStatus status = UNKNOWN;
    
    /**
     * Sets the field for this instance and mirrors the name to shared preferences with commit,
     * which writes synchronously, so the static getters below can read the latest value from any
     * context without the service.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
    	final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		final SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string goes through valueOf, so
     * it must be the name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
    	PlaylistStatus status = UNKNOWN;
    	final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS"))
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
    	return status;
    }

    /**
     * The stored value outlives the service, so these helpers report the last status set even
     * after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
    	return getStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return status == LOADING || status == EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return status == SAVING || status == EXPANDING;
    }

//
// Loader / Expander
//
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Like playlistLoader, assigned on the worker thread and cancelled from the main thread or
     * onDestroy, so it is volatile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread;
     * volatile makes that write visible across threads.
     */
    private volatile boolean cancelled;

//
// Broadcasts
//
    private LocalBroadcastManager broadcastManager;

//
// Intents
//
    private static final String PKG = "com.dalvitix.dev11.englishaudiobiblenrsv";
    /**
     * Preference file shared by setStatus and getStatus; only its STATUS key is used here.
     */
    private static final String PREFS_FILENAME = PKG + ".Audio39502.PlaylistManager";

    /**
     * Actions use this prefix, while extras are built from PKG plus ".PlaylistManager.extra", so
     * the two name families differ.
     */
    public static String getPrefix() { return PKG + ".Audio39502.PlaylistManager."; }
	
	public static final String ACTION_LOAD =
	    getPrefix() + "action.LOAD";
	// One day
	public static final long DEFAULT_MAX_AGE_MILLISECS =
	    86400000L;
	public static final String EXTRA_FILENAME =
		PKG + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
	    PKG + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	static Intent createLoadIntent(
	    final Context context,
	    final String filename
	) {
		// Sets the maximum age to 0, so the file is accepted whatever its timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio39502_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static final String ACTION_EXPAND =
	    getPrefix() + "action.EXPAND";
	public static final String EXTRA_FILES_RES_ID =
	    PKG + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
	    PKG + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
	    PKG + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
	    PKG + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
	    PKG + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String ACTION_SAVE =
	    getPrefix() + "action.SAVE";

	public static final String ACTION_CANCEL =
	    getPrefix() + "action.CANCEL";

	public static final String ACTION_BROADCAST_LOADED =
	    getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String EXTRA_PLAYLIST_ID =
		PKG + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String ACTION_BROADCAST_NOT_LOADED =
	    getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_STATUS =
	    PKG + ".PlaylistManager.extra.STATUS";
	public static final String ACTION_BROADCAST_EXPANDED =
	    getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_SAVED =
	    getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR =
        getPrefix() + "broadcast.ERROR";
    
    /**
     * Always carries the current status; filename and playlist ID are added only when non-null, so
     * receivers have to check for each extra.
     */
    private void broadcastError(final String filename, final String playlistId) {
    	final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
    }

}
