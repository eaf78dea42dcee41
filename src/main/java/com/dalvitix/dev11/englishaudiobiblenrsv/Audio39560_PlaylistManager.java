/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file and
 * keeps it only if it is young enough, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. The static current
 * playlist is the hand-off between these actions, so it must be set, by a successful LOAD or by
 * setCurrentPlaylist, before EXPAND or SAVE has anything to work on. Each step records its
 * PlaylistStatus both in a volatile field and in private SharedPreferences, which the static
 * getStatus helpers read from other components. Results go out as local broadcasts, and a CANCEL
 * intent is caught on the main thread in onStartCommand so it can flag work that is already
 * running.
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

public class Audio39560_PlaylistManager extends IntentService {
   /**
    * Replaced on every load or save and kept in a field so onStartCommand and onDestroy, which run
    * on the main thread, can mark it cancelled while the worker thread is using it.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by a CANCEL intent and not reset anywhere in this class; LOAD checks it after
    * loading and EXPAND checks it before expanding.
    */
   private volatile boolean cancelled;
   /**
    * Mirrors the last value passed to setStatus; the NOT_LOADED and ERROR broadcasts send its name
    * so receivers learn why the work ended.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Static, so it outlives this service instance and is shared by LOAD (writes), EXPAND (reads,
    * then replaces with the expanded playlist) and SAVE (reads).
    */
   private static Playlist currentPlaylist;

   static void setCurrentPlaylist(Playlist currentPlaylist) {
      Audio39560_PlaylistManager.currentPlaylist = currentPlaylist;
   }

   static Playlist getCurrentPlaylist() {
      return Audio39560_PlaylistManager.currentPlaylist;
   }

   public Audio39560_PlaylistManager() {
      super(Audio39560_PlaylistManager.class.getSimpleName());
   }

   @Override
   public void onCreate() {
      super.onCreate();

      localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While saving, the loader is the object doing the write, so it is not marked cancelled; an
      // expander still in progress is cancelled in every status.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null &&
            (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if (expander != null &&
         (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         // onHandleIntent handles one intent at a time, so a CANCEL queued there would only run
         // after the work it is meant to stop; here on the main thread it flags the running loader
         // and expander straight away.
         if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            this.stopSelf();
         }
      }
      // The intent, CANCEL included, is still queued for onHandleIntent, which does nothing
      // further with CANCEL.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      Playlist playlist = null;
      Playlist newPlaylist = null;

      if (intent != null) {
         final String action = intent.getAction();
         if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is one day, 1000 × 60 × 60 × 24 = 86,400,000 ms; zero or
            // less turns the age check off in loadPlaylistFile.
            final long maxFileAgeMillis = intent.getLongExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);

            // A missing or empty name ends the load before any loader is created, reported as
            // ERROR_LOADING.
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            } else {
               playlist = loadPlaylistFile(filename, maxFileAgeMillis);
               // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING even
               // if a playlist came back.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                  // cancelled
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if (playlist == null) {
                  Intent i = new Intent();
                  i.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  i.addCategory(Intent.CATEGORY_DEFAULT);

                  i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS", status.name());
                  i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);

                  localBroadcastManager.sendBroadcast(i);
               } else if (playlist != null) {
                  Intent i = new Intent();
                  i.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  // The shared playlist is set before the broadcast so receivers that call
                  // getCurrentPlaylist see the new one.
                  Audio39560_PlaylistManager.setCurrentPlaylist(playlist);

                  i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
                  i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                  localBroadcastManager.sendBroadcast(i);
               }
            }
         } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist originalPlaylist = Audio39560_PlaylistManager.getCurrentPlaylist();
            String playlistId = null;
            if (originalPlaylist != null) {
               playlistId = originalPlaylist.id;

               // All four ids default to 0, which is not a valid resource id, so getStringArray
               // would throw if an extra were left out.
               final int filesResId = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", 0);

               final int titlesResId = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

               final String saveFilename = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");

               // A null filename passes this test; savePlaylist then treats it as an error and
               // broadcasts ERROR_SAVING.
               final boolean saveExpandedPlaylist = !"".equals(saveFilename) &&
                  intent.getBooleanExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

               // A CANCEL that arrived before this point stops the expand before the expander is
               // created.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, originalPlaylist.id);
                  return;
               } else if (originalPlaylist != null) {
                  Resources r = getResources();
                  if (r != null) {
                     expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                     if (expander != null) {
                        String[] filenames = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);

                        // The expanded playlist keeps the original's shuffle mode and repeat
                        // mode.
                        expander.shuffleMode = originalPlaylist.shuffleMode;
                        expander.repeatMode = originalPlaylist.repeatMode;

                        newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Cancellation is checked before the result, so a cancelled expand never replaces
               // the shared playlist.
               if (expander != null && expander.isCancelled()) {
                  // cancelled
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else if (newPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // The listener is given the expanded playlist, not the original one.
                  AudioService.onPlaylistExpanded(newPlaylist);

                  if (newPlaylist != null) {
                     Intent i = new Intent();
                     i.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     i.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces the original as the shared one, so a later
                     // SAVE writes the expanded version.
                     Audio39560_PlaylistManager.setCurrentPlaylist(newPlaylist);

                     i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                     localBroadcastManager.sendBroadcast(i);
                  }

                  // Saving runs after the EXPANDED broadcast and moves the status on to SAVING and
                  // then SAVED or ERROR_SAVING.
                  if (saveExpandedPlaylist) {
                     savePlaylist(newPlaylist, saveFilename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is shared at this moment; a null playlist or filename
            // becomes ERROR_SAVING in savePlaylist.
            final Playlist playlistForSaving = Audio39560_PlaylistManager.getCurrentPlaylist();
            final String saveFilename = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME");
            savePlaylist(playlistForSaving, saveFilename);
         } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.action.CANCEL".equals(action)) {
            // needs to be handled in onStartCommand() instead!
         }
      }

   }

   /**
    * Returns null unless the file loaded without failure or cancellation and passed the age test;
    * the status set along the way tells callers which case happened.
    */
   private Playlist loadPlaylistFile(String filename, long maxFileAgeMillis) {
      Playlist result = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // The time is taken before loading, so the time spent loading does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
               // did not load successfully or was cancelled
               if (loader.hasFailed()) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
            } else {
               long age = now - loader.timestamp;
               // Example: now = 10,000, timestamp = 4,000 gives age 6,000, inside a one-day limit,
               // so FRESH; a timestamp later than now gives a negative age and is treated as
               // STALE.
               if (maxFileAgeMillis <= 0 || (age >= 0 && age <= maxFileAgeMillis)) {
                  result = loader.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(result);
               } else {
                  setStatus(PlaylistStatus.STALE);
               }
            }
         } catch (FileNotFoundException nfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return result;
   }

   /**
    * Sends PLAYLIST_SAVED on success; a null playlist, a null or empty filename, or an IOException
    * from save all end as ERROR_SAVING with the filename in the ERROR broadcast.
    */
   private void savePlaylist(Playlist playlistForSaving, String saveFilename) {
      boolean error = false;
      if (playlistForSaving == null || saveFilename == null || "".equals(saveFilename)) {
         error = true;
      } else {
         setStatus(PlaylistStatus.SAVING);

         // The save goes through a new loader stored in the field, which onDestroy leaves alone
         // while the status is SAVING.
         loader = new Playlist.PlaylistLoader(playlistForSaving);
         if (loader == null) {
            return;
         }

         try {
            loader.save(this, saveFilename);
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", saveFilename);

            localBroadcastManager.sendBroadcast(i);
         } catch (IOException e) {
            error = true;
            e.printStackTrace();
         }
      }

      if (error) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(saveFilename, null);
      }
   }

   /**
    * commit writes synchronously, so another component calling getStatus right afterwards reads
    * this value.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences settings =
         getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager", Context.MODE_PRIVATE);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   /**
    * Reads the status persisted by setStatus through any context; UNKNOWN when nothing was ever
    * stored, and valueOf throws IllegalArgumentException if the stored text is not a
    * PlaylistStatus name.
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   static boolean isExpanding(ContextWrapper contextWrapper) {
      final PlaylistStatus status = getStatus(contextWrapper);

      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      final PlaylistStatus status = getStatus(contextWrapper);

      return status == PlaylistStatus.LOADING ||
         status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      final PlaylistStatus status = getStatus(contextWrapper);

      return status == PlaylistStatus.SAVING ||
         status == PlaylistStatus.EXPANDING;
   }

   /**
    * Builds a LOAD intent for this service with the filename and a maximum age of 0, which turns
    * the age check off.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent i = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.action.LOAD", null, context, Audio39560_PlaylistManager.class);
      i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
      i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0); // 0 is invalid length, so do not use this criteria

      return i;
   }

   /**
    * Either identifier is added only when non-null, so receivers must expect FILENAME and
    * PLAYLIST_ID to be absent.
    */
   private void broadcastError(String saveFilename, String playlistId) {
      Intent i = new Intent();
      i.setAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.broadcast.ERROR");
      i.addCategory(Intent.CATEGORY_DEFAULT);

      i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS", status.name());
      if (saveFilename != null) {
         i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", saveFilename);
      }
      if (playlistId != null) {
         i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      localBroadcastManager.sendBroadcast(i);
   }

   /**
    * The service's preference and action name followed by a dot, the form the action and broadcast
    * strings above begin with.
    */
   public static String getPrefix() {
      return "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager" + ".";
   }

}
