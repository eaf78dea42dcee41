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
 * An {@link IntentService} subclass for loading/expanding/saving playlists.
 * When an action is finished, it sends a local broadcast so the app can
 * respond to the result.
 */
public class Audio39503_PlaylistManager extends IntentService {
  // Define action names for IntentService.
  private static final String actionPrefix =
      "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39503.PlaylistManager.";
  /**
   * Each action name is built from this prefix, and setStatus() names its preferences file after
   * the prefix minus its trailing dot. Changing the prefix therefore also drops any stored status.
   */
  private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
  private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
  private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
  private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because the worker thread writes them in onHandleIntent(), while
   * onStartCommand() and onDestroy() read them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Once a cancel sets this flag it stays true for the life of this instance, so a load or expand
   * handled later also reports as cancelled.
   */
  private volatile boolean cancelled;

  // Current playlist is saved here for quicker access.
  private static Playlist currentPlaylist;
  /**
   * The playlist is static so it outlives the service, which stops once its queue is empty.
   */
  static void setCurrentPlaylist(Playlist item) {
    currentPlaylist = item;
  }
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Constructor for this IntentService.
   */
  public Audio39503_PlaylistManager() {
    super("Audio39503_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is never cancelled here, so the file write can finish. Loads and
    // expansions are cancelled.
    if (status != PlaylistStatus.SAVING && loader != null &&
        (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Check if request is to cancel.
    if (intent != null) {
      // onStartCommand() runs on the main thread before the intent is queued, so a cancel takes
      // effect while the worker is still busy.
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf() without a start id stops the service even with intents still queued, and
        // onDestroy() then cancels any running loader or expander.
        stopSelf();
      }
    }
    // Super must still run so the intent is queued; a cancel intent then does nothing in
    // onHandleIntent().
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Runs on a worker thread and handles the load, expand and save actions.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
        // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms. createLoadIntent()
        // passes 0 instead, which turns the age check off.
        long maxAgeMillis = intent.getLongExtra(
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS",
            (long)24 * 60 * 60 * 1000);

        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          // Load the playlist.
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // We don't want any further processing of the changed playlist
          // if the last that was loaded was not the last started.
          if (cancelled || (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            // Cancellation is checked after loading, so a playlist that finished loading while a
            // cancel arrived is dropped and never becomes currentPlaylist.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          // Announce loading status.
          else if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(
                  "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39503.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(
                  "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
              broadcastIntent.putExtra(
                  "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          // Announce NOT loading status.
          else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // STATUS is whatever loadPlaylist() left: NOT_FOUND, STALE or ERROR_LOADING.
            broadcastIntent.putExtra(
                "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra(
                "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }

      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Get playlist to be expanded.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          boolean saveAfterExpanding = false;
          Playlist expanded = null;
          // The id is kept before expanding so that every error broadcast below can name the
          // playlist.
          String playlistId = playlist.id;

          // Get playlist resources id numbers and (save after expanding) filename.
          int filesResId = intent.getIntExtra(
              "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", 0);
          // All four ids must name string arrays. A missing extra gives 0, which is not a valid
          // resource id, and getStringArray() then throws.
          int titlesResId = intent.getIntExtra(
              "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra(
              "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra(
              "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra(
              "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
          // A null filename passes this test; savePlaylist() later rejects it with ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(
                "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }

          // Don't expand if a cancel was requested.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          // Otherwise expand.
          else if (playlist != null){
            Resources resources = getResources();
            if (resources != null) {
              // The expander is stored in the field before expand() runs, so a cancel on the main
              // thread can reach it.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) {
                String[] mediaSources = resources.getStringArray(filesResId);
                String[] mediaTitles = resources.getStringArray(titlesResId);
                String[] mediaDescriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.category = playlist.category;
                expander.language = playlist.language;
                expander.description = playlist.description;
                expander.shuffleMode = playlist.shuffleMode;
                expander.repeatMode = playlist.repeatMode;

                expanded = expander.expand(mediaSources, mediaTitles, mediaDescriptions, trackTypes).build();
              }
            }
          }

          // We don't want any further processing of the changed playlist
          // if the last that was loaded was not the last started.
          if (expander != null && expander.isCancelled()) {
            // A cancel during expand() wins over any result, and currentPlaylist is left
            // unchanged.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          // Announce expanding status.
          else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(
                  "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              broadcastIntent.putExtra(
                  "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Save if requested.
            if (saveAfterExpanding) {
              // The save runs on this worker thread after the EXPANDED broadcast and sets its own
              // SAVING and SAVED or ERROR_SAVING status.
              savePlaylist(expanded, filename);
            }
          }
          // Announce NOT expanded status.
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        // Nothing to expand.
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }

      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // This saves whatever currentPlaylist holds when the intent is handled. A null playlist or
        // missing filename gives ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME"));
      }

      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand().
      }

    }
  }

  /**
   * Loads a saved playlist from the given file. A playlist older than
   * maxAgeMillis is not used; a non-positive maximum age disables the check.
   * @return The Playlist just loaded, or null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    // Start a loader.
    loader = new Playlist.PlaylistLoader();
    // The loader is kept in the field so onStartCommand() and onDestroy() can mark it cancelled
    // mid-load.
    if (loader != null)
    {
      try {
        // The time is taken before loading, so a slow load does not add to the playlist's age.
        long nowMillis = System.currentTimeMillis();
        loader.load(this, filename);
        // Discard the result if loading was cancelled or failed.
        if (loader.isCancelled() || loader.hasFailed()) {
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        else {
          long playlistAgeMillis = nowMillis - loader.timestamp;
          // The age must lie in [0, maxAgeMillis]; a timestamp later than now counts as stale.
          // With a 24 h maximum, a playlist saved 25 h ago has age 90,000,000 ms and is STALE.
          if (maxAgeMillis <= 0 || playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis) {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException fileNotFound) {
        // We allow for this happening, so don't use error reporting in status.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException exception) {
        exception.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Save the playlist.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // Every path that does not return early below, including an IOException, falls through to the
    // ERROR_SAVING broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // This replaces the field, and onDestroy() now sees the saver; status SAVING keeps it from
      // being cancelled.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);

        // Announce save status.
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(
            "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39503.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Announce NOT saved status.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Changes the status of this service.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    // The status is persisted so getStatus() can read it without a running service instance.
    SharedPreferences sp =
        getSharedPreferences(actionPrefix.substring(0, actionPrefix.length() - 1),
            MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit() writes synchronously, so a getStatus() call right after sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * Gets the status of this service.
   */
   static PlaylistStatus getStatus(ContextWrapper context) {
    // Because this method may be accessed before this service is constructed,
    // a default is provided.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences sp =
        context.getSharedPreferences(
            actionPrefix.substring(0, actionPrefix.length() - 1),
            MODE_PRIVATE);
    if (sp != null && sp.contains("STATUS")) {
      // Stored names must match PlaylistStatus constants, because valueOf() throws
      // IllegalArgumentException for any other name.
      status = PlaylistStatus.valueOf(
          sp.getString(
              "STATUS",
              PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * Returns true if the stored status shows the matching work in progress.
   */
  static boolean isExpanding(ContextWrapper context) {
    // These read the last stored status only. If the process dies mid-work, LOADING, EXPANDING or
    // SAVING stays stored.
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Use to get an intent for loading.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio39503_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
    // A maximum age of 0 means a loaded playlist is never rejected as stale.
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

    return intent;
  }

  /**
   * STATUS is the current field value. FILENAME and PLAYLIST_ID are added only when non-null, so
   * receivers must handle their absence.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39503.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns the prefix shared by this service's action names.
   */
  public static String getActionPrefix() {
    return actionPrefix;
  }
}
