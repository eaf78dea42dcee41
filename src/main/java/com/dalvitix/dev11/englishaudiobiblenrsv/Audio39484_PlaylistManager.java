package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service to load, expand and save audio playlists.
 */
public class Audio39484_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance. EXPAND and SAVE work on whatever the
	 * last LOAD, EXPAND or setCurrentPlaylist left here.
	 */
	private static Playlist loadedPlaylist;

	public Audio39484_PlaylistManager() {
		super("Audio39484_PlaylistManager");
	}

	/**
	 * Returns the PlaylistStatus previously written to shared preferences.
	 * 
	 * @param playerFragment Activity or Fragment with a Context
	 * @return the previously known playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper playerFragment) {
		// Returns UNKNOWN when nothing was ever stored. The stored value stays until the next
		// setStatus, so it can outlive the service that wrote it.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = playerFragment.getSharedPreferences(
				"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39484.PlaylistManager", Context.MODE_PRIVATE);

		if (sp != null && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
			// constant name; setStatus only writes name() values.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Returns true if the Playlist is expanding, regardless of the process that started expansion.
	 * 
	 * @param playerFragment Activity or Fragment with a Context
	 * @return true if the Playlist is in the middle of expanding, otherwise false
	 */
	static boolean isExpanding(ContextWrapper playerFragment) {
		return readStatus(playerFragment) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the Playlist is loading or expanding, regardless of the process that started loading/expansion.
	 * 
	 * @param playerFragment Activity or Fragment with a Context
	 * @return true if the Playlist is in the middle of loading or expanding, otherwise false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper playerFragment) {
		PlaylistStatus sn = readStatus(playerFragment);
		return sn == PlaylistStatus.LOADING || sn == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the Playlist is saving or expanding, regardless of the process that started saving/expansion.
	 * 
	 * @param playerFragment Activity or Fragment with a Context
	 * @return true if the Playlist is in the middle of saving or expanding, otherwise false
	 */
	static boolean isSavingOrExpanding(ContextWrapper playerFragment) {
		PlaylistStatus sn = readStatus(playerFragment);
		return sn == PlaylistStatus.SAVING || sn == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get the action prefix to use when sending ACTION_LOAD intents.
	 * 
	 * @return the action prefix that includes the final dot
	 */
	public static String getActionPrefix() {
		// Actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
		// "action.CANCEL". onStartCommand compares against a literal that must stay equal to the
		// prefix plus "action.CANCEL".
		return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39484.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish. A pending or running loader or expander is marked
	 * cancelled, so the worker thread can see it after the call returns.
	 */
	@Override
	public void onDestroy() {
		// Don't cancel saving.
		if (status != PlaylistStatus.SAVING) {
			// If loading is in progress, mark it as cancelled.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// If expanding or about to expand, cancel it. 
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so CANCEL takes effect without
	 * waiting behind queued intents.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39484.PlaylistManager.action.CANCEL").equals(action)) {
				// This flag is never reset, so every later LOAD or EXPAND handled by this instance
				// is reported as cancelled.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final String prefix = getActionPrefix();

			if ((new StringBuilder(prefix).append("action.LOAD")).toString().equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
				long maxAge = intent
						.getLongExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS",
								(long) (24 * 3600 * 1000));
				Playlist localLoad;

				if (TextUtils.isEmpty(filename)) {
					// Empty filename. Report a loading error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				localLoad = loadPlaylist(filename, maxAge);

				// This is checked after loading, so a cancel that arrives during the read discards
				// a successful result.
				if (cancelled
						|| ((loader != null && loader.isCancelled()) || ((expander != null && expander
								.isCancelled())))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					// Broadcast a cancelled loading message.
					broadcastError(filename, null);
				} else {
					if (localLoad != null) {
						if (localLoad != null) {
							Intent i = new Intent();

							i.setAction(new StringBuilder(prefix).append(
									"broadcast.PLAYLIST_LOADED").toString());
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers calling
							// getCurrentPlaylist see the new one.
							loadedPlaylist = localLoad;
							i.putExtra(
									"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
									filename);
							i.putExtra(
									"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID",
									localLoad.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// Something went wrong while loading.
						Intent i = new Intent();

						i.setAction(new StringBuilder(prefix).append(
								"broadcast.PLAYLIST_NOT_LOADED").toString());
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// status holds the reason set by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						i.putExtra(
								"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS",
								status.name());
						i.putExtra(
								"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
								filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if ((new StringBuilder(prefix).append("action.EXPAND"))
					.toString().equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A null filename still allows saveAfterExpanding; savePlaylist then reports
				// ERROR_SAVING.
				String filename = intent
						.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");

				// We need to know if saving should be after expanding.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
								"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
				Playlist playlist = Audio39484_PlaylistManager.loadedPlaylist;

				if (playlist == null) {
					// Nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = playlist.id;

				// Expand MediaItems array, if error, set status.
				Playlist expanded;
				// All four resource ids are required. A missing extra gives 0, and getStringArray
				// throws Resources.NotFoundException for it.
				int filesResId = intent
						.getIntExtra(
								"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
								0);
				int titlesResId = intent
						.getIntExtra(
								"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
								0);
				int descriptionsResId = intent
						.getIntExtra(
								"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				int trackTypesResId = intent
						.getIntExtra(
								"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					// Broadcast a cancelled expansion message.
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					// The saved playlist data is missing the UI text, so
					// retrieve it from resources.
					Resources res = getResources();

					if (res != null) {
						// The expander is kept in the field before expand runs, so CANCEL or
						// onDestroy can cancel it midway.
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.title);

						if (expander != null) {
							String[] files = res.getStringArray(filesResId), 
									titles = res.getStringArray(titlesResId), 
									descriptions = res.getStringArray(descriptionsResId), 
									trackTypes = res.getStringArray(trackTypesResId);
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expanded = expander.expand(files, titles,
									descriptions, trackTypes).build();
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}
				} else {
					expanded = null;
				}

				// A cancellation during expand takes precedence over any result it returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// Broadcast a cancelled expansion message.
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// This receives the expanded playlist; loadedPlaylist is replaced by the
					// expanded one only below.
					AudioService.onPlaylistExpanded(expanded);

					// Broadcast a playlist expanded message.
					if (expanded != null) {
						Intent i = new Intent();

						i.setAction(new StringBuilder(prefix).append(
								"broadcast.PLAYLIST_EXPANDED").toString());
						i.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expanded;
						i.putExtra(
								"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID",
								expanded.id);
						broadcastManager.sendBroadcast(i);
					}

					// Saving follows the expanded broadcast, so status moves from EXPANDED to
					// SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Broadcast an error message.
					broadcastError(null, playlistId);
				}
			} else if ((new StringBuilder(prefix).append("action.SAVE"))
					.toString().equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds. A null playlist or an empty filename ends
				// in ERROR_SAVING.
				Playlist playlist = Audio39484_PlaylistManager.loadedPlaylist;
				String filename = intent
						.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			} else if ((new StringBuilder(prefix).append("action.CANCEL"))
					.toString().equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Load a playlist from disk.
	 * 
	 * @param filename name of the playlist file
	 * @param maxAge maximum file age in milliseconds, 0 or less to ignore the age
	 * @return the loaded playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		// Validate loader.
		if (loader != null) {
			// FileNotFoundException is an IOException, so its catch must come first to report
			// NOT_FOUND.
			try {
				long fileTimestamp, currentTime, fileAge;

				// Time is taken before the read, so read duration does not count toward the age. A
				// timestamp 3,600,000 ms old passes the default limit. A timestamp after now gives
				// a negative age, which is stale unless maxAge is 0 or less.
				currentTime = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled or failed read returns null; only a failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					fileTimestamp = loader.timestamp;

					fileAge = currentTime - fileTimestamp;

					if (maxAge <= 0
							|| (fileAge >= 0 && fileAge <= maxAge)) {
						// File is not too old. Attempt to load it.
						result = loader.toPlaylist(this);

						// FRESH is set only after toPlaylist returns without throwing.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				// Set status to indicate the file wasn't found.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				// Set status to indicate a loading error.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && !TextUtils.isEmpty(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a writing loader; onDestroy skips cancelling it while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				// Save playlist to storage using supplied filename.
				loader.save(this, filename);

				// File saved successfully. Set status.
				setStatus(PlaylistStatus.SAVED);

				// Broadcast playlist saved message.
				Intent i = new Intent();
				final String prefix = getActionPrefix();

				i.setAction(new StringBuilder(prefix).append(
						"broadcast.PLAYLIST_SAVED").toString());
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(
						"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
						filename);
				broadcastManager.sendBroadcast(i);
				// Returns here, so the error path below runs only for rejected input or a failed
				// write.
				return;
			} catch (IOException e) {
				// Error saving the file.
				e.printStackTrace();
			}
		}

		// Requested file was empty or couldn't be saved. Set status.
		setStatus(PlaylistStatus.ERROR_SAVING);

		// Broadcast save error message.
		broadcastError(filename, null);
	}

	/**
	 * Set the status of the loader and write it to shared preferences.
	 * 
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sp = getSharedPreferences(
				"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39484.PlaylistManager", Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus elsewhere sees the new value once
				// this returns. It runs on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Create an Intent to pass to IntentService to load the specified playlist. Timestamp of file is ignored. To perform a
	 * check for a file of a certain age, set the number of milliseconds in "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS" in the Intent.
	 * 
	 * @param context
	 * @param filename name of the playlist file
	 * @return a prepared LOAD Intent
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		// The explicit component targets this service. A MAX_AGE of 0 disables the age check in
		// loadPlaylist.
		Intent intent = new Intent(new StringBuilder(
				Audio39484_PlaylistManager.getActionPrefix()).append(
				"action.LOAD").toString(), null, context,
				Audio39484_PlaylistManager.class);

		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Broadcasts an error message with the current status.
	 * 
	 * @param filename name of the playlist file, or null
	 * @param playlistId id of the playlist, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast the error
		Intent i = new Intent();

		// This reports the current status field, so callers set the status before calling it. A
		// null filename or id is left out of the intent.
		i.setAction(new StringBuilder(getActionPrefix()).append(
				"broadcast.ERROR").toString());
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			i.putExtra(
					"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
					filename);

		if (playlistId != null)
			i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(i);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that later EXPAND and SAVE intents work on.
		loadedPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
}
