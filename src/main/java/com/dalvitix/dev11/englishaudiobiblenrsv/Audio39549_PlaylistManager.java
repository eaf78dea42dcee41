/*
 * Runs playlist jobs one at a time on a background worker: it loads a playlist file, expands the
 * current playlist into tracks from string-array resources, and saves a playlist to a file. Each
 * job updates a PlaylistStatus value that is kept in a field and also written to shared
 * preferences, so other components can check progress through the static readStatus helpers.
 * Results go out as local broadcasts that carry a file name, a playlist id or a status name. A
 * loaded or expanded playlist becomes the static current playlist, which later expand and save
 * jobs read. A cancel intent is caught in onStartCommand, before it is queued, and flags the
 * running loader or expander.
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

public class Audio39549_PlaylistManager extends IntentService {

  /**
   * Each ACTION_ and BROADCAST_ string begins with the prefix returned by getActionPrefix; the
   * EXTRA_ keys do not.
   */
  private static final String ACTION_LOAD = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String PREFS_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager";
  private static final String PLAYLIST_STATUS = "STATUS";

  /**
   * Default age limit when a load intent has no max-age extra: 86400000 ms, which is 24 hours.
   */
  private static final long AUDIO_LIST_MAX_AGE = 86400000L;

  /**
   * Volatile because it is written on the worker thread and read in onDestroy on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the most recent load or save helper, which onStartCommand and onDestroy reach from the
   * main thread to cancel it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander builder;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a cancel intent and never reset, so once set it marks every later load and expand
   * handled by this service instance as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Static so the playlist outlives one service instance, because the expand and save jobs read it
   * in later runs.
   */
  private static Playlist currentPlaylist;

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  public static String getActionPrefix() {
    return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.";
  }

  public Audio39549_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio39549_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained here because every broadcast helper uses it, and onHandleIntent runs only after
    // onCreate.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      // A running save is left to finish
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (builder != null && (builder.isRunning() || builder.isPending())) {
      builder.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null) {
          builder.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A max age of zero or less turns off the staleness check in loadPlaylist.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AUDIO_LIST_MAX_AGE);

        Playlist playlist = null;
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          playlist = loadPlaylist(fileName, maxAge);
          // The builder test can also see an expander cancelled during an earlier expand job,
          // because the field keeps the last one created.
          if ((loader != null && loader.isCancelled()) ||
            (builder != null && builder.isCancelled()) ||
            cancelled) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist != null) {
            broadcastPlaylistLoaded(fileName, playlist);
          } else {
            // The playlist is null here when the file was missing, stale or failed to load;
            // receivers tell these apart by the status extra.
            broadcastPlaylistNotLoaded(fileName);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        String playlistId = null;

        Playlist playlist = null;
        Playlist currentPlaylist = getCurrentPlaylist();
        if (currentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          playlistId = currentPlaylist.id;

          int chaptersResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes the empty-string test, so if the save extra is true,
          // savePlaylist still runs and then reports ERROR_SAVING.
          boolean save = !"".equals(fileName) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          } else {
            if (currentPlaylist != null) {
              Resources res = getResources();
              if (res != null) {
                builder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                if (builder != null) {
                  // Each id extra is resolved as a string-array resource, and the four arrays go
                  // to expand in the order files, titles, descriptions, track types.
                  int count = chaptersResId;
                  String[] mp3_files = res.getStringArray(count);

                  int title_count = titlesResId;
                  String[] track_titles = res.getStringArray(title_count);

                  int description_count = descriptionsResId;
                  String[] track_descriptions = res.getStringArray(description_count);

                  int type_count = trackTypesResId;
                  String[] track_types = res.getStringArray(type_count);

                  // Copying the shuffle and repeat modes keeps the expanded playlist playing the
                  // way the current one did.
                  builder.shuffleMode = currentPlaylist.shuffleMode;
                  builder.repeatMode = currentPlaylist.repeatMode;
                  playlist = builder
                    .expand(mp3_files, track_titles, track_descriptions, track_types)
                    .build();
                }
              }
            }
          }
          // Checked before the playlist result, so a cancelled expansion reports
          // CANCELLED_EXPANDING even if build returned a playlist.
          if (builder != null && builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist. The current playlist is
            // replaced only inside broadcastPlaylistExpanded.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              broadcastPlaylistExpanded(playlist);
            }
            // Saving comes last, after receivers already have the expanded playlist; the save then
            // sends its own SAVED or error broadcast.
            if (save) {
              savePlaylist(playlist, fileName);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; if there is none, or no file name is given,
        // savePlaylist reports ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only when the load finished, was not cancelled and is fresh enough; every
   * other outcome returns null and leaves the reason in status.
   */
  private Playlist loadPlaylist(String fileName, long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before the load starts, so the age is measured from the start of the load.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        // A cancelled or failed load returns null; a failed load also sets ERROR_LOADING.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          // Example: with maxAge 86400000 and a file timestamp 25 hours old, age is 90000000,
          // which is over the limit, so the status is STALE and the result is null. A timestamp in
          // the future gives a negative age and also counts as stale.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // AudioService is told before the caller sends any broadcast; the current playlist is
            // set later, in broadcastPlaylistLoaded.
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.hasFailed()) {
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
   * A null playlist or a null or empty file name is rejected up front with ERROR_SAVING and an
   * error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so a cancel arriving in onStartCommand during the save targets
      // this save helper.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileName, null);
        }
      }
    }
  }

  // The status is also persisted so it can be read through readStatus
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_STATUS, newStatus.name());
        // commit writes synchronously, so the new status is stored before any broadcast that
        // follows.
        editor.commit();
      }
    }
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
      // setStatus stores only enum names, so valueOf finds a matching constant.
      status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * These helpers read the stored status rather than the field, so code without a reference to the
   * service instance can check it.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
      status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
      status == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context, String fileName) {
    // An explicit intent that starts this service with the load action.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio39549_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    // A max age of 0 turns off the staleness check, so a file of any age is loaded.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending, so receivers that call getCurrentPlaylist already see the new
      // playlist.
      setCurrentPlaylist(playlist);
      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      // LocalBroadcastManager delivers only to receivers registered inside this app's process.
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistNotLoaded(String fileName) {
    if (fileName != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status tells receivers why nothing loaded, for example NOT_FOUND, STALE or
      // ERROR_LOADING.
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILENAME, fileName);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      if (playlist != null) {
        // Set before the broadcast, so receivers read the expanded playlist as current.
        setCurrentPlaylist(playlist);
      }
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistSaved(String fileName) {
    if (fileName != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, fileName);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Always sent with the current status; the file name and playlist id extras are added only when
   * non-null, so receivers must allow either to be missing.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
}
