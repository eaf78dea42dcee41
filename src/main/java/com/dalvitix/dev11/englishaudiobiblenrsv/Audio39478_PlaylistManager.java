/*
 * Loads a playlist from a named file, expands a loaded playlist from string-array resources, and
 * saves it back. It reports each outcome to the app through local broadcasts. As an IntentService,
 * LOAD, EXPAND and SAVE requests run one at a time in onHandleIntent on its worker thread, while
 * onStartCommand runs first on the main thread and can flag a CANCEL at once. The current status
 * lives in a volatile field and is mirrored to shared preferences, so the static helpers can read
 * it from other components. The static loadedPlaylist passes data along: LOAD sets it, EXPAND
 * reads and replaces it, and SAVE writes whatever it holds.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.PlaylistExpander;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio39478_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it, while onDestroy on the main thread reads it.
	 * Starts as UNKNOWN until the first setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader of the current load or save, so the main thread can mark it CANCELLED while
	 * the worker is inside it.
	 */
	private volatile PlaylistLoader playlistFile;
	/**
	 * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by
	 * this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	

	private volatile PlaylistExpander expander;

	/**
	 * Static, so it is shared by every instance of the service and outlives a destroyed one.
	 * Receivers of the LOADED and EXPANDED broadcasts fetch the playlist through
	 * getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	public Audio39478_PlaylistManager() {
		super("Audio39478_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load is cancelled only when status is not SAVING, because during a save playlistFile
		// holds the save loader. The expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// CANCEL is acted on here, before queuing, because onHandleIntent would see it only
			// after the queued work ahead of it had finished.
			if (action != null && (getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39478.PlaylistManager" + ".";
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(getExtraPrefix() + "FILENAME");

				// Defaults to one day when absent. createLoadIntent passes 0, which turns the
				// staleness check off.
				final long maxAge = intent.getLongExtra(getExtraPrefix() +
						"MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (fileName != null && !"".equals(fileName)) {
					Playlist pl = loadPlaylist(fileName, maxAge);

					// Cancellation wins over a result, so a playlist read just before the cancel
					// is dropped and reported as CANCELLED_LOADING.
					if (cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (pl != null) {
							if (pl != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(getActionPrefix() +
										"broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory("android.intent.category.DEFAULT");
								// Stored before the broadcast is sent, so a receiver calling
								// getLoadedPlaylist already finds it.
								loadedPlaylist = pl;
								loadedIntent.putExtra(getExtraPrefix() +
										"FILENAME", fileName);
								loadedIntent.putExtra(getExtraPrefix() +
										"PLAYLIST_ID", pl.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(getActionPrefix() +
									"broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory("android.intent.category.DEFAULT");
							notLoadedIntent.putExtra(getExtraPrefix() +
									"STATUS", status.name());
							notLoadedIntent.putExtra(getExtraPrefix() +
									"FILENAME", fileName);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					// A null or empty file name fails without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND depends on an earlier LOAD, or EXPAND, having filled loadedPlaylist.
				final Playlist pl = loadedPlaylist;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = pl.id;
				// All four ids must name string-array resources. An id left at the default 0 makes
				// getStringArray throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(getExtraPrefix() +
						"FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(getExtraPrefix() +
						"TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(getExtraPrefix() +
						"DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(getExtraPrefix() +
						"TRACK_TYPES_RES_ID", 0);
				final String fileName = intent.getStringExtra(getExtraPrefix() +
						"FILENAME");

				// A null name passes this test, and savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(fileName) && intent.
						getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false));

				Playlist expanded = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else if (pl != null) {
					Resources res = this.getResources();
					if (res != null) {
						expander = new PlaylistExpander(
								pl.id,
								pl.title
						);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions =
									res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.description = pl.description;
							expander.author = pl.author;
							expander.language = pl.language;
							expander.shuffleMode = pl.shuffleMode;
							expander.repeatMode = pl.repeatMode;

							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancelled expander is reported as CANCELLED_EXPANDING even if expand returned
				// a playlist.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told before any receiver hears the broadcast.
					AudioService.onPlaylistExpanded(expanded);

					if (expanded != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(getActionPrefix() +
								"broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory("android.intent.category.DEFAULT");
						// The expanded playlist replaces the loaded one, so a later SAVE writes
						// the expanded form.
						loadedPlaylist = expanded;
						expandedIntent.putExtra(getExtraPrefix() +
								"PLAYLIST_ID", expanded.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					if (saveAfterExpanding) {
						savePlaylist(expanded, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Whatever loadedPlaylist holds is written. If it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist pl = loadedPlaylist;
				final String fileName = intent.getStringExtra(getExtraPrefix() +
						"FILENAME");

				savePlaylist(pl, fileName);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}

	/**
	 * Returns a playlist only when the file is read and fresh. Otherwise it returns null, and
	 * status says why: NOT_FOUND, ERROR_LOADING or STALE. A cancel without failure leaves status
	 * at LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist pl = null;

		playlistFile = new PlaylistLoader();

		if (playlistFile != null) {
			try {
				// Taken before loading, so the time the load takes does not count towards the
				// file's age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);

				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// nothing to return
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long fileAge = now - playlistFile.timestamp;

					// Example: with maxAge 86400000 and a file written two days ago, fileAge is
					// 172800000, which is larger, so the result is STALE. A timestamp in the
					// future gives a negative age and is also STALE. A maxAge of 0 accepts any
					// age.
					if (maxAge > 0 && (fileAge < 0L ||
							fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	/**
	 * Every failure path falls through to one ERROR_SAVING report; only a successful save returns
	 * early.
	 */
	private void savePlaylist(Playlist pl, String fileName) {
		if (pl != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistLoader(pl);

			if (playlistFile != null) {
				try {
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction(getActionPrefix() +
							"broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory("android.intent.category.DEFAULT");
					savedIntent.putExtra(getExtraPrefix() +
							"FILENAME", fileName);
					broadcastManager.sendBroadcast(savedIntent);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		// Reached on a null playlist, a null or empty name, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private static String getExtraPrefix() {
		return "com.dalvitix.dev11.englishaudiobiblenrsv" +
				".PlaylistManager" + ".extra.";
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		final String name = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39478.PlaylistManager";
		SharedPreferences pref = getSharedPreferences(name, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor prefEditor = pref.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", s.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus s;

		s = PlaylistStatus.UNKNOWN;

		final String name = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39478.PlaylistManager";
		SharedPreferences pref = cw.getSharedPreferences(name, Context.MODE_PRIVATE);

		if (pref != null && pref.contains("STATUS")) {
			s = PlaylistStatus.valueOf(pref.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return s;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean retVal;

		PlaylistStatus s = getStatus(cw);

		retVal =
				(s == PlaylistStatus.LOADING ||
						s == PlaylistStatus.EXPANDING);

		return retVal;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		boolean retVal;

		PlaylistStatus s = getStatus(cw);

		retVal =
				(s == PlaylistStatus.SAVING ||
						s == PlaylistStatus.EXPANDING);

		return retVal;
	}

	/**
	 * Max age 0 means a file of any age is loaded rather than reported STALE.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Audio39478_PlaylistManager.class);
		intent.putExtra(getExtraPrefix() + "FILENAME", fileName);
		intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * The reason travels in STATUS. FILENAME and PLAYLIST_ID are added only when not null, so
	 * receivers must allow for either to be absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory("android.intent.category.DEFAULT");
		errorIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
		if (fileName != null) {
			errorIntent.putExtra(getExtraPrefix() + "FILENAME", fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
