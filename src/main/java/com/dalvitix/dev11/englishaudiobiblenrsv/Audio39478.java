/*
 * Shows one audio playlist in a RecyclerView above a strip of player controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or, when Playlist.isExpandable says so, loaded or
 * expanded by Audio39478_PlaylistManager, whose local broadcasts arrive in PlaylistManagerReceiver
 * and replace the playlist field. onStart binds both services and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters them. Playlist and service are paired in
 * whichever of onServiceConnected or the load broadcast runs once both exist. AudioServiceReceiver
 * mirrors the service's state onto the controls, but only while isPlayingPlaylist reports that the
 * service is playing this activity's list. Shuffle and repeat choices persist in a named
 * preferences file, scroll position and playback state in the activity's own preferences, and the
 * track-info dialog state in the saved-instance bundle.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on its own control buttons and serves as the adapter's listener for row taps
 * and row context menus, so refreshPlaylistView passes this activity to PlaylistAdapter in both
 * listener roles.
 */
public class Audio39478 extends AndromoActivity 
                    implements View.OnClickListener,
                               PlaylistAdapter.OnTrackClickListener,
                               PlaylistAdapter.TrackClickListener
{
    // Static attributes.
    private static boolean firstRun = true;
    /**
     * Static, so one helper serves every instance of this activity; isAdEnabled asks it with the
     * key "none".
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();
    
    // Configurable attributes.
    private int backgroundColor;
    
    // Intent broadcasts.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The receiver fields double as registration flags. onStart creates and registers a receiver
     * only while its field is null, and onStop unregisters it and nulls the field, so a second
     * onStart without an onStop never registers twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    
    // Music service attributes.
    private AudioService audioService;   
    /**
     * audioService is filled from the binder in onServiceConnected and cleared in onDestroy, and
     * it stays null until the asynchronous bind completes, which is why nearly every use below
     * checks it first. The cache service follows the same pattern: cacheServiceBound is set on
     * connect and cleared in onStop and on an unexpected disconnect, and onStart binds again only
     * while it is false.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * The list this activity shows. When the service already holds the same playlist,
     * onServiceConnected replaces this reference with the service's instance, so both share one
     * current index and state.
     */
    private Playlist playlist;
    /**
     * Carry a context-menu action (1 ringtone, 2 notification sound, 3 alarm sound) and its track
     * position across the permission dialogs, the system settings screen and the permission
     * callback; -1 in either means nothing is pending.
     */
    private int pendingPermissionAction = -1;
    private int pendingPermissionExtra = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are replaced in applyToolbarColor when the theme supplies a toolbar theme
     * resource; the shuffle and repeat buttons switch between them to show whether a mode is
     * active.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    
    // List manager attributes.
    protected RecyclerView recyclerView;
    /**
     * The refresh action item from the options menu, kept only when needRefreshAction is true;
     * startRefreshSpinner and stopRefreshSpinner expand and collapse its action view.
     */
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * serviceStarted is set before bindService returns, so a second onStart or playTrack before
     * the connection arrives does not bind again. onStop clears both flags so the next onStart
     * rebinds.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags gate the entries added in onCreateTrackContextMenu and are checked again in
     * onContextItemSelected. With the values set here, the ringtone, notification and alarm
     * entries are not offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner once refreshMenuItem is available. It is saved in the
     * instance bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists and is
     * restored from the bundle on recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls during a
     * configuration change, and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Whether the playlist comes from the playlist manager rather than directly from resource
     * arrays; it decides the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * A request to play track 0 once both a playlist and the service exist. onCreate sets it to
     * false, and refreshPlaylistView and onServiceConnected clear it after use.
     */
    private boolean startFromFirst;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    
    // Player control attributes.
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Track-info dialog contents, written by showTrackInfo and read in onPrepareDialog. They are
     * saved in onSaveInstanceState and read back in onCreate, so dialog 2 can be refilled after
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The last text given to setTrackTitle. Several checks compare it with R.string.no_track to
     * tell whether the title currently says nothing is playing.
     */
    String statusText;
    /**
     * Root of the track-info layout, inflated in onCreateDialog for id 2 and searched again in
     * onSaveInstanceState for its scroll view.
     */
    private View trackInfoView;
    
    // Helper classes.

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Reconciles the cache service's per-track records with the files on disk, the cache
         * settings and the service's playback state, off the UI thread. doInBackground reports
         * whether any record changed, and onPostExecute redraws the list only then. All state is
         * read through the activity field, which both methods dereference without a null check, so
         * it must be set before execute.
         */
        protected final Object doInBackground (Object[] data)
        {
            Playlist p = activity.playlist;
            boolean wasCached = false;
            
            if (p != null && activity.cacheService != null)
            {
                // Get the cache settings for the app.
                boolean isEnabled = CacheSettings.isCacheEnabled ();
                boolean autoQueuing = CacheSettings.isAutoDownloadEnabled ();
                
                // With a bound player the task also corrects playback states; the else branch
                // further down only checks files.
                if (activity.audioService != null)
                {
                    // When the service plays some other playlist, an empty item is used as the
                    // current track, and the block near the end of the loop also requires
                    // playingPlaylist before it touches playback states.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist (activity.audioService.getPlaylist ());
                    AudioItem currentTrack = playingPlaylist ? activity.audioService.getCurrentItem () : AudioItem.empty ();
                    
                    int trackCount = activity.playlist.size ();
                    // Cancellation is checked between tracks, so onStop's cancel ends the loop at
                    // the next item, and wasCached keeps whatever was set up to that point.
                    for (int i = 0; i < trackCount && ! isCancelled (); i++)
                    {
                        AudioItem item = activity.playlist.getItem (i);
                        if (item != null)
                        {
                            String trackUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs (currentTrack);
                            // Tracks the cache service has no record of skip the file checks but
                            // can still reach the current-track sync below.
                            if (activity.cacheService.containsItem (trackUri))
                            {
                                // AudioCacheService knows about this track.
                                CacheItem cacheItem = activity.cacheService.getCacheItem (trackUri);
                                // A track marked saved keeps that mark only while caching is
                                // enabled and its file exists; turning caching off clears the mark
                                // on the next sync.
                                if (cacheItem.cached)
                                {
                                    if (! (isEnabled && activity.cacheFileExists (cacheItem.fileName)))
                                    {
                                        // Caching is disabled or the file is missing, so clear the downloaded flag.
                                        activity.cacheService.setSaved (trackUri, false);
                                        wasCached = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download that was never marked saved is promoted
                                    // to saved when its file exists, or reset to NONE when it
                                    // doesn't; either way the list needs a redraw.
                                    if (isEnabled && activity.cacheFileExists (cacheItem.fileName))
                                    {
                                        // Item is downloaded and the file exists.
                                        activity.cacheService.setSaved (trackUri, true);
                                    }
                                    else
                                    {
                                        // Caching is disabled or the file is missing.
                                        activity.cacheService.setState (trackUri, CacheItem.CacheState.NONE);
                                    }
                                    wasCached = true;
                                }
                                // Read from the record fetched above, not re-fetched after the
                                // setState calls in the branches just run.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                
                                // With automatic downloading on, a queued track starts downloading
                                // here, skipping items that are not downloadable or are live
                                // streams. A record still saying PLAYING or STREAMING for a track
                                // the service no longer plays becomes STOPPED. For example, after
                                // the service moves from track 2 to track 3, track 2's record is
                                // set to STOPPED.
                                if (autoQueuing && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable () && ! item.type.isLiveStream ())
                                    {
                                        activity.cacheService.downloadUrl (item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                          cacheState == CacheItem.CacheState.STREAMING) &&
                                         (! playingPlaylist || ! isCurrentTrack))
                                {
                                    // This was the item playing or streaming, but no longer is.
                                    activity.cacheService.setState (trackUri, CacheItem.CacheState.STOPPED);
                                    wasCached = true;
                                }
                            }
                            // Playing maps to STREAMING or PLAYING according to isStreaming, and
                            // paused maps to PAUSED. Any other state leaves the record alone
                            // through the continue below, which also skips setting wasCached for
                            // this track.
                            if (playingPlaylist && isCurrentTrack)
                            {
                                // This item is the current track, so make sure its status
                                // agrees with the service.
                                if (activity.audioService.isPlaying ())
                                {
                                    if (activity.audioService.isStreaming ())
                                    {
                                        activity.cacheService.setState (trackUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState (trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (! activity.audioService.isPaused ())
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setState (trackUri, CacheItem.CacheState.PAUSED);
                                }
                                wasCached = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the file checks run: saved records whose file is gone
                    // lose the mark, and DOWNLOADED records become saved or NONE as above.
                    int trackCount = activity.playlist.size ();
                    for (int i = 0; i < trackCount && ! isCancelled (); i++)
                    {
                        AudioItem item = activity.playlist.getItem (i);
                        if (item != null)
                        {
                            String trackUri = item.uri;
                            if (activity.cacheService.containsItem (trackUri))
                            {
                                // AudioCacheService knows about this track.
                                CacheItem cacheItem = activity.cacheService.getCacheItem (trackUri);
                                if (cacheItem.cached)
                                {
                                    // continue leaves wasCached unchanged for a record that is
                                    // already consistent with its file.
                                    if (isEnabled && activity.cacheFileExists (cacheItem.fileName))
                                    {
                                        // The file exists, so leave as is.
                                        continue;
                                    }
                                    activity.cacheService.setSaved (trackUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (isEnabled && activity.cacheFileExists (cacheItem.fileName))
                                    {
                                        activity.cacheService.setSaved (trackUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState (trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                wasCached = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            
            // AsyncTask is used raw here, so the result travels as an Object and onPostExecute
            // casts it back to Boolean.
            return new Boolean(wasCached);
        }
        
        protected final void onCancelled ()
        {
        }

        /**
         * Runs on the UI thread after doInBackground. A cancelled task, or one that changed no
         * record, leaves the list as it is.
         */
        protected final void onPostExecute (Object arg)
        {
            Boolean result = (Boolean) arg;
            
            if (! isCancelled () && result && activity.recyclerView != null)
            {
                // At least one of the 'cached' status values was updated, so update the view.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter ();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged ();
                }
            }
        }
        
        // Data attributes
        Audio39478 activity;
    }

    
    /**
     * Each run that finds a time view flips blinkOn and shows or hides that view, which makes the
     * elapsed time flash. startBlinking starts the timer when playback pauses, and startTitleBlink
     * stops it and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer (new Runnable ()
    {
        public final void run ()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility (View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility (View.INVISIBLE);
                }
                blinkOn = ! blinkOn;
            }
        }
    });
       
    /**
     * A self-rescheduling progress loop. Each run copies the service position into the seek bar
     * and time label, then posts itself one second later while the service is still playing, so
     * the loop ends on its own at pause or stop, or when the service or seek bar is null.
     */
    private Runnable progressRunnable = new Runnable ()
    {
        public final void run ()
        {
            if (audioService == null)
            {
                return;
            }

            int current;
            if (seekBar != null)
            {
                current = audioService.getPosition ();
                
                // Update the display.
                if (current != -1)
                {
                    seekBar.setProgress (current);
                    setCurrentTime (TimeFormatter.format (current));
                }
                else
                {
                    // The current position is invalid.
                    seekBar.setProgress (current);
                    // A position of -1 means the service can't report one, so the label falls back
                    // to 0:00.
                    setCurrentTime ("0:00");
                }
                
                // If playing, keep updating every second.
                if (audioService.isPlaying ())
                {
                    seekBar.postDelayed (progressRunnable, 1000);
                }
            }
        }
    };

    // Listeners.
 
    private ServiceConnection playerConnection = new ServiceConnection ()
    {
        // Called when the connection with the service is established.
        public final void onServiceConnected (ComponentName className, IBinder service)
        {
            // The service runs in our process, so its binder holds a reference to it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get ();
            // On connect the activity adopts or seeds the service's playlist, consumes any pending
            // auto-play request and syncs the shuffle and repeat buttons; serviceBound lets onStop
            // know it must unbind.
            serviceBound = true;

            // Runs before the playlist comparison, so the controls first reflect whatever the
            // service already holds.
            refreshPlayerControls ();
            
            // A paused service playing this list makes the elapsed time flash, matching what
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlayingPlaylist ())
            {
                if (audioService.getState () == AudioService.PlaybackState.Paused)
                {
                    startBlinking ();
                }
            }
            
            if (playlist != null && audioService != null)
            {
                // Check the AudioService to find out what it was playing.
                Playlist servicePlaylist = audioService.getPlaylist (); 
                // An empty or missing service playlist is seeded with ours; startPosition 0 and
                // auto-resume off mean nothing starts until the user or an auto-play request picks
                // a track.
                if (servicePlaylist == null || servicePlaylist.size () == 0)
                {
                    // No playlist was stashed in the AudioService, so stash the
                    // configured one there.
                    audioService.setPlaylist (playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume (false);
                }
                else
                {
                    // A playlist was stashed in the AudioService, so compare it
                    // to ours.
                    if (playlist.isSamePlaylist (servicePlaylist))
                    {
                        // Swap in the AudioService version and show it.
                        playlist = servicePlaylist;
                        // Sharing the service's instance means its current index and state drive
                        // the rows; a different playlist in the service is left playing untouched.
                        audioService.startPosition = 0;
                        audioService.setAutoResume (false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
                        if (adapter != null)
                        {
                            adapter.setPlaylist (servicePlaylist);
                        }
                    }
                }

                // Like refreshPlaylistView, this plays only on a stopped service or one paused on
                // a different list. Either place consumes autoPlayTrack, whichever runs first once
                // both a playlist and the service exist.
                if (autoPlayTrack >= 0)
                {
                    // Play the requested track.
                    if (audioService.isStopped () || audioService.isPaused () && ! playlist.isSamePlaylist (audioService.getPlaylist ()))
                    {
                        // && binds tighter than ||, so the test reads "stopped, or paused on
                        // another list". A service paused on this very playlist keeps its paused
                        // track, and a playing service is not interrupted, yet the request is
                        // still consumed on the next lines.
                        playTrack (autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startFromFirst = false;
                }
                else if (startFromFirst)
                {
                    // Play the first track in the playlist.
                    playTrack (0);
                    // Unlike autoPlayTrack, startFromFirst plays track 0 without the
                    // stopped-or-paused test.
                    startFromFirst = false;
                }
            }

            // Update the shuffle/repeat buttons.
            Playlist.ShuffleMode shuffleMode = getShuffleMode ();
            // Both modes come from the player preferences, so the buttons show the stored choice
            // even when the service's playlist carries other values.
            updateShuffleButton (shuffleMode);
            
            Playlist.RepeatMode repeatMode = getRepeatMode ();
            updateRepeatButton (repeatMode);
        }

        // Called when the connection with the service disconnects unexpectedly.
        public final void onServiceDisconnected (ComponentName className)
        {
            serviceBound = false;
        }
    };
    
    /**
     * Cache binding callbacks. On connect the service is given the older shared cache file name
     * through mergeAndDelete and then pointed at this activity's own file with setCurrentFile, in
     * that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection ()
    {
        // Called when the connection with the service is established.
        public final void onServiceConnected (ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get ();
            cacheServiceBound = true;

            cacheService.mergeAndDelete ("audio_cache.dat");
            cacheService.setCurrentFile ("Audio39478_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly.
        public final void onServiceDisconnected (ComponentName className)
        {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    private MetadataLoader cacheListener;
    
    /**
     * Registered through LocalBroadcastManager in onStart, so it hears only broadcasts sent inside
     * this app. Every action is ignored unless isPlayingPlaylist holds, so a service playing
     * another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive (final Context context, final Intent intent)
        {
            String action = intent.getAction ();
            if (! isPlayingPlaylist ())
            {
                // We are not playing our playlist, so ignore the broadcasts.
                return;
            }
            
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals (action))
            {
                String stateString = intent.getStringExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlaybackState constant exactly; a
                // missing or unknown name throws.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf (stateString);
                
                switch (newState)
                {
                // Stopped resets the seek bar and the time, shows the play button and stops the
                // flashing. The title is blanked unless it already reads no_track, which keeps the
                // nothing-playing text instead of replacing it with an empty line.
                case Stopped:
                    // onStop nulls the seek bar field, so it is looked up again here.
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById (R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress (0);
                    }
                    
                    setCurrentTime ("0:00");
                    setPlayButtonsVisible (false);
                    startTitleBlink ();
                    
                    if (statusText != null && ! statusText.equals (getString (R.string.no_track)))
                    {
                        setTrackTitle ("");
                    }
                    break;
                
                // Preparing shows the pause button early and resets the position to 0:00 while the
                // new track loads.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle (audioService.getNowPlayingText ());
                    }
                    setPlayButtonsVisible (true);
                    startTitleBlink ();
                    
                    if (seekBar != null)
                    {
                        seekBar.setProgress (0);
                    }
                    setCurrentTime ("0:00");
                    break;
                
                // refreshPlayerControls resets duration and position and restarts the one-second
                // progress loop.
                case Playing:
                    refreshPlayerControls ();
                    setPlayButtonsVisible (true);
                    startTitleBlink ();
                    break;
                
                // Paused shows the play button and makes the elapsed time flash until playback
                // resumes or stops.
                case Paused:
                    setPlayButtonsVisible (false);
                    startBlinking ();
                    break;

                default:
                    break;
                }
                
                // The rows show per-track playback state, so any state change redraws the list;
                // recyclerView is assumed to have been set by onCreate.
                RecyclerView.Adapter a = recyclerView.getAdapter ();
                if (a != null)
                {
                    a.notifyDataSetChanged ();
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals (action))
            {
                // Position updates only touch the seek bar when it has already been looked up.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress (position);
                    setCurrentTime (TimeFormatter.format (position));
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
            {
                // Update the player track title.
                String text = intent.getStringExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // Null or empty text falls back to no_track. Non-empty text is replaced with ""
                // while the service is stopped and the title is not no_track, so a cleared title
                // isn't refilled after Stopped blanked it.
                if (text != null && text.length () != 0)
                {
                    if (audioService != null && audioService.getState () == AudioService.PlaybackState.Stopped
                            && statusText != null && ! statusText.equals (getString (R.string.no_track)))
                    {
                        // The current track is stopped, so keep the title cleared.
                        text = "";
                    }
                }
                else
                {
                    text = getString (R.string.no_track);
                }
                setTrackTitle (text);
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals (action))
            {
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals (action))
            {
                // Errors replace the title with the service's message; a broadcast without one
                // leaves the title unchanged.
                String error = intent.getStringExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle (error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive (final Context context, final Intent intent)
        {
        }
    }
    
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive (final Context context, final Intent intent)
        {
            String action = intent.getAction ();
            
            if (! "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals (action))
            {
                "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals (action);
            }
        }
    }
    
    /**
     * Handles the playlist manager's replies. A load or expansion replaces the playlist, keeps the
     * stored shuffle and repeat choices, hands the list to the service when it was free or playing
     * the same playlist, and refreshes the view. NOT_LOADED falls back to expansion, and among the
     * error statuses only a failed expansion stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive (final Context context, final Intent intent)
        {
            String action = intent.getAction ();
            
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
            {
                // Decided against the old playlist before it is replaced, so a service playing
                // some other list keeps that list.
                boolean syncPlayer = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist () == null ||
                        audioService.getPlaylist ().isSamePlaylist (playlist))
                    {
                        // Either the audio service has no playlist or it is currently playing
                        // our playlist.
                        syncPlayer = true;
                    }
                }
                
                // Read before the swap and written onto the loaded list, so the stored user
                // choices override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode ();
                Playlist.ShuffleMode shuffleMode = getShuffleMode ();
                Playlist loadedPlaylist = Audio39478_PlaylistManager.getLoadedPlaylist ();
                
                if (loadedPlaylist != null)
                {
                    // Replace the user selections.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // Must come before refreshPlaylistView: it moves the service's current track
                    // and state onto the loaded list, so the redrawn rows mark the right item.
                    syncPlaylistFromLoad (playlist);
                    refreshPlaylistView ();
                    
                    // Update button states.
                    shuffleMode = getShuffleMode ();
                    updateShuffleButton (shuffleMode);
                    
                    repeatMode = getRepeatMode ();
                    updateRepeatButton (repeatMode);
                    
                    // Writes the loaded list back with the stored modes and the synced index
                    // applied.
                    savePlaylist ();
                    
                    if (syncPlayer)
                    {
                        // Tell the audio service about our updated playlist.
                        audioService.setPlaylist (playlist);
                        audioService.startPosition = 0;
                    }
                    // refreshPlayerControls and the paused-blink check repeat what
                    // onServiceConnected does, since the load may finish after the service
                    // connected.
                    refreshPlayerControls ();
                    
                    // If the loaded playlist is paused in the service, start blinking.
                    if (audioService != null && isPlayingPlaylist ())
                    {
                        if (audioService.getState () == AudioService.PlaybackState.Paused)
                        {
                            startBlinking ();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
            {
                // A failed load falls back to a fresh expansion from the resource arrays.
                expandPlaylist ();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
            {
                // The same replacement as for a load, but without the save, because expandPlaylist
                // asks the manager to save after expanding; the spinner stops whether or not a
                // playlist came back.
                boolean syncPlayer = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist () == null ||
                        audioService.getPlaylist ().isSamePlaylist (playlist))
                    {
                        // Either the audio service has no playlist or it is currently playing
                        // our playlist.
                        syncPlayer = true;
                    }
                }
                
                Playlist.RepeatMode repeatMode = getRepeatMode ();
                Playlist.ShuffleMode shuffleMode = getShuffleMode ();
                Playlist loadedPlaylist = Audio39478_PlaylistManager.getLoadedPlaylist ();
                
                if (loadedPlaylist != null)
                {
                    // Replace the user selections.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncPlaylistFromLoad (playlist);
                    refreshPlaylistView ();
                    
                    // Update button states.
                    shuffleMode = getShuffleMode ();
                    updateShuffleButton (shuffleMode);
                    
                    repeatMode = getRepeatMode ();
                    updateRepeatButton (repeatMode);
                    
                    if (syncPlayer)
                    {
                        // Tell the audio service about our updated playlist.
                        audioService.setPlaylist (playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner ();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action))
            {
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39478.PlaylistManager.broadcast.ERROR".equals (action))
            {
                // valueOf throws for a name that isn't a PlaylistStatus constant; a missing STATUS
                // extra skips the switch.
                String statusString = intent.getStringExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf (statusString);
                    switch (status)
                    {
                    case ERROR_LOADING:             // Error loading playlist from storage.
                        break;
                    case ERROR_EXPANDING:           // Error expanding the configured playlist.
                        stopRefreshSpinner ();
                        break;
                    case ERROR_SAVING:              // Error saving playlist to storage.
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    // AndromoActivity methods and overrides.
    
    @Override
    protected final boolean isAdEnabled ()
    {
        // The helper decides with the "none" key; ads themselves are loaded into contentAdLayout
        // in onCreate and reloadAds.
        return adHelper.isEnabled (this, "none");
    }

	@Override
	public final String[] getActivityClasses ()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityTitle ()
	{
	    return getString (R.string.Audio39478_activity_title);
	}

	@Override
	protected final void setContentLayout ()
	{
		setContentView (R.layout.audio_main);
	}

    /**
     * Inflates the control strip, wires its buttons, sets up the list and restores saved dialog
     * and spinner state. It then obtains a playlist: directly from resources, through the playlist
     * manager, or by waiting for a load already running. Auto-play requests are read from the
     * launching intent only on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {    
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance (this);

        setActivityTitle (R.string.Audio39478_activity_title);

        // Set up the player controls.
        ViewStub stub = (ViewStub) findViewById (R.id.music_controls);
        // The controls live in a ViewStub. NO_ID keeps the inflated root's own id, and a stub that
        // yields nothing is hidden.
        if (stub != null)
        {
            stub.setLayoutResource (R.layout.music_controls);
            stub.setInflatedId (ViewStub.NO_ID);
            View inflated = stub.inflate ();
            if (inflated == null)
            {
                stub.setVisibility (View.GONE);
            }
        }
                
        // Play and pause are kept in fields because setPlayButtonsVisible toggles them; the other
        // buttons are only given this activity as their listener.
        if (playButton == null)
        {            
            playButton = (ImageButton)findViewById (R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById (R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById (R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById (R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton) findViewById (R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton) findViewById (R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Set up the recycler view.
        recyclerView = (RecyclerView)findViewById (R.id.recycler);
        // recyclerView is used without null checks elsewhere, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize (true);
        layoutManager = new LinearLayoutManager (this);
        recyclerView.setLayoutManager (layoutManager);
        
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was open or a fetch for it was
        // still pending; it then keeps the one-day playlist refresh from firing during recreation.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString ("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable ("GettingTrackInfo");
            if (pendingItem != null)
            {
                // Track info was being fetched when the state was saved.
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString ("StatusText");
            // Restores the title text at once, so the strip doesn't show no_track while the
            // service reconnects.
            if (statusText != null)
            {
                setTrackTitle (statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean ("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Get the track to play if one was passed in.
        Intent intent = getIntent ();
        // Read only on a fresh start. After a rotation the saved bundle is non-null and the
        // request is not repeated.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
            intent.getBooleanExtra ("fromNotification", false);
        }
        
        startFromFirst = false;
        
        // When the playlist manager is already busy for this activity, its result will arrive as a
        // broadcast, so no second load or build is started.
        if (! Audio39478_PlaylistManager.isLoadingOrExpanding (this))
        {
            // Expandability is decided from the track type and file arrays, and the result is also
            // kept in the bundle.
            playlistExpandable = Playlist.isExpandable (this, R.array.Audio39478_track_types,
                                                   R.array.Audio39478_track_files);
            if (playlistExpandable)
            {
                // Load the saved playlist; it is refreshed when older than a day,
                // unless track info is being restored.
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms; the L suffix keeps the product a long.
                loadPlaylist (! showingTrackInfo && ! restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
            else
            {
                // Create the playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander (this);
                // The builder takes its tracks from the four parallel resource arrays;
                // expandPlaylist sets the same path and owner class name on its template.
                builder.path = "Audio39478/playlist_342287_214224_39478";
                
                builder = builder.addTracks (this, R.array.Audio39478_track_files, R.array.Audio39478_track_titles,
                               R.array.Audio39478_track_descriptions, R.array.Audio39478_track_types);
                // AUTOMATIC load mode and the stored modes match what expandPlaylist puts in its
                // template.
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode ();
                builder.repeatMode = getRepeatMode ();
                builder.ownerClassName = getClass ().getName ();
                playlist = builder.build ();
                // Draws the list at once; a pending autoPlayTrack waits here until the service
                // connects.
                refreshPlaylistView ();
            }
        }
        else
        {
            // On recreation these flags come from the bundle; only a fresh start recomputes them.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable (this, R.array.Audio39478_track_types,
                                                       R.array.Audio39478_track_files);
            }
            // An expansion already running gets its spinner back, deferred through
            // startProgressWhenReady until the menu exists.
            if (Audio39478_PlaylistManager.isExpanding (this))
            {
                startRefreshSpinner ();
            }
        }
        
        // The volume buttons control the music stream.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);
        
        AdManager.loadAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));

        // The rotation read here is kept in displayRotation.
        Display display = ((WindowManager)getSystemService (WINDOW_SERVICE)).getDefaultDisplay (); 
        if (display != null)
        {
            displayRotation = display.getRotation ();
        }

        // -1 asks for the toolbar theme's text colors.
        applyToolbarColor (-1);
    }
    
    /**
     * A toolbarStyle of -1 derives the primary color from the toolbar theme, and any other value
     * is used as the color itself; a caller passing opaque white, whose int value is also -1,
     * therefore gets the theme color. The secondary color is derived from the primary, and both
     * are applied as SRC_IN tints and text colors across the control strip.
     */
    private void applyToolbarColor (int toolbarStyle)
    {
        if (toolbarStyle == -1)
        {
            // Use default color theme for the given toolbar theme.
            int themeId = ThemeUtils.getThemeResId (this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                primaryColor = ThemeUtils.getTextColor (ThemeUtils.getThemeColor (this, themeId));
            }
        }
        else
        {
            // Use color passed in by the caller.
            primaryColor = toolbarStyle;
        }
        // Without a toolbar theme the secondary color equals the primary, so the active and
        // inactive tints of the shuffle and repeat buttons look the same.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId (this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor (ThemeUtils.getThemeColor (this, themeId), primaryColor);
        }
        
        ImageView imageView = (ImageView) findViewById (R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById (R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView titleView = (TextView) findViewById (R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor (primaryColor);
        }
        
        TextView currentTimeView = (TextView) findViewById (R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor (primaryColor);
        }
        
        imageView = (ImageView) findViewById (R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById (R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the secondary tint; updateShuffleButton and
        // updateRepeatButton switch them to the primary tint when a mode is on.
        imageView = (ImageView) findViewById (R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById (R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView totalTimeView = (TextView) findViewById (R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor (primaryColor);
        }
    }
    
    /**
     * Override of the base activity's theme hook; a colorScheme of -1 keeps the current
     * control-strip background.
     */
    @Override
    protected final void applyThemeColors (int colorScheme, int toolbarStyle)
    {
        if (colorScheme != -1)
        {
            backgroundColor = colorScheme;
            // The control strip is found by the stub's id music_controls.
            LinearLayout controlsLayout = (LinearLayout)findViewById (R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor (backgroundColor);
            }
        }
        
        applyToolbarColor (toolbarStyle);
    }
    
    @Override
    protected final String getActivityType ()
    {
        String name = "Audio";
        return name;
    }
    
    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
    	return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Binds the player and cache services and registers the three local receivers, each step
     * guarded so repeated onStart calls without onStop don't bind or register twice. It ends by
     * refreshing the controls, which show the no_track state until the player connects.
     */
    @Override
    protected void onStart ()
    {
        super.onStart ();

        playerType = PodcastPreferences.getPlayerType (this);
        
        if (! serviceBound && ! serviceStarted)
        {
            serviceStarted = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and the PLAYER_TYPE
            // extra travel in the bind intent.
            Intent startIntent = new Intent ("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService (startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind has no started flag, so only cacheServiceBound, which is set on connect,
        // prevents a repeat bind.
        if (!cacheServiceBound)
            bindService (new Intent (this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            filter.addAction ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            filter.addAction ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            filter.addAction ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver ();
            
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver (audioServiceReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            filter.addAction ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver ();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver (ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39478.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39478.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39478.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver ();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver (playlistReceiver, filter);
            }
        }
        
        refreshPlayerControls ();
    }
    
    /**
     * Runs when the activity returns from the stopped state, before onStart. For expandable
     * playlists, status EXPANDED triggers a fresh expansion, and SAVED triggers a load with the
     * same one-day maximum age that onCreate uses; other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart ();
        
        if (playlistExpandable)
        {
        	AdManager.refresh ();
        	
            PlaylistStatus status = Audio39478_PlaylistManager.getStatus (this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist ();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Refresh the playlist if it is over 1 day old.
                loadPlaylist (24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    }

    @Override
    public void onBackPressed ()
    {
        super.onBackPressed ();
    }
    
    /**
     * Saves the scroll position, playback state and current index at every pause, so
     * refreshPlaylistView can scroll back after a restart.
     */
    @Override
    protected void onPause ()
    {
        super.onPause ();

        savePlaybackState ();
        retainingConfig = false;
    }
    
    @Override
    public final void reloadAds() 
    {
    	super.reloadAds();
    	
        AdManager.loadAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));
    }	

    /**
     * Tears down in a fixed order: save the playlist, stop the cache sync, unbind both services,
     * unregister the receivers, forget the looked-up views and collapse the spinner.
     */
    @Override
    protected void onStop ()
    {
        super.onStop ();
        
        // Save the playlist since we might not see it again.
        if (playlistExpandable && ! Audio39478_PlaylistManager.isSavingOrExpanding (this))
        {
            // Skipped while the manager is already saving or expanding this playlist.
            savePlaylist ();
        }
        
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel (true);
            cacheSyncTask = null;
        }
        
        // Clearing serviceStarted along with serviceBound lets the next onStart bind again;
        // audioService itself stays set until onDestroy.
        if (serviceBound)
        {
            unbindService (playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // cacheServiceBound is cleared even when the bind never connected, so onStart will bind
        // again.
        if (cacheServiceBound)
            unbindService (cacheConnection);
        cacheServiceBound = false;
        
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver (ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver (playlistReceiver);
            playlistReceiver = null;
        }
        
        // These views are looked up again on next use.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner ();
    }

    /**
     * Cancels any track-info fetch and stops the blink timer before the base class tears down.
     */
    @Override
    protected void onDestroy ()
    {
        if (infoTask != null)
        {
            infoTask.cancel (true);
            infoTask = null;
        }
        
        pendingItem = null;
        audioService = null;
        
        blinker.stop ();
        super.onDestroy ();
    }

    /**
     * Marks that a configuration change is under way; onPause later resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance ();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Each key written here is read back in onCreate. The scroll offset is refreshed only while
     * the info dialog is open; otherwise it keeps its last stored value.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
    	super.onSaveInstanceState (outState);
    	
    	if (pendingItem != null)
    	{
    	    outState.putParcelable ("GettingTrackInfo", pendingItem);
    	}
        outState.putString ("LastBad7Html", lastBadHtml);
        outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
        
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById (R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY ();
                outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString ("TrackInfoTitle", trackInfoTitle);
        outState.putString ("TrackInfoAlbum", trackInfoAlbum);
        outState.putString ("TrackInfoArtist", trackInfoArtist);
        outState.putString ("TrackInfoYear", trackInfoYear);
        outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString ("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean ("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean ("NeedRefreshAction", needRefreshAction);
        outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
        outState.putString ("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    // List management methods.
    
    private void expandPlaylist ()
    {
        // Re-expand the configured playlist.
        Intent intent = new Intent ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39478.PlaylistManager.action.EXPAND", null, getApplicationContext (), Audio39478_PlaylistManager.class);
        
        // Asks the playlist manager to rebuild the playlist from the four resource arrays and save
        // it as Audio39478_playlist.json. A template playlist holding the path, load mode, modes
        // and owner is stored first, then the service starts. The result arrives as
        // PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which also stops the spinner
        // started here.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander (this);
        builder.path = "Audio39478/playlist_342287_214224_39478";
        
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode ();
        builder.repeatMode = getRepeatMode ();
        builder.ownerClassName = getClass ().getName ();
        // Stored before startService, because the intent itself carries only resource ids, the
        // file name and the save flag.
        Audio39478_PlaylistManager.setLoadedPlaylist (builder.build ());
        intent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39478_track_files);
        intent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39478_track_titles);
        intent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39478_track_descriptions);
        intent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39478_track_types);
        intent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39478_playlist.json");
        intent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            
        startService (intent);

        // Show the progress indicator in the refresh action.
        startRefreshSpinner ();
    }
    
    /**
     * Puts the playlist into the list, reusing the adapter after the first call, and scrolls to
     * the saved first visible row. Once the service exists it consumes a pending autoPlayTrack or
     * startFromFirst request; with no request pending it returns without touching startFromFirst.
     */
    private void refreshPlaylistView ()
    {
        // Show the current playlist in the list view.
        if (recyclerView == null)
        {
            return;
        }
        
        if (recyclerView.getAdapter () == null)
        {
            recyclerView.setAdapter (new PlaylistAdapter (this, this, this,
                                   playlist, R.layout.audio_list_row_audio39478));
        }
        else
        {
            PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter ();
            if (a != null)
            {
                a.setPlaylist (playlist);
            }
        }

        // Scroll to the previously viewed position.
        SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
        // listIndex is written by savePlaybackState; 0 is used before the first save.
        if (prefs != null)
        {
            int index = prefs.getInt ("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition (index);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingPlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());
                // The same play rule as in onServiceConnected: play when stopped, or when paused
                // on a different list, since && binds tighter than ||.
                if (audioService.isStopped () || audioService.isPaused () && ! isPlayingPlaylist)
                {
                    playTrack (autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (startFromFirst)
            {
                boolean isPlayingPlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());
                if (audioService.isStopped () || audioService.isPaused () && ! isPlayingPlaylist)
                {
                    playTrack (0);
                }
            }
            else
            {
                return;
            }
            startFromFirst = false;
        }
    }
    
    // PlaylistAdapter.OnTrackClickListener methods.
    
    @Override
    public final void onTrackClick (int index)
    {
        // Negative indexes are ignored; a play also records an analytics event.
        if (index < 0)
        {
            return;
        }
        
        playTrack (index);

        getEventName();
        getString (R.string.Audio39478_activity_title);
        Analytics.trackEvent ("Audio", "Play", "Audio39478");
    }
    
    /**
     * Sets the playlist's current index, takes the item from the adapter and, if both the item and
     * the service exist, hands the playlist to the service and starts it with a play intent
     * carrying TRACK_INDEX. An unbound service is bound with that same intent, and a bound one
     * just refreshes the controls. Without a service only the index changes.
     */
    private void playTrack (int index)
    {
        // Switch to a new track.
        AudioItem item;
        if (playlist != null)
        {
            playlist.setCurrentIndex (index);
        }
        
        // The item comes from the adapter rather than the playlist, so the adapter must already
        // show this playlist and recyclerView must be non-null.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem (index);
        }
        else
        {
            item = null;
        }
        
        if (item != null && audioService != null)
        {
            audioService.setPlaylist (playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume (false);
            
            Intent playIntent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass());
            playIntent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
            startService (playIntent);
            
            // Forces setTrackTitle to look the title view up again.
            titleView = null;
            if (! serviceBound)
            {
                serviceStarted = true;
                bindService (playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerControls ();
            }
        }
    }

    // Options menu.

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        // Inflates the options menu. Share stays an always-visible icon while shareMenuEnabled is
        // true, and the refresh item survives only when needRefreshAction is true, with a deferred
        // spinner started now that the item exists.
        MenuInflater menuInflater = getMenuInflater ();
        menuInflater.inflate (R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem (R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem (R.id.share);
        }

        // Without a refresh action the item is removed and the field nulled, so later spinner
        // requests are only remembered.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem (R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshSpinner ();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem (R.id.refresh);
        }

        return super.createOptionsMenu (menuInflater, menu);
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the stored modes. Any
     * shuffle mode other than SEQUENTIAL counts as on, and any repeat mode other than ONE_TRACK
     * and ALL_TRACKS counts as off.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        MenuItem shuffleItem = menu.findItem (R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu ();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem (getShuffleMode () == Playlist.ShuffleMode.SEQUENTIAL
                                                         ? R.id.shuffle_mode_off
                                                         : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked (true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem (R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu ();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode ();
                int checkedId = R.id.repeat_mode_off;
                switch (mode)
                {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem (checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked (true);
                }
            }
        }

        return super.onPrepareOptionsMenu (menu);
    }

    /**
     * Each branch sets handled; an unhandled item goes on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean handled;
        switch (item.getItemId ())
        {
        case R.id.goto_current_track:
            Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
            handled = true;
            break;

        // Saves scroll and playback state before the expansion replaces the list, so the scroll
        // position survives the refresh.
        case R.id.refresh:
            savePlaybackState ();
            expandPlaylist ();
            getEventName ();
            getString (R.string.Audio39478_activity_title);
            Analytics.trackEvent ("Audio", "Refresh", "Audio39478");
            Analytics.trackEvent ("Audio", "Refresh", null);
            handled = true;
            break;

        // Repeat choices need a playlist; without one the item goes to the base class.
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode (Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        // The share text prefers the service's now-playing text plus the remote URI, then a
        // description of the playlist's current item, then a label from AudioLabels. For example,
        // now-playing text "Track A" on a remote item with URI u gives the listening_to text for
        // "Track A", a space, and u.
        case R.id.share:
        {
            String message = "";
            if (audioService != null && audioService.hasTrack ())
            {
                String nowPlaying = audioService.getNowPlayingText ();
                if (nowPlaying != null && nowPlaying.length () > 0 && ! nowPlaying.equals (getString (R.string.no_track)))
                {
                    message = getString (R.string.listening_to, nowPlaying);
                }
                AudioItem current = audioService.getCurrentItem ();
                if (current != null && current.isRemote ())
                {
                    if (message.length () > 0)
                    {
                        message = message + " ";
                    }
                    message = message + current.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex () != -1)
            {
                message = describeItem (playlist.getCurrentItem ());
            }
            String text = message.length () == 0
                    ? getString (R.string.listening_to, AudioLabels.getLabel (this, playingIndex))
                    : message;
            Intent sendIntent = new Intent (Intent.ACTION_SEND);
            sendIntent.setType ("text/plain");
            sendIntent.putExtra (Intent.EXTRA_TEXT, text);
            startActivity (sendIntent);
            handled = true;
            break;
        }

        // The shuffle items leave handled false, so the base class also receives them after the
        // mode changes.
        case R.id.shuffle_mode_off:
            setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        // Sends the stop action to whatever the service is playing, not only this playlist.
        case R.id.stop:
            if (audioService != null)
            {
                startService (new Intent (audioService.getStopAction (), null, this, audioService.getClass ()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected (item);
    }

    // TrackClickListener methods.
    
    @Override
    public final void onCreateTrackContextMenu (ContextMenu menu, int position)
    {
        // Builds a track's context menu. The group id encodes the action (1 ringtone, 2
        // notification, 3 alarm, 4 share, 6 track info) and the item id carries the playlist
        // position, which onContextItemSelected decodes. An invalid position adds nothing, and a
        // null item gets a generic header without the info entry.
        if (playlist == null || ! playlist.isValidIndex (position))
        {
            return;
        }

        AudioItem item = playlist.getItem (position);
        if (item != null)
        {
            menu.setHeaderTitle (item.title);
            menu.add (6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle (R.string.audio_context_menu_title);
        }
        
        if (ringtoneAllowed && canSetRingtone ())
        {
            menu.add (1, position, 0, R.string.audio_context_menu_ringtone);
        }
        
        if (notificationAllowed)
        {
            menu.add (2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        
        if (alarmAllowed)
        {
            menu.add (3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        
        if (shareAllowed)
        {
            menu.add (4, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    /**
     * Decodes group and position from the chosen entry. Ringtone-type actions go through the
     * settings and storage permission chain, and the other groups act directly. Handled groups
     * return true, including ones refused by a disallowed flag.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        int group = item.getGroupId();
        int position = item.getItemId ();
        
        // Item id -1 cannot be a playlist position, so it goes to the base class.
        if (position == -1)
        {
            return super.onContextItemSelected (item);
        }
        
        Intent sendIntent = null;
        switch (group)
        {
        // On API 23 and later, writing system settings needs the separate MANAGE_WRITE_SETTINGS
        // grant, which is obtained first; then the storage permission is checked, and only then
        // does setAsRingtone run.
        case 1: // Ringtone.
            if (! ringtoneAllowed)
            {
                return true;
            }
            if (canWriteSettings ())
            {
                requestStoragePermission (1, position);
            }
            else
            {
                requestSettingsPermission (1, position);
            }
            break;

        case 2: // Notification sound.
            if (! notificationAllowed)
            {
                return true;
            }
            if (canWriteSettings ())
            {
                requestStoragePermission (2, position);
            }
            else
            {
                requestSettingsPermission (2, position);
            }
            break;
        
        case 3: // Alarm sound.
            if (! alarmAllowed)
            {
                return true;
            }
            if (canWriteSettings ())
            {
                requestStoragePermission (3, position);
            }
            else
            {
                requestSettingsPermission (3, position);
            }
            break;

        // The progress dialog (id 3) is what starts the fetch: onPrepareDialog reads pendingItem
        // and launches the matching task.
        case 6: // Track info.
            if (playlist != null)
            {
                AudioItem track = playlist.getItem (position);
                if (track != null)
                {
                    track.type.isLiveStream ();
                    pendingItem = track;
                    showDialog (3);
                }
            }
            break;
        
        case 4: // Share.
            if (! shareAllowed)
            {
                return true;
            }

            if (playlist == null)
            {
                Toast message = Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                message.show ();
            }
            else
            {
                AudioItem itemToShare = playlist.getItem (position);
                if (itemToShare != null)
                {
                    String message = describeItem (itemToShare);
                    if (message.length () == 0)
                    {
                        message = getString (R.string.listening_to, AudioLabels.getLabel (this, playingIndex));
                    }
                    
                    sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                }
                else
                {
                    Toast.makeText (this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show ();
                }
            }
    
            if (sendIntent != null)
            {
                startActivity(sendIntent);
            }
            break;

        // Downloads a track and plays it when the download completes. The cache service receives a
        // PendingIntent that starts AudioService with the PLAY action, the track index, playlist
        // id and title, plus a nested PendingIntent built from the manager's load intent for the
        // saved playlist file. Live streams and non-downloadable items are ignored.
        case 11: // Download and play.
            if (playlist != null)
            {
                AudioItem track = playlist.getItem (position);
                if (track != null && track.isDownloadable () && ! track.type.isLiveStream ())
                {
                    // The pending intent starts playback once the download is complete.
                    int requestCode = IdGenerator.next ();
                    
                    Playlist currentPlaylist = playlist;
                    String itemTitle = track.title;
                    
                    Intent downloadIntent = new Intent ("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
                    downloadIntent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
                    downloadIntent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                    
                    if (currentPlaylist != null)
                    {
                        downloadIntent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    
                    downloadIntent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39478_PlaylistManager.getActionPrefix ());
                    if (itemTitle != null && ! itemTitle.isEmpty ())
                    {
                        downloadIntent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", itemTitle);
                    }
                    
                    // The nested PendingIntent wraps the playlist manager's load intent for
                    // Audio39478_playlist.json.
                    Intent loadPlaylistIntent = Audio39478_PlaylistManager.createLoadIntent (this, "Audio39478_playlist.json");
                    downloadIntent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService (this, IdGenerator.next (), loadPlaylistIntent, 0));
                    
                    // Request codes come from IdGenerator so the two PendingIntents differ; two
                    // with equal intents and the same request code would resolve to one
                    // PendingIntent and its extras.
                    PendingIntent playIntent = PendingIntent.getService (this, requestCode, downloadIntent, 0);
                    if (playIntent != null)
                    {
                        // When the cache service isn't bound, the same request goes through
                        // startService with the DOWNLOAD action and the AUTOPLAY extras.
                        if (cacheService != null)
                        {
                            cacheService.download (track.uri, false, true, playIntent);
                        }
                        else
                        {
                            Intent intent = new Intent ("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
                            intent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", track.uri);
                            intent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                            intent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", playIntent);

                            startService (intent);
                        }
                        
                        // Report the play request to analytics.
                        getEventName();
                        getString (R.string.Audio39478_activity_title);
                        Analytics.trackEvent ("Audio", "Play", "Audio39478");
                    }
                    else
                    {
                        Toast.makeText (this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show ();
                    }
                }
            }
            break;

        // Queues a download without auto-play, through the bound service or a DOWNLOAD intent.
        case 12: // Queue for download.
            if (playlist != null)
            {
                AudioItem track = playlist.getItem (position);
                if (track != null && track.isDownloadable () && ! track.type.isLiveStream ())
                {
                    if (cacheService != null)
                    {
                        cacheService.downloadUrl (track.uri);
                    }
                    else
                    {
                        Intent intent = new Intent ("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
                        intent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", track.uri);
                        intent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);

                        startService (intent);
                    }
                }
            }
            break;

        // Needs a bound cache service; without one the entry does nothing.
        case 13: // Delete download.
            if (playlist != null && cacheService != null)
            {
                AudioItem track = playlist.getItem (position);
                if (track != null)
                {
                    cacheService.cancelDownload (track.uri);
                }
            }
            break;

        // Plays the track at that position, as a row tap does.
        case 14:
            playTrack (position);
            getEventName();
            getString (R.string.Audio39478_activity_title);
            Analytics.trackEvent ("Audio", "Play", "Audio39478");
            break;

        case 15:
            playTrack (position);
            getEventName();
            getString (R.string.Audio39478_activity_title);
            Analytics.trackEvent ("Audio", "Play", "Audio39478");
            break;

        // Acts only when the service plays this playlist and the position is its current index;
        // otherwise the entry does nothing.
        case 16: // Pause.
            if (audioService != null && playlist != null)
            {
                boolean isPlayingTrack = playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (position);
                if (isPlayingTrack)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume (false);
                    
                    Intent pauseIntent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass());
                    startService (pauseIntent);
                }
            }
            break;

        case 17: // Stop.
            if (audioService != null && playlist != null)
            {
                boolean isPlayingTrack = playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (position);
                if (isPlayingTrack)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume (false);
                    
                    Intent stopIntent = new Intent (audioService.getStopAction (), null, this, audioService.getClass());
                    startService (stopIntent);
                }
            }
            break;

        // For the playing track, seeks to 0 and clears its stored progress; for any other track
        // only the stored progress is reset. The list redraws when something changed.
        case 18: // Restart.
            if (audioService != null && playlist != null)
            {
                boolean needsRefresh = false;
                
                boolean isPlayingTrack = playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (position);
                if (isPlayingTrack)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume (false);
                    audioService.seekTo (0);
                    
                    if (cacheService != null)
                    {
                        cacheService.setProgress (playlist.getUri (position), 0);
                    }
                    needsRefresh = true;
                }
                else if (cacheService != null)
                {
                    // Reset the cached position for the selected track.
                    cacheService.setProgress (playlist.getUri (position), 0);
                    needsRefresh = true;
                }

                if (needsRefresh)
                {
                    RecyclerView.Adapter a = recyclerView.getAdapter ();
                    if (a != null)
                    {
                        a.notifyDataSetChanged ();
                    }
                }
            }
            break;

        // Deletes the cached copy through the bound service, or by a DELETE intent when the
        // service is unbound.
        case 19: // Clear cache data.
            if (playlist != null)
            {
                AudioItem track = playlist.getItem (position);
                if (track != null)
                {
                    if (cacheService != null)
                    {
                        cacheService.deleteCached (track.uri);
                    }
                    else
                    {
                        Intent intent = new Intent ("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
                        intent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", track.uri);
                        
                        startService (intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected (item);
        }
        return true;
    }
    
    // Ringtone request permissions.
    
    private void requestStoragePermission (int action, int extra)
    {
        // Records the pending action and position, then either asks for WRITE_EXTERNAL_STORAGE or,
        // when it is already granted, runs setAsRingtone at once. The request code is the action
        // number, so onRequestPermissionsResult can tell ringtone, notification and alarm apart.
        pendingPermissionAction = action;
        pendingPermissionExtra = extra;
        
        if (ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale path shows a dialog first: OK requests the permission with the stored
            // action, and Cancel or dismissal clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before asking again.
                String message = getString (R.string.file_save_permission_request);
                showPermissionDialog (message, new DialogInterface.OnClickListener()
                {
                    public void onClick (DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions (Audio39478.this,
                                     new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                     pendingPermissionAction);
                            break;
                            
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel button clicked.
                            pendingPermissionAction = -1;
                            pendingPermissionExtra = -1;
                            break;
                            
                        default:
                            pendingPermissionAction = -1;
                            pendingPermissionExtra = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel (DialogInterface dialog)
                    {
                        // Dialog cancelled.   
                        pendingPermissionAction = -1;
                        pendingPermissionExtra = -1;
                    }
                });
            }
            else
            {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions (this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        }
        else
        {
            // Action 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any
            // other value does nothing.
            switch (action)
            {
            case 1:
                setAsRingtone (extra, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone (extra, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone (extra, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            
            // Cleared because the action has already run.
            pendingPermissionAction = -1;
            pendingPermissionExtra = -1;
        }
    }
    
    /**
     * One listener serves both buttons and tells them apart by the which argument; back presses
     * and outside taps go to cancelListener.
     */
    private void showPermissionDialog (String message,
                                       DialogInterface.OnClickListener listener,
                                       DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder (this)
                              .setMessage (message)
                              .setPositiveButton (android.R.string.ok, listener)
                              .setNegativeButton (android.R.string.cancel, listener)
                              .setOnCancelListener (cancelListener)
                              .create ()
                              .show ();
    }

    /**
     * Request codes 1 to 3 are the action numbers used in requestStoragePermission, and the track
     * position comes from pendingPermissionExtra. A denied or empty result sets nothing, and every
     * outcome clears the pending values.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone (pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
            }   
            break;
        }
        case 2:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone (pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
            }   
            break;
        }
        case 3:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone (pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
            }   
            break;
        }
        default:
            super.onRequestPermissionsResult (requestCode, permissions, grantResults);
            break;
        }
        
        pendingPermissionAction = -1;
        pendingPermissionExtra = -1;
    }
    
    /**
     * Explains why the app needs to modify system settings and, on OK, opens the system screen for
     * this package with request code 50, which onActivityResult picks up to continue the chain.
     */
    private void requestSettingsPermission (int action, int extra)
    {
        pendingPermissionAction = action;
        pendingPermissionExtra = extra;

        String message = getString (R.string.write_settings_permission_request);
        showPermissionDialog (message, new DialogInterface.OnClickListener()
        {
            public void onClick (DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData (Uri.parse ("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                    // The pending values stay set while the settings screen is open, so
                    // onActivityResult can resume the same action.
                    startActivityForResult (intent, 50);
                    break;
                    
                case DialogInterface.BUTTON_NEGATIVE:
                    // Cancel button clicked.
                    pendingPermissionAction = -1;
                    pendingPermissionExtra = -1;
                    break;
                    
                default:
                    pendingPermissionAction = -1;
                    pendingPermissionExtra = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel (DialogInterface dialog)
            {
                // Dialog cancelled.   
                pendingPermissionAction = -1;
                pendingPermissionExtra = -1;
            }
        });
    }
    
    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install time, so no runtime check
     * is needed.
     */
    private boolean canWriteSettings ()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite (this);
        }
        
        return true;
    }
    
    // Track info.
    
    AudioItem pendingItem;
    /**
     * The running metadata task, with pendingItem above holding the item it fetches for. The task
     * is cancelled on destroy or when the progress dialog is cancelled, and pendingItem is saved
     * as a parcelable so a recreated activity knows a fetch was under way.
     */
    TrackInfoTask infoTask;
    /**
     * The URI compared by isNewHtml; volatile, so a write on one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;
    
    /**
     * Called from metadata callbacks, possibly off the UI thread, so the dialog work is posted to
     * handler. It clears the task and the pending item, closes the progress dialog, fills the
     * track-info fields and shows dialog 2. Stream metadata adds the song title and a status
     * block; otherwise only the item title and description appear.
     */
    private void showTrackInfo (final AudioItem item, final StreamMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;
        
        if (handler != null)
        {
            handler.post (new Runnable ()
            {
                public void run ()
                {
                    removeDialog (3);
                    if (metadata != null && metadata != StreamMetadata.empty ())
                    {
                        String eol = System.getProperty ("line.separator");
                        // With a song title, the dialog title is the item title, a blank line and
                        // then the song title, joined with the platform line separator.
                        if (metadata.getSongTitle ().length () > 0)
                        {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle ();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString (metadata.status != 0 ? R.string.metadata_status_online
                                                                             : R.string.metadata_status_offline) + eol +
                                getString (R.string.metadata_current_listeners,
                                                          metadata.currentListeners,
                                                          metadata.uniqueListeners) + eol +
                                getString (R.string.metadata_peak_listeners,
                                                          metadata.peakListeners) + eol +
                                getString (R.string.metadata_max_listeners,
                                                          metadata.maxListeners) + eol +
                                getString (R.string.metadata_bitrate,
                                                          metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = ""; 
                    
                    trackInfoDescription = item.description;
                    
                    // A new info dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    // Showing dialog 2 runs onPrepareDialog, which fills the views from the fields
                    // just set.
                    showDialog (2);

                    // Records an analytics event chosen by isNewHtml for the item's URI.
                    if (isNewHtml (item.uri))
                    {
                        Analytics.trackEvent ("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.trackEvent ("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }
    
    /**
     * True when the URI is non-null and differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewHtml (String fromUri)
    {
        if (fromUri != null && ! fromUri.equals (lastBadHtml))
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Managed dialogs: 2 is the track-info dialog and 3 is the progress dialog shown while
     * metadata loads. The framework creates each id once and keeps it until removeDialog, which is
     * why the code removes dialog 3 before showing results. OK or cancel on dialog 2 clears
     * showingTrackInfo, so the dialog isn't restored later.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder (this)
                                      .setTitle (R.string.track_info_dialog_title)
                                      .setView (trackInfoView)
                                      .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener ()
                                                              {
                                                                  public void onClick (DialogInterface dialog, int whichButton)
                                                                  {
                                                                      showingTrackInfo = false;
                                                                  }
                                                              })
                                      .setOnCancelListener (new DialogInterface.OnCancelListener ()
                                                              {
                                                                  public void onCancel (DialogInterface dialog)
                                                                  {
                                                                      showingTrackInfo = false;
                                                                  }
                                                              })
                                      .create ();
            break;
            
        case 3:
            ProgressDialog progress = new ProgressDialog (this);
            dialog = progress;
            progress.setMessage (getString (R.string.getting_track_info));
            progress.setIndeterminate (true);
            progress.setOnCancelListener (new DialogInterface.OnCancelListener ()
            {
                // Cancelling cleans up only when a task is running; removeDialog makes the next
                // showDialog(3) build a fresh progress dialog.
                public void onCancel (DialogInterface dialog)
                {
                    if (infoTask != null)
                    {
                        infoTask.cancel (true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog (3);
                    }
                }
            });
            break;
            
        default:
            dialog = super.onCreateDialog (id);
            break;
        }
        
        return dialog;
    }
    
    /**
     * Runs before each showing of a managed dialog. For id 2 it fills the title and shows artist,
     * album, year, stream status and description, each with its heading and rule, only when that
     * text is non-empty. For id 3 it starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog (id, dialog);
        
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById (R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows track_has_no_title instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length () > 0)
                    {
                        textView.setText (trackInfoTitle);
                    }
                    else
                    {
                        textView.setText (getString (R.string.track_has_no_title));
                    }
                }
                
                View heading = trackInfoView.findViewById (R.id.artist_heading);
                View line = trackInfoView.findViewById (R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById (R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length () > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility (View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility (View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText (trackInfoArtist);
                        textView.setVisibility (View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility (View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility (View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility (View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById (R.id.album_heading);
                line = trackInfoView.findViewById (R.id.album_line);
                textView = (TextView)trackInfoView.findViewById (R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length () > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility (View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility (View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText (trackInfoAlbum);
                        textView.setVisibility (View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility (View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility (View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility (View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById (R.id.year_heading);
                line = trackInfoView.findViewById (R.id.year_line);
                textView = (TextView)trackInfoView.findViewById (R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length () > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility (View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility (View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText (trackInfoYear);
                        textView.setVisibility (View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility (View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility (View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility (View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById (R.id.shoutcast_heading);
                line = trackInfoView.findViewById (R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById (R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility (View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility (View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText (trackInfoShoutcast);
                        textView.setVisibility (View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility (View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility (View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility (View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById (R.id.description_heading);
                line = trackInfoView.findViewById (R.id.description_line);
                textView = (TextView)trackInfoView.findViewById (R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length () > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility (View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility (View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText (trackInfoDescription);
                        textView.setVisibility (View.VISIBLE);
                        
                        // Restore the previous scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById (R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout, when the description
                            // text has been measured and the scroll view has a range to move in.
                            scrollView.post (new Runnable ()
                            {
                                public void run ()
                                {
                                    scrollView.scrollTo (0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility (View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility (View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility (View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Fetch the track metadata.
            final AudioItem item = pendingItem;
            // A live stream queries stream metadata unless isNewHtml rejects its URI, in which
            // case the dialog opens at once with empty metadata. Files and assets use their own
            // tasks.
            if (item != null)
            {
                if (item.type.isLiveStream ())
                {
                    if (isNewHtml (item.uri))
                    {
                        pendingItem = item;
                        
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener ()
                        {
                            @Override
                            public void onTrackInfo (final StreamMetadata metadata)
                            {
                                // A null result means the fetch failed: the progress dialog is
                                // removed and a toast names the track. Any non-null result, empty
                                // or not, opens the info dialog.
                                if (metadata != null)
                                {
                                infoTask = null;
                                if (metadata != StreamMetadata.empty ())
                                {
                                    showTrackInfo (item, metadata);
                                }
                                else
                                {
                                    showTrackInfo (item, StreamMetadata.empty ());
                                }
                                }
                                else
                                {
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post (new Runnable ()
                                    {
                                        public void run ()
                                        {
                                            Toast.makeText (Audio39478.this,
                                                    getString (R.string.error_could_not_get_track_info, item.title),
                                                    Toast.LENGTH_LONG).show ();
                                            
                                            removeDialog (3);
                                        }
                                    });
                                }
                                }
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask (listener);
                        infoTask = task;
                        // The URI is the task's single parameter; the listener above runs when the
                        // task finishes.
                        task.execute (new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo (item, StreamMetadata.empty ());
                    }
                }
                else 
                {
                    pendingItem = item;
                    
                    // The file and asset tasks deliver TrackMetadata, but the dialog opens with
                    // empty stream metadata, so only the item title and description appear.
                    MetadataCallback receiver = new MetadataCallback ()
                    {
                        public void onMetadata (TrackMetadata metadata)
                        {
                            showTrackInfo (item, StreamMetadata.empty ());
                        }
                    };
                    
                    if (item.isAsset ())
                    {
                        // Android asset.
                        AssetInfoTask task = new AssetInfoTask (receiver);
                        infoTask = task;
                        try
                        { 
                            String file; 
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example, folder "audio" and URI "a.mp3" give "audio/a.mp3". A null
                            // or empty folder uses the URI as it is.
                            String folder = playlist != null ? playlist.folder : null; 
                            if (folder != null && ! "".equals (folder)) 
                            { 
                                file = folder + "/" + item.uri; 
                            } 
                            else 
                            { 
                                file = item.uri; 
                            } 
                            // openFd throws IOException for a missing asset or for one stored
                            // compressed in the package; the catch drops the task and shows an
                            // error toast.
                            task.execute (new AssetFileDescriptor[] { getAssets ().openFd (file) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace ();
                            
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post (new Runnable ()
                                {
                                    public void run ()
                                    {
                                        Toast.makeText (Audio39478.this,
                                                        getString (R.string.error_could_not_get_track_info, item.title),
                                                        Toast.LENGTH_LONG).show ();
                                        removeDialog (3);
                                    }
                                });
                            }
                        }
                    }
                    else 
                    {
                        FileMetadataTask task = new FileMetadataTask (receiver);
                        infoTask = task;
                        task.execute (new String[] { item.uri });
                    }
                }
            }
            else
            {
                // Without a pending item the selected track's details can't be fetched, so an
                // error toast is shown and the failure recorded in analytics.
                if (handler != null)
                {
                    handler.post (new Runnable ()
                    {
                        public void run ()
                        {
                            Toast.makeText (Audio39478.this,
                                            getString (R.string.error_could_not_get_selected_track_info),
                                            Toast.LENGTH_LONG).show ();
                        }
                    });
                }
                
                Analytics.trackEvent ("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }
    
    /**
     * Request code 50 returns from the write-settings screen. If the grant now holds and an action
     * is pending, the chain continues to the storage permission; if not, the pending values are
     * cleared.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent imageReturnedIntent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings ())
            {
                if (pendingPermissionAction != -1 && pendingPermissionExtra != -1)
                {
                    requestStoragePermission (pendingPermissionAction, pendingPermissionExtra);
                }
            }
            else
            {
                pendingPermissionAction = -1;
                pendingPermissionExtra = -1;
            }
        }
        
        super.onActivityResult (requestCode, resultCode, imageReturnedIntent);
    }
    
    // Ringtone management.

    private boolean canSetRingtone ()
    {
        // Without a telephony manager assume a phone; otherwise require a phone radio.
        TelephonyManager phoneManager = (TelephonyManager)getSystemService (Context.TELEPHONY_SERVICE);
        // For example, a device reporting PHONE_TYPE_NONE gets false, and the ringtone entry and
        // ringtone setting are refused there.
        return phoneManager == null || phoneManager.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks conditions before asking SetRingtoneService to do the work: external storage mounted,
     * a playlist, a valid index, not a live stream, and a phone radio when setting a ringtone.
     * Each failure shows a toast; notification and alarm sounds skip the radio check.
     */
    private void setAsRingtone (int index, int ringtoneType)
    {
        String externalStorageState = Environment.getExternalStorageState ();
        
        if (Environment.MEDIA_MOUNTED.equals (externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem track = null;
                if (playlist.isValidIndex (index))
                {
                    track = playlist.getItem (index);
                }
                if (track != null)
                {
                    if (track.type.isLiveStream ())
                    {
                        Toast message = Toast.makeText (this,
                                                        getString (R.string.unable_to_set_live_stream, getTypeName (ringtoneType)),
                                                        Toast.LENGTH_LONG);
                        message.show ();
                    }
                    else if (! canSetRingtone () && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                            Toast.makeText (this,
                                            R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG).show ();
                    }
                    else
                    {
                        Intent intent = new Intent (this, SetRingtoneService.class);
                        intent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService (intent);
                    }
                }
                else
                {
                    Toast.makeText (this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show ();
                }
            }
            else
            {
                Toast.makeText (this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show ();
            }
        }
        else
        {
            Toast.makeText (this,
                            getString (R.string.unable_to_set_no_external_storage, getTypeName (ringtoneType)),
                            Toast.LENGTH_LONG).show ();
        }
    }
    
    /**
     * Maps the three RingtoneManager types to display names for the toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getTypeName (int ringtoneType)
    {
        String type;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            type = getString (R.string.ringtone);
            break;
        
        case RingtoneManager.TYPE_NOTIFICATION:
            type = getString (R.string.notification_sound);
            break;
        
        case RingtoneManager.TYPE_ALARM:
            type = getString (R.string.alarm_sound);
            break;
        
        default:
            throw new IllegalArgumentException ("Invalid type: " + ringtoneType);
        }

        return type;
    }
    
    // Player control methods.

    private int displayRotation = -1;
    /**
     * Passed to AudioLabels.getLabel when a share message comes out empty.
     */
    int playingIndex = -1;
    /**
     * The track requested by the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Builds the share text: the title, then whichever of artist, album and year are present in
     * parentheses, then the URI for remote items; an item without a title uses its URI alone. For
     * example, title "T", no artist, album "A" and year "Y" give "T (A, Y)". The result is always
     * passed through R.string.listening_to.
     */
    private String describeItem (AudioItem item)
    {
        String message = "";
        
        if (item != null)
        {
            // Get a message describing the play item.
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length () > 0; 
                boolean haveAlbum = album != null && album.length () > 0; 
                boolean haveYear = year != null && year.length () > 0;
                message = title;
                // Commas separate only the parts present, so an artist and a year alone give
                // "(artist, year)".
                if (haveArtist || haveAlbum || haveYear)
                {
                    message += " (";
                    if (haveArtist)
                    {
                        message += artist;
                        if (haveAlbum)
                        {
                            message += ", ";
                            message += album;
                            if (haveYear)
                            {
                                message += ", ";
                                message += year;
                            }
                        } 
                        else if (haveYear)
                        {
                            message += ", ";
                            message += year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        message += album; 
                        if (haveYear)
                        {
                            message += ", ";
                            message += year;
                        }
                    }
                    else if (haveYear)
                    {
                        message += year;
                    }
                    message += ")";
                }
                if (item.isRemote ())
                {
                    if (message.length () > 0)
                    {
                        message += " ";
                    }
                    message += item.uri;
                }
            }
            else
            {
                String streamingUrl = item.uri;
                if (streamingUrl != null && streamingUrl.length () > 0)
                {
                    message = item.uri;
                }
            }
        }

        message = getString (R.string.listening_to, message);
        
        return message;
    }
    
    // View.OnClickListener methods.
    
    @Override
    public void onClick(View v)
    {
        // Dispatches control-strip clicks by view id. Play and pause go to the service. Prev and
        // next go to the service only while it plays this playlist and otherwise just move the
        // local cursor. The two indicators cycle the shuffle and repeat modes with a toast.
        if (v == null)
        {
            return;
        }

        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist (playlist);
                audioService.startPosition = 0;
                
                Intent playIntent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass());
                // Plays the playlist's current index, or index 0 without a playlist.
                playIntent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex () : 0);
                playIntent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                startService (playIntent);

                getEventName();
                getString (R.string.Audio39478_activity_title);
                Analytics.trackEvent ("Audio", "Play", "Audio39478");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent i = new Intent (audioService.getPauseAction (), null, this, audioService.getClass());
                startService (i);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent i = new Intent (audioService.getStopAction (), null, this, audioService.getClass());
                startService (i);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays another list, the local cursor moves without starting
            // playback, and the rows redraw to show the new current track.
            if (isPlayingPlaylist ())
            {
                Intent i = new Intent (audioService.getPreviousAction (), null, this, audioService.getClass());
                startService (i);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous ();
                    
                    RecyclerView.Adapter a = recyclerView.getAdapter ();
                    if (a != null)
                    {
                        a.notifyDataSetChanged ();
                    }
                }
                else
                {
                    Toast message = Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    message.show ();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist ())
            {
                Intent i = new Intent (audioService.getNextAction (), null, this, audioService.getClass());
                startService (i);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next (Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter a = recyclerView.getAdapter ();
                    if (a != null)
                    {
                        a.notifyDataSetChanged ();
                    }
                }
                else
                {
                    Toast message = Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    message.show ();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode = getShuffleMode ();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode (Playlist.ShuffleMode.SHUFFLE,
                                getString (R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL,
                                getString (R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF on successive taps.
            Playlist.RepeatMode mode = getRepeatMode ();
            switch (mode)
            {
            case OFF:
                setRepeatMode (Playlist.RepeatMode.ONE_TRACK,
                               getString (R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode (Playlist.RepeatMode.ALL_TRACKS,
                               getString (R.string.repeating_all_songs));
                break;
                
            case ALL_TRACKS:
                setRepeatMode (Playlist.RepeatMode.OFF,
                               getString (R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }
    
    /**
     * Without the refresh item, the request is remembered in startProgressWhenReady and carried
     * out by onCreateOptionsMenu.
     */
    private void startRefreshSpinner ()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView (refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Start once the menu item is available.
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Also cancels a remembered request, so a spinner requested before the menu existed does not
     * start once the work has finished.
     */
    private void stopRefreshSpinner ()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView (refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Rebuilds the control strip from the service. When the service is missing or plays another
     * list, the strip is reset to a disabled no_track state. Otherwise it sets the seek range to
     * the duration, updates the title when it is unset or reads no_track, shows position and
     * length, restarts the progress loop while playing and installs a seek listener.
     */
    private void refreshPlayerControls ()
    {
        // Looked up on every call because onStop nulls the field; without a seek bar in the layout
        // nothing else is updated.
        seekBar = (SeekBar)findViewById (R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if (audioService == null || ! isPlayingPlaylist ())
        {
            // Turn off the seek bar.
            seekBar.setEnabled (false);
            seekBar.setProgress (0);
            
            // Turn off the play/pause buttons.
            setPlayButtonsVisible (false);
            
            // Clear the time.
            setCurrentTime ("0:00");
            setTotalTime ("0:00");
            
            // Set the title to say that nothing is playing.
            setTrackTitle (getString (R.string.no_track));
            startTitleBlink ();

            RecyclerView.Adapter a = recyclerView.getAdapter ();
            if (a != null)
            {
                a.notifyDataSetChanged ();
            }

            return;
        }
        
        // Enable the seek bar.
        seekBar.setEnabled (true);

        if (audioService.hasTrack ())
        {
            seekBar.setMax (audioService.getDuration ());
            
            // An existing title other than no_track is kept, so error or status text set by
            // broadcasts isn't overwritten.
            if (titleView == null || statusText == null || statusText.equals (getString (R.string.no_track)))
            {
                setTrackTitle (audioService.getNowPlayingText ());
            }
            
            // Get the current progress.
            int current = audioService.getPosition ();
    
            // Update the display.
            if (current != -1)
            {
                seekBar.setProgress (current);
                setCurrentTime (TimeFormatter.format (current));
            }
            else
            {
                // Can't determine the current location.
                seekBar.setProgress (0);
                setCurrentTime ("0:00");
            }
            int duration = audioService.getDuration (); 
            // A duration of -1 shows 0:00; the seek bar maximum was already set from getDuration
            // above.
            if (duration != -1)
            {
                setTotalTime (TimeFormatter.format (duration));
            }
            else
            {
                // Can't determine the play length.
                setTotalTime ("0:00");
            }
            
            // If the music is playing, keep updating the seek bar position.
            if (audioService.isPlaying ())
            {
                seekBar.postDelayed (progressRunnable, 1000);
            }
        }
        else
        {
            seekBar.setProgress (0);
        }
        
        // Seek moves reach the service only when they come from the user and this playlist is
        // playing; the label follows the drag either way.
        seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener ()
        {
            public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    if (isPlayingPlaylist ())
                    {
                        audioService.seekTo (progress);
                    }
                    setCurrentTime (TimeFormatter.format (progress));
                }
            }

            public void onStartTrackingTouch (SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch (SeekBar seekBar)
            {
            }
        });

        // Refresh the state of the play controls.
        boolean playing = audioService.isPlaying (); 
        // Exactly one of play and pause ends up visible, chosen by isPlaying.
        setPlayButtonsVisible (playing);
    }

    /**
     * Asks the playlist manager to load Audio39478_playlist.json with the caller's maximum age in
     * milliseconds. The reply arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist (long expandAgeThreshold)
    {
        Intent intent = new Intent ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39478.PlaylistManager.action.LOAD", null, this, Audio39478_PlaylistManager.class);
        intent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39478_playlist.json");
        intent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", expandAgeThreshold);
        startService (intent);
    }
    
    /**
     * The intent carries only the file name; the playlist itself reaches the manager through
     * setLoadedPlaylist, which is called before the service starts.
     */
    private void savePlaylist ()
    {
        Intent intent = new Intent ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39478.PlaylistManager.action.SAVE", null, this, Audio39478_PlaylistManager.class);
        intent.putExtra ("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39478_playlist.json");
        Audio39478_PlaylistManager.setLoadedPlaylist (playlist);
        startService (intent);
    }
    
    /**
     * True only when the service holds a playlist that isSamePlaylist matches with ours; most
     * broadcast and control logic depends on it.
     */
    private boolean isPlayingPlaylist ()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist (audioService.getPlaylist ()));
    }

    /**
     * The argument means "is playing" and is forced false unless the service plays this playlist;
     * exactly one of the play and pause buttons ends up visible.
     */
    private void setPlayButtonsVisible (boolean playing)
    {
        playing = playing && isPlayingPlaylist ();

        if (playButton == null)
        {            
            playButton = (ImageButton)findViewById (R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility (View.GONE);
            }
            else
            {
                playButton.setVisibility (View.VISIBLE);
            }
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById (R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility (View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility (View.GONE);
            }
        }
    }
    
    // Shuffle/repeat 
    
    private void updateShuffleButton (Playlist.ShuffleMode shuffleMode)
    {
        // SEQUENTIAL and unknown modes reset the icon and use the secondary tint; SHUFFLE keeps
        // the icon and switches to the primary tint.
        ImageButton button = (ImageButton) findViewById (R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                
                case SHUFFLE:
                    // Only the highlight color changes.
                    button.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                
                default:
                    button.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Active repeat modes use the primary tint, ONE_TRACK with the repeat-one icon; OFF and
     * unknown values use the plain icon and the secondary tint.
     */
    private void updateRepeatButton (Playlist.RepeatMode repeatMode)
    {
        ImageView button = (ImageView)findViewById (R.id.indicator_repeat);
        if (button != null)
        {
            switch (repeatMode)
            {
            case OFF:
                button.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
                button.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            
            case ONE_TRACK:
                button.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            
            case ALL_TRACKS:
                button.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
                button.setColorFilter (ThemeUtils.getAttrColor (this, R.attr.colorPrimary));
                button.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            
            default:
                button.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
                button.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Applies the mode to the service and the playlist, updates the button, stores the mode name
     * under REPEAT_MODE and shows the message when one is given. commit writes synchronously, so
     * getRepeatMode sees the new value at once.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode (repeatMode);
        }
        
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatButton (repeatMode);
        
        SharedPreferences prefs = getPlayerPrefs ();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null)
            {
                editor.putString ("REPEAT_MODE", repeatMode.name ());
                editor.commit ();
            }
        }
        
        if (message != null && message.length () > 0)
        {
            showToast (message);
        }
    }
    
    /**
     * One Toast is reused, so quick repeated taps replace the text on screen instead of queuing
     * several toasts.
     */
    private void showToast (String message)
    {
        if (message != null && message.length () > 0)
        {
            // Re-use the existing toast if possible.
            if (toast == null)
            {
                toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            }
            
            // Show the message.
            if (toast != null)
            {
                toast.setText (message);
                toast.show ();
            }
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when shuffle is turned on, then
     * updates the service's playlist, the button and the PLAYLIST_MODE preference. Turning shuffle
     * off changes only the mode field, not the current order.
     */
    private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle ();
            }
        }
        
        // Read only when the service is bound; without it only the local list, the button and the
        // preference change.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist () : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when there is no local list or hasSameOrder
            // reports a different order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || ! servicePlaylist.hasSameOrder (playlist)))
            {
                servicePlaylist.shuffle ();
            }
        }
    
        updateShuffleButton (shuffleMode);
        
        SharedPreferences prefs = getPlayerPrefs ();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null)
            {
                editor.putString ("PLAYLIST_MODE", shuffleMode.name ());
                editor.commit ();
            }
        }
    
        if (message != null && message.length () > 0)
        {
            showToast (message);
        }
    }
    
    /**
     * The stored REPEAT_MODE wins, with OFF as the default, and valueOf throws if the stored name
     * is not a RepeatMode constant. The playlist, service and OFF fallbacks apply only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode ()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs ();
        if (prefs != null)
        {
            String modeName = prefs.getString ("REPEAT_MODE", Playlist.RepeatMode.OFF.name ());
            repeatMode = Playlist.RepeatMode.valueOf (modeName);
        }
        
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode ();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }
    
    /**
     * The same lookup for shuffle, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode ()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs ();
        if (prefs != null)
        {
            String modeName = prefs.getString ("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name ());
            shuffleMode = Playlist.ShuffleMode.valueOf (modeName);
        }
        
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode ();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Stores the first fully visible row in listIndex, saving NO_POSITION (-1, as when no row is
     * fully visible) as 0, along with the playlist's player state name and current index. Nothing
     * is saved before the layout manager exists.
     */
    private void savePlaybackState ()
    {
        int firstIndex = 0;
        
        // Store the first visible index and the playlist state.
        if (layoutManager != null)
        {
            firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition ();
            if (firstIndex == RecyclerView.NO_POSITION)
            {
                firstIndex = 0;
            }
            
            SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit ();
                if (editor != null)
                {
                    editor.putInt ("listIndex", firstIndex);
                    if (playlist != null)
                    {
                        editor.putString ("playerState", playlist.playerState.name());
                        editor.putInt ("currentTrack", playlist.getCurrentIndex ());
                    }
                    editor.commit ();
                }
            }
        }
    }
    
    /**
     * Shuffle and repeat modes live in this named file, separate from the activity's own
     * getPreferences file that holds listIndex and the playback state.
     */
    private SharedPreferences getPlayerPrefs ()
    {
        return getSharedPreferences ("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Both time labels are looked up lazily and kept in fields.
     */
    private void setTotalTime (String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById (R.id.time_total);
        }
        
        if (totalTimeView != null)
        {
            totalTimeView.setText (time);
        }
    }
    
    private void setCurrentTime (String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById (R.id.time_current);
        }
        
        if (currentTimeView != null)
        {
            currentTimeView.setText (time);
        }
    }
    
    /**
     * The blink phase: true means the next run shows the time view.
     */
    private boolean blinkOn = false;    
    /**
     * Created with the activity on the UI thread, so runnables posted from task callbacks run
     * there.
     */
    private final Handler handler = new Handler ();
    
    /**
     * statusText is updated even when the title view is missing, so the saved state and the
     * no_track checks see the latest text.
     */
    private void setTrackTitle (String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById (R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText (title);
        }
    }
    
    /**
     * Stops the blink timer and makes the time view visible, so stopping mid-cycle never leaves it
     * hidden.
     */
    private void startTitleBlink ()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop ();
            currentTimeView.setVisibility (View.VISIBLE);
        }
    }

    private void startBlinking ()
    {
        if (blinker != null)
        {
            blinker.start ();
        }
    }

    /**
     * False without a bound cache service or with a null or empty file name; otherwise checks the
     * path the cache service returns for that name.
     */
    private boolean cacheFileExists (String fileName)
    {
        return cacheService != null && fileName != null && fileName.length () > 0
                && new File (cacheService.getFilePath (fileName)).exists ();
    }

    /**
     * Reconciles a freshly loaded playlist with the service. If the service's list is neither
     * equal to the current playlist nor the same playlist as the loaded one, nothing changes.
     * Otherwise the service's current track is located in the loaded list, its playback state
     * copied, and the loaded list handed to the service; a service without a playlist just
     * receives the loaded one. For example, if the service is on index 4 but the item there isn't
     * its current item, indexOf and then indexOfUri might find it at 7, which becomes current.
     */
    private void syncPlaylistFromLoad (Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist ();
            if (servicePlaylist != null)
            {
                Playlist.checkState ();
                if (! servicePlaylist.isEqualTo ((Object) playlist))
                {
                    if (! servicePlaylist.isSamePlaylist (loadedPlaylist))
                    {
                        return;
                    }
                    // Find the service's current track in the loaded playlist.
                    int index = servicePlaylist.getCurrentIndex ();
                    // Keeps the service's index when its item there matches the current item; -1
                    // or a mismatch triggers the search, and an index that isValidIndex rejects is
                    // not applied.
                    if (index == -1 || ! AudioItem.areSame (servicePlaylist.getItem (index), audioService.getCurrentItem ()))
                    {
                        AudioItem current = audioService.getCurrentItem ();
                        if (current != null)
                        {
                            index = loadedPlaylist.indexOf (current);
                            if (index == -1)
                            {
                                index = loadedPlaylist.indexOfUri (current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex (index))
                    {
                        loadedPlaylist.setCurrentIndex (index);
                    }
                }
                // Copied whether or not the index search ran.
                loadedPlaylist.playerState = audioService.getState ();
            }
            // Replaces the service's list whenever the early return was not taken, including when
            // the service had no list.
            audioService.setPlaylist (loadedPlaylist);
            audioService.startPosition = 0;
        }
    }
}
