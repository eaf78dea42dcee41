/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist and checks its age, EXPAND builds a full playlist from string-array resources, and SAVE
 * writes the current playlist out. CANCEL is caught earlier, in onStartCommand on the main thread,
 * so it can flag a job that is already running. Results pass through a static field that outlives
 * each service instance, so EXPAND and SAVE act on whatever the last LOAD or EXPAND stored there.
 * Every stage records its status in a volatile field and in shared preferences, which the static
 * query methods read. Outcomes go out as local broadcasts.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.PlaylistExpander;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio39480_PlaylistManager
  extends IntentService
{
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Set on the main thread by CANCEL and read by the worker, hence volatile. Nothing in this class
   * resets it, so later intents handled by the same instance still see it as true.
   */
  private volatile boolean cancelled;
  /**
   * broadcastError and the not-loaded broadcast send this value's name, so each path calls
   * setStatus before broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile PlaylistExpander playlistExpander;
  private volatile PlaylistLoader playlistLoader;
  /**
   * Static, so it survives the service being destroyed between intents; getLoadedPlaylist hands it
   * to other classes.
   */
  private static Playlist loadedPlaylist;
  
  public Audio39480_PlaylistManager()
  {
    // Names the worker thread that runs onHandleIntent.
    super("Audio39480_PlaylistManager");
  }
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  public void onCreate()
  {
    super.onCreate();
    // onCreate runs before any intent is delivered, so every broadcast helper can rely on this
    // being set.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // A loader in the middle of a save is left alone, so a write in progress is not marked
    // cancelled. A running expander is cancelled either way.
    if (status != PlaylistStatus.SAVING)
    {
      if (playlistLoader != null)
      {
        if ((playlistLoader.isPending()) || (playlistLoader.isRunning())) {
          playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (playlistExpander != null)
    {
      if ((playlistExpander.isPending()) || (playlistExpander.isRunning())) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }
  
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // CANCEL has to be handled here because onHandleIntent would only reach it after the current
      // job finished. The intent still goes to super below, so it is queued and later ignored by
      // the empty CANCEL branch.
      if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39480.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // Stopping leads to onDestroy, which cancels any loader or expander that is still pending
        // or running.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39480.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
        // When the extra is absent the limit is 86400000 ms (24 hours). createLoadIntent sends 0,
        // which turns the age check off.
        long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // Neither null nor empty can be loaded. The error broadcast then has no FILENAME extra,
        // because broadcastError skips null values.
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation can arrive while loading, so it is checked afterwards and wins over the
        // result: even a playlist that loaded fine is dropped. The expander checked here may be
        // left over from an earlier EXPAND in this instance.
        if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39480.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // The static field is updated before the broadcast, so receivers calling
          // getLoadedPlaylist get the new playlist.
          loadedPlaylist = playlist;
          loadedIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(loadedIntent);
          return;
        }
        // Reached when loadPlaylist returned null without a cancellation. The STATUS extra says
        // why, for example STALE, NOT_FOUND or ERROR_LOADING.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS", status.name());
        notLoadedIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(notLoadedIntent);
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39480.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works from the last loaded playlist. If there is none it ends in the
        // ERROR_EXPANDING branch with no file name or id.
        Playlist playlist = loadedPlaylist;
        String playlistId = null;
        Playlist expandedPlaylist = null;
        if (playlist != null)
        {
          playlistId = playlist.id;
          // Each resource id defaults to 0 when its extra is missing. The getStringArray calls
          // below use these ids as given.
          int filesResId = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null fileName passes this test, because "".equals(null) is false. A requested save
          // then reaches savePlaylist, which rejects it with ERROR_SAVING.
          if (!"".equals(fileName))
          {
            boolean saveRequested = intent.getBooleanExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (saveRequested) {
              saveAfterExpanding = true;
            }
          }
          // This check comes before any resource work, so a CANCEL received earlier in this
          // instance skips the expansion entirely.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Held in the field so that CANCEL and onDestroy can reach it from the main thread.
              // Descriptive metadata and the shuffle and repeat modes are copied over from the
              // loaded playlist.
              playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
              if (playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                playlistExpander.description = playlist.description;
                playlistExpander.language = playlist.language;
                playlistExpander.category = playlist.category;
                playlistExpander.shuffleMode = playlist.shuffleMode;
                playlistExpander.repeatMode = playlist.repeatMode;
                // expand returns the expander after it is filled from the four arrays, and build
                // turns that into the new Playlist.
                PlaylistExpander filledExpander = playlistExpander.expand(files, titles, descriptions, trackTypes);
                expandedPlaylist = filledExpander.build();
              }
            }
          }
          // A cancel during expand throws away whatever build produced.
          if ((playlistExpander != null) && (playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            // The order is: status EXPANDED, AudioService told, static playlist replaced,
            // broadcast sent, then an optional save. The save moves the status on to SAVING and
            // then SAVED or ERROR_SAVING, and sends its own broadcast.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            loadedPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(expandedIntent);
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, fileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39480.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is currently held in the static field, which may come from an
        // earlier LOAD or EXPAND.
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39480.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }
  
  /**
   * Returns a playlist only on the FRESH path. Otherwise it returns null, and the status it set
   * explains why.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    playlistLoader = new PlaylistLoader();
    if (playlistLoader != null) {
      try
      {
        // The time is read before loading, so the time spent in load does not count toward the
        // age. For example, with a limit of 86400000 and a timestamp 90000000 ms before now, the
        // age is over the limit and the status becomes STALE.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, fileName);
        if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed()))
        {
          long age = now - playlistLoader.timestamp;
          // A negative age (clock moved backwards) counts as stale as well
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // Conversion and the AudioService notification happen only for a fresh file.
            playlist = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (playlistLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException notFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // Missing data or a missing name ends in ERROR_SAVING plus an error broadcast, without
    // touching the loader field.
    if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces the shared loader with one wrapping the playlist. While the status is SAVING,
    // onDestroy does not cancel it.
    playlistLoader = new PlaylistLoader(playlist);
    if (playlistLoader == null) {
      return;
    }
    try
    {
      playlistLoader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      Intent savedIntent = new Intent();
      savedIntent.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39480.PlaylistManager.broadcast.PLAYLIST_SAVED");
      savedIntent.addCategory("android.intent.category.DEFAULT");
      savedIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", fileName);
      broadcastManager.sendBroadcast(savedIntent);
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }
  
  // The status is also persisted so other components can query it
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    // commit writes synchronously on the worker thread, so the new status is stored before the
    // broadcast that usually follows.
    SharedPreferences preferences = getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39480.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Reads the stored value rather than the field, so callers do not need the service instance. The
   * value stays until the next setStatus and can describe a job from an earlier run.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39480.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      // A missing key maps to UNKNOWN. valueOf needs the stored string to match a PlaylistStatus
      // constant name.
      String statusName = preferences.contains("STATUS") ? preferences.getString("STATUS", currentStatus.name()) : PlaylistStatus.UNKNOWN.name();
      currentStatus = PlaylistStatus.valueOf(statusName);
    }
    return currentStatus;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent loadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39480.PlaylistManager.action.LOAD", null, context, Audio39480_PlaylistManager.class);
    loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns the staleness check off, so loads started by this intent never report
    // STALE.
    loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }
  
  /**
   * Uses the current status field, so callers must set the status first. File name and playlist id
   * are added only when not null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39480.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      errorIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }
  
  public static String getActionPrefix()
  {
    // The action and broadcast names in this class start with this prefix. The extra keys use a
    // different one.
    return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39480.PlaylistManager.";
  }
}
