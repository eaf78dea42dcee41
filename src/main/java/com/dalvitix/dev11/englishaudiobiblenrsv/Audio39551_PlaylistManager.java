/*
 * Runs playlist loading, expansion from string-array resources and saving on the IntentService
 * worker thread, one queued intent at a time, while a cancel request is acted on at once in
 * onStartCommand on the main thread. Each step records a PlaylistStatus both in a volatile field
 * and in private shared preferences, so the static is* helpers can read progress from any context.
 * The playlist being worked on sits in a static field shared with callers: loading and expanding
 * replace it, and expanding and saving read it. Results go out as local broadcasts carrying the
 * file name, playlist ID or status name.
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
 * An IntentService used to load, expand and save playlists on a background thread.
 * Progress is reported through local broadcasts and a status kept in shared preferences.
 * <p>
 * The following intents are handled:
 * <ul>
 *     <li>{@link #ACTION_LOAD}</br>
 *       Load the playlist in the specified file, unless the file is older than the maximum age.
 *       If successful, call {@link AudioService#onPlaylistLoaded(Playlist)} and broadcast
 *       {@link #BROADCAST_PLAYLIST_LOADED}; otherwise broadcast
 *       {@link #BROADCAST_PLAYLIST_NOT_LOADED} or {@link #BROADCAST_ERROR}.
 *       </li>
 *     <li>{@link #ACTION_EXPAND}</br>
 *       Expand the current playlist from the given string array resources.
 *       If successful, call {@link AudioService#onPlaylistExpanded(Playlist)}, broadcast
 *       {@link #BROADCAST_PLAYLIST_EXPANDED} and optionally save the expanded playlist.</li>
 *     <li>{@link #ACTION_SAVE}</br>
 *       Save the current playlist to the file and broadcast {@link #BROADCAST_PLAYLIST_SAVED}.
 *       </li>
 *     <li>{@link #ACTION_CANCEL}</br>
 *       Handled in {@link #onStartCommand(Intent, int, int)}: abort any loading or expanding
 *       in progress and stop the service.</li>
 * </ul>
 */
public class Audio39551_PlaylistManager extends IntentService
{
	public Audio39551_PlaylistManager()
	{
		super("Audio39551_PlaylistManager");
	}

	/**
	 * Preferences file holding the last status under PREF_KEY_STATUS; setStatus writes it and
	 * getStatus reads it.
	 */
	private static final String PREFS_NAME =
	  "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39551.PlaylistManager";
	private static final String EXTRA_PREFIX =
	  "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.";
	/**
	 * Action names are built from getPrefix(), which, being a method, can run in these
	 * initializers; extra keys use the separate EXTRA_PREFIX.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RESOURCE = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Static, so it outlives a single service instance; a successful load or expand sets it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change these
	 * objects' cancel state while onHandleIntent uses them on the worker thread. savePlaylist
	 * reuses the loader field, so after a save it holds the saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared, so every later load or expand handled by this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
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

	/**
	 * Skips cancelling the loader while the status is SAVING, so a save still under way on the
	 * worker thread can finish writing the file; only a pending or running loader or expander is
	 * cancelled.
	 */
	@Override
	public void onDestroy()
	{
		//abort any reads and writes of the playlist file, unless it is being saved
		if(status != PlaylistStatus.SAVING && loader != null)
		{
			if(loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		//abort any expander processing
		if(expander != null)
		{
			if(expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, which is why cancelling is done here:
	 * waiting for onHandleIntent would put the cancel behind the very work it is meant to stop.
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
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				// The cancel intent is still passed to super below and queued; onHandleIntent
				// ignores it.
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
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				//defaults to one day
				final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A null or empty name skips loading and reports ERROR_LOADING through an error
				// broadcast.
				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
					// Cancellation is checked before the result, so a playlist returned just as a
					// cancel arrived is discarded and CANCELLED_LOADING is sent as an error
					// broadcast rather than as not-loaded.
					if(cancelled || (loader != null && loader.isCancelled())
					   || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if(playlist != null)
					{
						if(playlist != null)
						{
							// By now loadPlaylist has set FRESH and called
							// AudioService.onPlaylistLoaded; the static current playlist is
							// replaced before the broadcast goes out.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME,
									filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries the status loadPlaylist left, e.g. STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_NAME_STATUS, status.name());
						broadcastIntent.putExtra(
								Audio39551_PlaylistManager.EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if(playlist != null)
				{
					final String playlistID = playlist.id;
					// Each resource ID defaults to 0 when its extra is absent.
					final int filesResourceID =
					  intent.getIntExtra(EXTRA_FILES_RESOURCE, 0);
					final int titlesResourceID =
					  intent.getIntExtra(EXTRA_TITLES_RESOURCE, 0);
					final int descriptionsResourceID =
					  intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE, 0);
					final int trackTypesResourceID =
					  intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE, 0);
					String filename = null;
					filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null file name passes this test, so saving can be requested with no name;
					// savePlaylist then reports ERROR_SAVING.
					if(!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra
							(Audio39551_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expanded = null;
					// The flag is tested before any work; a cancel that arrives during expand is
					// seen afterwards through expander.isCancelled().
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null)
					{
						final Resources res = getResources();
						if(res != null)
						{
							// The new expander is stored in the field before expand runs so
							// onStartCommand and onDestroy can cancel it meanwhile; it copies the
							// shuffle and repeat modes from the current playlist.
							expander = new Playlist.PlaylistExpander
									(playlist.id, playlist.title);
							if(expander != null)
							{
								final String[] files = res.getStringArray(filesResourceID);
								final String[] titles = res.getStringArray(titlesResourceID);
								final String[] descriptions = res
								.getStringArray(descriptionsResourceID);
								final String[] trackTypes = res
								.getStringArray(trackTypesResourceID);
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expanded = expander.expand
												(files, titles,
												 descriptions, trackTypes)
												.build();
							}
						}
					}
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					if(expanded != null)
					{
						// AudioService is told before the broadcast, and the expanded playlist
						// becomes the current one.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if(expanded != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
						{
							savePlaylist(expanded, filename);
							return;
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Saves the current playlist as it stands; if none is set or the name is null or
				// empty, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				//cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads the playlist and returns it, given a maximum age in milliseconds, after which the
	 * file is considered out-of-date and is not returned.
	 * @param filename the internal file to load the playlist from
	 * @param maxAgeInMilliSecs the number of milliseconds after which the file is considered to
	 *                          be out-of-date and is not returned.
	 * @return the loaded playlist or null if the file is out-of-date, missing or if an error
	 * occurred
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs)
	{
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Taken before load so the time spent reading the file does not count towards its
				// age.
				final long nowInMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				// This returns null, with the status still LOADING on a cancel and ERROR_LOADING
				// on a failure.
				if(loader.isCancelled()
				   || loader.hasFailed())
				{
					if(loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Age is measured from the timestamp the loader read. Example: now 90,000,000 and
				// timestamp 2,000,000 give 88,000,000, over the one-day default of 86,400,000, so
				// STALE. A negative age (timestamp after now) is also stale, and a max age of 0 or
				// less turns the check off.
				final long sinceLastLoadInMilliSecs = nowInMilliSecs - loader.timestamp;
				if(maxAgeInMilliSecs > 0L &&
				   (sinceLastLoadInMilliSecs < 0L
					|| sinceLastLoadInMilliSecs > maxAgeInMilliSecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Only a playlist that passed the age check is converted and handed to
				// AudioService.onPlaylistLoaded, before onHandleIntent broadcasts it.
				Playlist playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch(FileNotFoundException notFound)
			{
				// NOT_FOUND is a status distinct from ERROR_LOADING, and it is what the not-loaded
				// broadcast carries for a missing file.
				setStatus(PlaylistStatus.NOT_FOUND);
				//if it's not found, don't proceed
				return null;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return null;
	}

	/**
	 * Writes the playlist through a loader built around it; on success sets SAVED and broadcasts
	 * the file name. A null playlist, a null or empty name, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast carrying the name.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Because the field is replaced, onDestroy, seeing SAVING, leaves this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME,
							filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes the field first, then the preference with commit(), which writes synchronously, so a
	 * getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences
				(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putString(PREF_KEY_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Reads the status from preferences rather than the field, so it works from any context
	 * without a service instance; gives UNKNOWN when nothing was stored. valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences
				(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null)
		{
			final String statusName = prefs.contains(PREF_KEY_STATUS)
					  ? prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name())
					  : PlaylistStatus.UNKNOWN.name();
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each helper makes a single getStatus read, so both comparisons test the same value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The max age extra is 0, which turns off the staleness check in loadPlaylist, so any readable
	 * file loads whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio39551_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Always carries the current status name; the file name and playlist ID are added only when
	 * non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				Audio39551_PlaylistManager.EXTRA_NAME_STATUS, status.name());
		if(filename != null)
		{
			broadcastIntent.putExtra(
					Audio39551_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(playlistID != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Public so other classes can build the same action names; it ends with a dot, so ACTION_LOAD
	 * is this prefix followed by "action.LOAD".
	 */
	public static String getPrefix()
	{
		return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39551.PlaylistManager.";
	}

	private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * The status extra and broadcast actions are public so receivers can register for and read
	 * them; the preference key above stays private to the status helpers.
	 */
	public static final String EXTRA_NAME_STATUS = EXTRA_PREFIX
	                                          + "STATUS";
	public static final String BROADCAST_ERROR =
	  getPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED =
	  getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
	  getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
	  getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
	  getPrefix() + "broadcast.PLAYLIST_SAVED";
}
