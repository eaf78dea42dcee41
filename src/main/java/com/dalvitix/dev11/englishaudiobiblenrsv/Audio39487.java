/*
 * Runs the playlist screen for one audio section: tracks are listed in a RecyclerView, playback is
 * driven by sending action intents to a bound AudioService, and the service's state comes back as
 * local broadcasts that update the seek bar, time labels, title and play/pause buttons. A playlist
 * is either built at once from resource arrays or loaded, expanded and saved by
 * Audio39487_PlaylistManager, whose results arrive as broadcasts and are collected from its static
 * current playlist. onStart binds the services and registers the receivers, and onStop saves,
 * unbinds and unregisters them. The playlist field is shared by the adapter, the service hand-off,
 * the menus and the cache reconciliation task.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Besides being the activity, this class is the click listener for every control button and the
 * listener PlaylistAdapter calls for track clicks and for building a track's context menu, so
 * those callbacks arrive here with a list position.
 */
public class Audio39487 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {
   private static boolean playbackAllowed = true;
   /**
    * Static, so one helper serves every instance of this activity; isAdEnabled asks it with the
    * key none.
    */
   private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
   /**
    * Set only when applyThemeColors(int, int) receives a banner color other than -1, and then
    * painted on the music controls layout.
    */
   private int controlsBackgroundColor;
   /**
    * Last text passed to setTitle. It is saved under StatusText, restored in onCreate, and
    * compared with the no_track string to decide whether the title may be overwritten.
    */
   private String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheServiceBound;
   private AudioCacheService cacheService;
   private Audio39487.SetRingtoneReceiver ringtoneReceiver;
   private Audio39487.PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   private Audio39487.PlaylistCacheTask metadataTask;
   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   AudioItem pendingItem;
   TrackInfoTask infoTask;
   /**
    * isNewTrackUrl treats a live-stream URL equal to this one as already checked, so
    * onPrepareDialog shows empty metadata for it instead of starting a network fetch. Saved and
    * restored under the key LastBad7Html; volatile because it is read from the dialog callbacks
    * and written on restore.
    */
   volatile String lastValidatedUrl;
   /**
    * True when Playlist.isExpandable says the track arrays need the playlist manager; it then
    * governs refresh, saving in onStop and reloading in onRestart. Saved under
    * PlaylistIsExpandable.
    */
   private boolean playlistExpandable;
   /**
    * Set to false in onCreate. While true, the first track starts as soon as a playlist and a
    * connected service are both present, and the flag is then cleared.
    */
   private boolean autoPlayPending;
   /**
    * True between onRetainCustomNonConfigurationInstance and the next onPause, marking a
    * configuration change in progress.
    */
   private boolean retainingInstance;
   protected RecyclerView trackList;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Records a refresh spinner that was requested before the options menu existed;
    * onCreateOptionsMenu starts the spinner once refreshMenuItem is known, and
    * startRefreshAnimation clears the flag.
    */
   private boolean startProgressWhenReady;
   /**
    * Keeps the refresh entry in the options menu. It is set only when the playlist is expandable,
    * so fixed playlists show no refresh action.
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog is on screen; the dialog's OK and cancel handlers reset it,
    * and onSaveInstanceState stores it so the dialog state survives recreation.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private MetadataLoader serviceHolder;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Starts at -1 and is used only as the index handed to AudioLabels.getLabel when share text
    * would otherwise be empty.
    */
   int selectedIndex = -1;
   /**
    * Together with pendingTrackIndex, remembers which sound type (1, 2 or 3) and which track a
    * permission flow is for, across the rationale dialog, the system prompt and the write-settings
    * screen; -1 in either means nothing is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   /**
    * serviceBound and bindingInProgress together keep onStart from calling bindService again while
    * a bind is outstanding; both are reset in onStop after unbinding.
    */
   private boolean serviceBound = false;
   private boolean bindingInProgress = false;
   private boolean ringtoneEnabled = false;
   private boolean notificationSoundEnabled = false;
   private boolean alarmSoundEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * Flipped on every blink tick; the current time label is shown when it is true and hidden when
    * it is false.
    */
   private boolean titleBlinkVisible = false;
   /**
    * Created while the activity is constructed on the main thread, so runnables posted from task
    * callbacks run there and may touch dialogs.
    */
   private final Handler handler = new Handler();
   private int lastRotation = -1;
   /**
    * Track index taken from the AutoPlayTrack extra on a fresh launch, -1 when absent. It is
    * consumed once a playlist and the service are both available and then reset to -1.
    */
   private int autoPlayTrack = -1;
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      // Called when the AudioService bind completes; from here on, the playback controls and the
      // playlist hand-off can use the service.
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder is cast to ServiceBinder and the service is read through serviceRef; the
         // code below checks audioService for null before using it.
         Audio39487.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         Audio39487.this.serviceBound = true;
         Audio39487.this.updatePlaybackControls();
         // A service that is already paused on this playlist resumes the blinking time so the
         // paused state is visible straight after reconnecting.
         if(Audio39487.this.audioService != null && Audio39487.this.isPlayingPlaylist() && Audio39487.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audio39487.this.startTitleBlink();
         }

         // Reconciles the two playlists. If the service already holds the same playlist, the
         // activity adopts the service's instance so both share one object. If the service holds
         // none or an empty one, it receives this playlist. A different non-empty playlist in the
         // service is left alone.
         if(Audio39487.this.playlist != null && Audio39487.this.audioService != null) {
            Playlist servicePlaylist = Audio39487.this.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(Audio39487.this.playlist.isSamePlaylist(servicePlaylist)) {
                  Audio39487.this.playlist = servicePlaylist;
                  Audio39487.this.audioService.startPosition = 0;
                  Audio39487.this.audioService.setAutoResume(false);
                  PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio39487.this.trackList.getAdapter();
                  if(playlistAdapter != null) {
                     playlistAdapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Audio39487.this.audioService.setPlaylist(Audio39487.this.playlist);
               Audio39487.this.audioService.startPosition = 0;
               Audio39487.this.audioService.setAutoResume(false);
            }

            // The condition reads isStopped() || (isPaused() && not same playlist), because &&
            // binds tighter than ||. For example, with autoPlayTrack 3 and the service paused on
            // this same playlist, nothing starts; paused on another playlist or stopped, track 3
            // plays.
            if(Audio39487.this.autoPlayTrack >= 0) {
               if(Audio39487.this.audioService.isStopped() || Audio39487.this.audioService.isPaused()
                     && !Audio39487.this.playlist.isSamePlaylist(Audio39487.this.audioService.getPlaylist())) {
                  Audio39487.this.playTrack(Audio39487.this.autoPlayTrack);
               }
               Audio39487.this.autoPlayTrack = -1;
               Audio39487.this.autoPlayPending = false;
            } else if(Audio39487.this.autoPlayPending) {
               Audio39487.this.playTrack(0);
               Audio39487.this.autoPlayPending = false;
            }
         }

         // The shuffle and repeat icons are drawn from the stored modes only after the service is
         // known, since getRepeatMode and getShuffleMode can fall back to the service.
         Audio39487.this.updateModeIcons();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         Audio39487.this.serviceBound = false;
      }
   };
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // Once the cache service is up, mergeAndDelete is called with the shared file name
         // audio_cache.dat and then setCurrentFile with this activity's own file name.
         Audio39487.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         Audio39487.this.cacheServiceBound = true;
         Audio39487.this.cacheService.mergeAndDelete("audio_cache.dat");
         Audio39487.this.cacheService.setCurrentFile("Audio39487_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Audio39487.this.cacheServiceBound = false;
         // Dropping serviceHolder here ties its lifetime to the cache service connection.
         Audio39487.this.serviceHolder = null;
      }
   };
   // Blinks the current time while playback is paused.
   private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         // Each run flips the label: visible then invisible on alternate calls, so with the timer
         // running the current time blinks. A null label means the controls were not found yet,
         // and the tick does nothing.
         if(Audio39487.this.currentTimeView != null) {
            if(Audio39487.this.titleBlinkVisible) {
               Audio39487.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
               Audio39487.this.currentTimeView.setVisibility(View.INVISIBLE);
            }

            Audio39487.this.titleBlinkVisible = !Audio39487.this.titleBlinkVisible;
         }
      }
   });
   /**
    * Reschedules itself on the seek bar every 1000 ms while the service reports playing, so the
    * progress loop stops by itself at pause or stop and is restarted by updatePlaybackControls.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if(Audio39487.this.audioService != null) {
            if(Audio39487.this.seekBar != null) {
               int position = Audio39487.this.audioService.getPosition();
               // A position of -1 means the service has no position, so the label shows 0:00
               // instead of a formatted time.
               if(position != -1) {
                  Audio39487.this.seekBar.setProgress(position);
                  Audio39487.this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  Audio39487.this.seekBar.setProgress(position);
                  Audio39487.this.setCurrentTime("0:00");
               }

               if(Audio39487.this.audioService.isPlaying()) {
                  Audio39487.this.seekBar.postDelayed(Audio39487.this.progressUpdater, 1000L);
               }
            }
         }
      }
   };

   @Override
   protected final boolean isAdEnabled() {
      // Ads are enabled or not according to the shared helper asked with the key none.
      return helper.isEnabled(this, "none");
   }

   @Override
   public final String[] getActivityClasses() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityTitle() {
      return this.getString(R.string.Audio39487_activity_title);
   }

   @Override
   protected final String getActivityType() {
      return "Audio";
   }

   @Override
   protected final void setContentLayout() {
      this.setContentView(R.layout.audio_main);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setActivityTitle(R.string.Audio39487_activity_title);
      // The music controls live in a ViewStub inflated from music_controls; if inflation yields
      // nothing, the stub is hidden so no empty space remains.
      ViewStub playbackControlsView = (ViewStub)this.findViewById(R.id.music_controls);
      if(playbackControlsView != null) {
         playbackControlsView.setLayoutResource(R.layout.music_controls);
         playbackControlsView.setInflatedId(-1);
         View playbackControls = playbackControlsView.inflate();
         if(playbackControls == null) {
            playbackControlsView.setVisibility(View.GONE);
         }
      }

      // The play and pause buttons are cached in fields because updatePlayButtons toggles their
      // visibility often; the other buttons only need a listener.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleIndicatorView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleIndicatorView != null) {
         shuffleIndicatorView.setOnClickListener(this);
      }

      ImageButton repeatIndicatorView = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatIndicatorView != null) {
         repeatIndicatorView.setOnClickListener(this);
      }

      // trackList is used without null checks in several methods, so the layout must contain the
      // recycler view.
      this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
      this.trackList.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.trackList.setLayoutManager(this.layoutManager);
      boolean wasShowingTrackInfo;
      // Restores what onSaveInstanceState wrote, key for key. A pending track info fetch counts as
      // showing track info, so the playlist is not reloaded as stale while the user waits for the
      // dialog.
      if(savedInstanceState != null) {
         wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = wasShowingTrackInfo;
         this.lastValidatedUrl = savedInstanceState.getString("LastBad7Html");
         this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingItem != null) {
            wasShowingTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            // Writing the restored status text back through setTitle keeps the title after
            // rotation before the service reconnects.
            this.setTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         wasShowingTrackInfo = false;
      }

      Intent intent = this.getIntent();
      // The auto-play extra is read only on a fresh start, so recreating the activity after
      // rotation does not restart playback.
      if(intent != null && savedInstanceState == null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayPending = false;
      // When the manager is not already loading or expanding, this activity decides how to get its
      // playlist; otherwise it only restores flags and waits for the manager's broadcast.
      if(!Audio39487_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39487_track_types, R.array.Audio39487_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // A max age of 86400000 ms is 24 hours. When track info was showing or being fetched,
            // 0 is sent instead of 86400000 as the MAX_AGE_MILLISECS extra.
            long maxAgeMilliseconds = 0L;
            if(!this.showingTrackInfo && !wasShowingTrackInfo) {
               maxAgeMilliseconds = 86400000L;
            }

            this.loadPlaylist(maxAgeMilliseconds);
         } else {
            // A playlist that needs no expansion is built here from the file, title, description
            // and type arrays, with the stored shuffle and repeat modes applied, and shown at
            // once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio39487/playlist_342287_214224_39487";
            Playlist.PlaylistExpander configured = expander.addTracks(this, R.array.Audio39487_track_files, R.array.Audio39487_track_titles, R.array.Audio39487_track_descriptions, R.array.Audio39487_track_types);
            configured.loadMode = Playlist.LoadMode.AUTOMATIC;
            configured.shuffleMode = this.getShuffleMode();
            configured.repeatMode = this.getRepeatMode();
            configured.ownerClassName = this.getClass().getName();
            this.playlist = configured.build();
            this.refreshTrackList();
         }
      } else {
         // After recreation these flags come from the saved state; only on a fresh start are they
         // computed again from the resource arrays.
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39487_track_types, R.array.Audio39487_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         // A running expansion restarts the refresh spinner, or defers it until the menu exists.
         if(Audio39487_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      this.setVolumeControlStream(3);
      AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(defaultDisplay != null) {
         this.lastRotation = defaultDisplay.getRotation();
      }

      // -1 asks applyThemeColors to take the text color from the toolbar theme.
      this.applyThemeColors(-1);
   }

   /**
    * Colors the control icons and labels. primaryColor goes to play, pause, previous, next, the
    * title and both time labels; secondaryColor goes to the shuffle and repeat indicators, whose
    * own update methods switch them to primary when a mode is active. An argument of -1 means
    * derive the color from the theme, so a caller cannot pass -1 as an explicit color here.
    */
   private void applyThemeColors(int primaryColor) {
      if(primaryColor == -1) {
         int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if(toolbarTheme != 0) {
            this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
         }
      } else {
         this.primaryColor = primaryColor;
      }

      // secondaryColor defaults to the primary color and is replaced by a theme-derived secondary
      // color only when a toolbar theme is found.
      this.secondaryColor = this.primaryColor;
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
         this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, toolbarTheme), this.primaryColor);
      }

      ImageView playImage = (ImageView)this.findViewById(R.id.play);
      if(playImage != null) {
         playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
      if(pauseImage != null) {
         pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitleText = (TextView)this.findViewById(R.id.track_title);
      if(trackTitleText != null) {
         trackTitleText.setTextColor(this.primaryColor);
      }

      TextView timeText = (TextView)this.findViewById(R.id.time_current);
      if(timeText != null) {
         timeText.setTextColor(this.primaryColor);
      }

      ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextButton = (ImageView)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleIndicatorImage = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(shuffleIndicatorImage != null) {
         shuffleIndicatorImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatIndicatorImage = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatIndicatorImage != null) {
         repeatIndicatorImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
      if(totalTimeText != null) {
         totalTimeText.setTextColor(this.primaryColor);
      }

   }

   @Override
   protected final void applyThemeColors(int bannerColor, int textColor) {
      // A banner color of -1 leaves the controls' background unchanged; the text color is
      // forwarded either way.
      if(bannerColor != -1) {
         this.controlsBackgroundColor = bannerColor;
         LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(musicControls != null) {
            musicControls.setBackgroundColor(this.controlsBackgroundColor);
         }
      }

      this.applyThemeColors(textColor);
   }

   private static String getEventName() {
      // Gives audio_event for the type name Audio.
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected void onStart() {
      super.onStart();
      // Read on every start so a change made elsewhere is picked up when the user returns.
      this.playerType = PodcastPreferences.getPlayerType(this);
      // The bind intent carries the START action and PLAYER_TYPE 0; the connection callback, not
      // this method, sets serviceBound.
      if(!this.serviceBound && !this.bindingInProgress) {
         this.bindingInProgress = true;
         Intent audioServiceIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
         audioServiceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
         this.bindService(audioServiceIntent, this.audioServiceConnection, 1);
      }
      // The cache service is bound on each start unless it is already connected; its callback sets
      // cacheServiceBound.
      if (!this.cacheServiceBound) {
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
      }

      IntentFilter filter;
      // Each receiver is created and registered only when its field is null; onStop unregisters
      // and nulls all three, so every start/stop pair registers each one once.
      if(this.audioServiceReceiver == null) {
         filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
         filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
         filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
         filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.ringtoneReceiver == null) {
         filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if(this.playlistReceiver == null) {
         filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
         }
      }

      // Runs before the service connects; with no service or another playlist playing, this takes
      // the disabled branch and shows 0:00 and the no_track title.
      this.updatePlaybackControls();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // On return to a stopped activity, an expandable playlist is refreshed from the manager's
      // status: EXPANDED starts another expansion, and SAVED reloads the file with the 24-hour max
      // age.
      if(this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus currentStatus = Audio39487_PlaylistManager.getStatus(this);
         if(currentStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
         }

         if(currentStatus == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }

   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void onPause() {
      super.onPause();
      // The list position and playback state are written on every pause, so a later
      // refreshTrackList can scroll back to them.
      this.savePlaybackState();
      this.retainingInstance = false;
   }

   @Override
   public final void reloadAds() {
      super.reloadAds();
      AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onStop() {
      // Saves the playlist unless the manager is already saving or expanding, cancels
      // metadataTask, unbinds both services and unregisters all receivers. The cached title view
      // and seek bar are dropped so updatePlaybackControls finds them again after the next start.
      super.onStop();
      if(this.playlistExpandable && !Audio39487_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.metadataTask != null) {
         this.metadataTask.cancel(true);
         this.metadataTask = null;
      }

      if(this.serviceBound) {
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.bindingInProgress = false;
      }
      if (this.cacheServiceBound) {
         this.unbindService(this.cacheServiceConnection);
         this.cacheServiceBound = false;
      }

      if(this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      this.titleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
   }

   @Override
   protected void onDestroy() {
      // Cancels a running track info fetch and drops the pending item and the service reference
      // before the superclass tears down; the blink timer is stopped so it no longer touches the
      // time label.
      if(this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      this.titleBlinker.stop();
      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that this instance is going away for a configuration change; onPause resets the
      // flag.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Each key here is read back in onCreate. The pending item is stored only when present, so
      // its absence after restore means no fetch was running.
      super.onSaveInstanceState(outState);
      if(this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastValidatedUrl);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The dialog's scroll offset is captured only while it is showing; otherwise the last stored
      // trackInfoScrollY is left out of the bundle.
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Asks the playlist manager service to expand the resource track arrays into a full playlist. A
    * template playlist with the stored modes is set as the manager's current playlist before the
    * service starts; the resource ids and the file name travel as extras, and SAVE_AFTER_EXPANDING
    * makes the manager save the result. The outcome comes back as a PLAYLIST_EXPANDED or ERROR
    * broadcast.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio39487_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio39487/playlist_342287_214224_39487";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.ownerClassName = this.getClass().getName();
      Audio39487_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39487_track_files);
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39487_track_titles);
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39487_track_descriptions);
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39487_track_types);
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39487_playlist.json");
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshAnimation();
   }

   /**
    * Creates the adapter on the first call and hands later playlists to it, then scrolls to the
    * saved position and carries out any pending auto-play. It returns early without a track list,
    * and does no auto-play until both a playlist and the service exist.
    */
   private void refreshTrackList() {
      if(this.trackList == null) {
         return;
      }

      if(this.trackList.getAdapter() == null) {
         this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio39487));
      } else {
         PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackList.getAdapter();
         if(playlistAdapter != null) {
            playlistAdapter.setPlaylist(this.playlist);
         }
      }

      // listIndex is written by savePlaybackState into the activity's own preferences, which are
      // separate from the shared file getPrefs opens.
      SharedPreferences pref = this.getPreferences(0);
      if(pref != null) {
         int firstVisibleItem = pref.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(firstVisibleItem);
         }
      }

      // autoPlayTrack takes priority over autoPlayPending. With autoPlayTrack 2 and the service
      // stopped, track 2 plays and both markers are cleared; with neither marker set the method
      // returns here.
      if(this.playlist != null && this.audioService != null) {
         boolean samePlaylist;
         if(this.autoPlayTrack >= 0) {
            samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else {
            if(!this.autoPlayPending) {
               return;
            }

            samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(0);
            }
         }

         this.autoPlayPending = false;
      }

   }

   @Override
   public final void onTrackClick(int position) {
      // Negative positions are ignored, so a click that is not on a track starts nothing.
      if(position < 0) {
         return;
      }

      this.playTrack(position);
      getEventName();
      this.getString(R.string.Audio39487_activity_title);
      Analytics.trackEvent("Audio", "Play", "Audio39487");
   }

   /**
    * Moves the playlist to the position, hands the whole playlist to the service and starts the
    * service with the play action and TRACK_INDEX. The item is read from the adapter, so without
    * an adapter or a valid item nothing is sent.
    */
   private void playTrack(int position) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(position);
      }

      PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackList.getAdapter();
      AudioItem item = null;
      if(playlistAdapter != null) {
         item = (AudioItem)playlistAdapter.getItem(position);
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startPosition = 0;
         this.audioService.setAutoResume(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
         this.startService(intent);
         // Clearing titleView makes the next updatePlaybackControls take the service's now-playing
         // text as the title.
         this.titleView = null;
         // If the service is not bound yet, it is bound with the same intent and the controls are
         // refreshed from the connection callback instead of here.
         if(!this.serviceBound) {
            this.bindingInProgress = true;
            this.bindService(intent, this.audioServiceConnection, 1);
            return;
         }

         this.updatePlaybackControls();
      }

   }

   private SharedPreferences getPrefs() {
      // One named file, separate from the activity's own preferences, holding REPEAT_MODE and
      // PLAYLIST_MODE.
      return this.getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Applies the mode to the service and the local playlist, updates the icon, stores the mode
    * name with commit, and shows toastText if it is non-empty; menu selections pass null and show
    * no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIcon(mode);
      SharedPreferences pref = this.getPrefs();
      if(pref != null) {
         SharedPreferences.Editor ed = pref.edit();
         if(ed != null) {
            ed.putString("REPEAT_MODE", mode.name());
            ed.commit();
         }
      }

      if(toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }

   }

   /**
    * Sets the mode on the local playlist and shuffles it for SHUFFLE, then does the same for the
    * service's playlist. The service's list is shuffled again only when there is no local playlist
    * or hasSameOrder reports that the two differ. SEQUENTIAL changes the mode without any
    * reordering here.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIcon(mode);
      SharedPreferences pref = this.getPrefs();
      if(pref != null) {
         SharedPreferences.Editor ed = pref.edit();
         if(ed != null) {
            ed.putString("PLAYLIST_MODE", mode.name());
            ed.commit();
         }
      }

      if(toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }

   }

   private Playlist.RepeatMode getRepeatMode() {
      // valueOf throws IllegalArgumentException for a stored name that is not a constant. Its
      // result is never null, so the fallbacks (playlist, then service, then OFF) are reached only
      // when getPrefs returns null. With nothing stored, the default is OFF.
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences pref = this.getPrefs();
      if(pref != null) {
         repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if(repeatMode == null) {
         if(this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   private Playlist.ShuffleMode getShuffleMode() {
      // Same lookup as getRepeatMode on the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences pref = this.getPrefs();
      if(pref != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if(shuffleMode == null) {
         if(this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   private void savePlaybackState() {
      if(this.layoutManager != null) {
         // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
         // example an empty list, and 0 is stored instead. playerState and currentTrack are stored
         // only when a playlist exists.
         int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisibleItem == -1) {
            firstVisibleItem = 0;
         }

         SharedPreferences pref = this.getPreferences(0);
         if(pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if(ed != null) {
               ed.putInt("listIndex", firstVisibleItem);
               if(this.playlist != null) {
                  ed.putString("playerState", this.playlist.playerState.name());
                  ed.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               ed.commit();
            }
         }
      }

   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // With sharing enabled the share item stays in the action bar with its icon; otherwise it is
      // removed from the menu.
      if(this.shareMenuEnabled) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if(shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is remembered so startRefreshAnimation can expand it later; a spinner
      // requested before the menu existed is started here.
      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.createOptionsMenu(inflater, menu);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Checks the menu entry that matches the stored mode each time the menu opens, so toggles
      // made with the indicator buttons are reflected.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu shuffleMenu = shuffleItem.getSubMenu();
         if(shuffleMenu != null) {
            MenuItem mode = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(mode != null) {
               mode.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu repeatMenu = repeatItem.getSubMenu();
         if(repeatMenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // Repeat off is the default check; ONE_TRACK and ALL_TRACKS pick the single and all
            // entries.
            int id = R.id.repeat_mode_off;
            switch(repeatMode) {
            case ONE_TRACK:
               id = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               id = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem selectedItem = repeatMenu.findItem(id);
            if(selectedItem != null) {
               selectedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean changed;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         changed = true;
         break;
      case R.id.refresh:
         this.savePlaybackState();
         this.expandPlaylist();
         getEventName();
         this.getString(R.string.Audio39487_activity_title);
         Analytics.trackEvent("Audio", "Refresh", "Audio39487");
         Analytics.trackEvent("Audio", "Refresh", null);
         changed = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            changed = true;
            break;
         }

         changed = false;
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            changed = true;
            break;
         }

         changed = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            changed = true;
            break;
         }

         changed = false;
         break;
      // Share text comes from the service when it has a track: the listening_to string with the
      // now-playing text (skipped when it is empty or equals no_track), then a space and the
      // item's uri for remote items. Otherwise the playlist's current item is used through
      // buildShareText.
      case R.id.share:
         String text = "";
         if(this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.isRemote()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.buildShareText(this.playlist.getCurrentItem());
         }

         // An empty result falls back to the label for selectedIndex.
         String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AudioLabels.getLabel(this, this.selectedIndex)) : text;
         Intent intent = new Intent("android.intent.action.SEND");
         intent.setType("text/plain");
         intent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(intent);
         changed = true;
         break;
      // Both shuffle entries set changed to false, so onOptionsItemSelected of the superclass is
      // also called for them.
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         changed = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         changed = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         changed = true;
         break;
      default:
         changed = false;
         break;
      }

      return changed || super.onOptionsItemSelected(item);
   }

   private boolean isPlayingPlaylist() {
      // Central test used throughout: true only when both objects exist and the service holds this
      // same playlist. Every seek, previous/next and broadcast-driven update depends on it.
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem header = this.playlist.getItem(position);
         if(header != null) {
            menu.setHeaderTitle(header.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneEnabled && this.isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int selectedItemId = item.getItemId();
      // An item id of -1 carries no track position, so the superclass handles it.
      if(selectedItemId == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      // Group 6 stores the track as pendingItem and shows the progress dialog 3; onPrepareDialog
      // starts the metadata fetch for that item.
      if(groupId == 6) {
         if(this.playlist != null) {
            AudioItem trackItem = this.playlist.getItem(selectedItemId);
            if(trackItem != null) {
               trackItem.type.isLiveStream();
               this.pendingItem = trackItem;
               this.showDialog(3);
            }
         }

         return true;
      }

      switch(groupId) {
      // The three sound groups share one flow: if system settings can be written, go on to the
      // storage permission step; otherwise first ask for write-settings access. Each passes its
      // group number as the sound type.
      case 1:
         if(this.ringtoneEnabled) {
            if(this.canWriteSettings()) {
               this.requestRingtonePermission(1, selectedItemId);
            } else {
               this.requestWriteSettingsPermission(1, selectedItemId);
            }
         }
         break;
      case 2:
         if(this.notificationSoundEnabled) {
            if(this.canWriteSettings()) {
               this.requestRingtonePermission(2, selectedItemId);
            } else {
               this.requestWriteSettingsPermission(2, selectedItemId);
            }
         }
         break;
      case 3:
         if(this.alarmSoundEnabled) {
            if(this.canWriteSettings()) {
               this.requestRingtonePermission(3, selectedItemId);
            } else {
               this.requestWriteSettingsPermission(3, selectedItemId);
            }
         }
         break;
      // Shares one track using buildShareText; a missing item or playlist shows a toast and
      // nothing is sent.
      case 4:
         if(this.shareEnabled) {
            Intent intent = null;
            if(this.playlist != null) {
               AudioItem shareItem = this.playlist.getItem(selectedItemId);
               if(shareItem != null) {
                  String text = this.buildShareText(shareItem);
                  String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AudioLabels.getLabel(this, this.selectedIndex)) : text;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if(intent != null) {
               this.startActivity(intent);
            }
         }
         break;
      // Download-then-play: the play intent for the service, with the track index, playlist id,
      // manager prefix, title and a pending load of the saved playlist file, is wrapped in a
      // PendingIntent and given to the cache service to fire when the download ends. Live streams
      // and items that are not downloadable are skipped.
      case 11:
         if(this.playlist != null) {
            AudioItem downloadItem = this.playlist.getItem(selectedItemId);
            if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
               int requestCode = IdGenerator.next();
               Playlist playlist = this.playlist;
               String title = downloadItem.title;
               Intent musicServiceIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
               musicServiceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", selectedItemId);
               musicServiceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
               if(playlist != null) {
                  musicServiceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", playlist.id);
               }

               musicServiceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39487_PlaylistManager.getActionPrefix());
               if(title != null && !title.isEmpty()) {
                  musicServiceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
               }

               Intent loadIntent = Audio39487_PlaylistManager.createLoadIntent(this, "Audio39487_playlist.json");
               // Two separate IdGenerator.next() request codes are used so the load intent and the
               // play intent are distinct PendingIntents rather than one replacing the other.
               musicServiceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
               PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, musicServiceIntent, 0);
               if(pendingIntent != null) {
                  // A bound cache service is called directly; otherwise a DOWNLOAD intent with the
                  // same URI and pending play intent starts the service.
                  if(this.cacheService != null) {
                     this.cacheService.download(downloadItem.uri, false, true, pendingIntent);
                  } else {
                     Intent musicCacheIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     musicCacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", downloadItem.uri);
                     musicCacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                     musicCacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", pendingIntent);
                     this.startService(musicCacheIntent);
                  }

                  getEventName();
                  this.getString(R.string.Audio39487_activity_title);
                  Analytics.trackEvent("Audio", "Play", "Audio39487");
               } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
         }
         break;
      // Download only, with AUTOPLAY false; it has the same eligibility tests as group 11.
      case 12:
         if(this.playlist != null) {
            AudioItem download = this.playlist.getItem(selectedItemId);
            if(download != null && download.isDownloadable() && !download.type.isLiveStream()) {
               if(this.cacheService != null) {
                  this.cacheService.downloadUrl(download.uri);
               } else {
                  Intent musicCacheIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  musicCacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", download.uri);
                  musicCacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                  this.startService(musicCacheIntent);
               }
            }
         }
         break;
      // Cancels a download only through a bound cache service; there is no intent fallback here.
      case 13:
         if(this.playlist != null && this.cacheService != null) {
            AudioItem cancelItem = this.playlist.getItem(selectedItemId);
            if(cancelItem != null) {
               this.cacheService.cancelDownload(cancelItem.uri);
            }
         }
         break;
      // Groups 14 and 15 both just play the chosen track and log a play event.
      case 14:
         this.playTrack(selectedItemId);
         getEventName();
         this.getString(R.string.Audio39487_activity_title);
         Analytics.trackEvent("Audio", "Play", "Audio39487");
         break;
      case 15:
         this.playTrack(selectedItemId);
         getEventName();
         this.getString(R.string.Audio39487_activity_title);
         Analytics.trackEvent("Audio", "Play", "Audio39487");
         break;
      // Pause and stop in groups 16 and 17 act only when the chosen track is the current one of
      // the playlist the service is playing; for any other row they do nothing.
      case 16:
         if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedItemId)) {
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
         }
         break;
      case 17:
         if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedItemId)) {
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
         break;
      // Resets a track's saved progress to 0. For the current track in the service, playback also
      // seeks to 0. The list is redrawn only when something was reset, which for a non-current
      // track needs a bound cache service.
      case 18:
         if(this.audioService != null && this.playlist != null) {
            boolean doRecycle = false;
            if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedItemId)) {
               this.audioService.startPosition = 0;
               this.audioService.setAutoResume(false);
               this.audioService.seekTo(0);
               if(this.cacheService != null) {
                  this.cacheService.setProgress(this.playlist.getUri(selectedItemId), 0);
               }

               doRecycle = true;
            } else if(this.cacheService != null) {
               this.cacheService.setProgress(this.playlist.getUri(selectedItemId), 0);
               doRecycle = true;
            }

            if(doRecycle) {
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         break;
      // Deletes the cached copy, directly through a bound cache service or else with a DELETE
      // intent.
      case 19:
         if(this.playlist != null) {
            AudioItem deleteItem = this.playlist.getItem(selectedItemId);
            if(deleteItem != null) {
               if(this.cacheService != null) {
                  this.cacheService.deleteCached(deleteItem.uri);
               } else {
                  Intent deleteIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", deleteItem.uri);
                  this.startService(deleteIntent);
               }
            }
         }
         break;
      default:
         return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * Second step of setting a sound: checks the storage permission. If granted, it sets the sound
    * at once and clears the pending state. If not, it asks, showing a rationale dialog first when
    * the system says one is due. The request code equals ringtoneType, which
    * onRequestPermissionsResult relies on.
    */
   private void requestRingtonePermission(int ringtoneType, int position) {
      this.pendingRequestCode = ringtoneType;
      this.pendingTrackIndex = position;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            String rationale = this.getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // which is the DialogInterface button id: -1 (positive) requests the permission
                  // with the pending code, and -2 (negative) or anything else clears the pending
                  // request.
                  switch(which) {
                  case -2:
                     Audio39487.this.pendingRequestCode = -1;
                     Audio39487.this.pendingTrackIndex = -1;
                     break;
                  case -1:
                     ActivityCompat.requestPermissions(Audio39487.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio39487.this.pendingRequestCode);
                     break;
                  default:
                     Audio39487.this.pendingRequestCode = -1;
                     Audio39487.this.pendingTrackIndex = -1;
                  }

               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio39487.this.pendingRequestCode = -1;
                  Audio39487.this.pendingTrackIndex = -1;
               }
            };
            this.showPermissionDialog(rationale, l, cancelListener);
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
         }
      } else {
         // Sound type 3 is passed to setAsSound as 4, while 1 and 2 pass through unchanged;
         // getRingtoneTypeName accepts only 1, 2 and 4.
         switch(ringtoneType) {
         case 1:
            this.setAsSound(position, 1);
            break;
         case 2:
            this.setAsSound(position, 2);
            break;
         case 3:
            this.setAsSound(position, 4);
         }

         this.pendingRequestCode = -1;
         this.pendingTrackIndex = -1;
      }

   }

   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setAsSound(this.pendingTrackIndex, 1);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setAsSound(this.pendingTrackIndex, 2);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setAsSound(this.pendingTrackIndex, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * First step when system settings cannot be written: explains why, then on OK opens the system
    * write-settings screen for this package with request code 50, which onActivityResult picks up.
    * Cancel or dismissal clears the pending request.
    */
   private void requestWriteSettingsPermission(int ringtoneType, int position) {
      this.pendingRequestCode = ringtoneType;
      this.pendingTrackIndex = position;
      String message = this.getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case -2:
               Audio39487.this.pendingRequestCode = -1;
               Audio39487.this.pendingTrackIndex = -1;
               break;
            case -1:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
               Audio39487.this.startActivityForResult(intent, 50);
               break;
            default:
               Audio39487.this.pendingRequestCode = -1;
               Audio39487.this.pendingTrackIndex = -1;
            }

         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio39487.this.pendingRequestCode = -1;
            Audio39487.this.pendingTrackIndex = -1;
         }
      };
      this.showPermissionDialog(message, l, cancelListener);
   }

   private boolean canWriteSettings() {
      // Before API level 23 there is no separate write-settings permission, so true is returned.
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   /**
    * Callback for every track info task. It clears the task and pending item, then on the main
    * thread replaces the progress dialog with the info dialog filled from the result, scrolled to
    * the top.
    */
   private void showTrackInfo(final AudioItem track, final StreamMetadata loadResult) {
      this.infoTask = null;
      this.pendingItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio39487.this.removeDialog(3);
               Audio39487.this.fillTrackInfo(track, loadResult);
               Audio39487.this.trackInfoScrollY = 0;
               Audio39487.this.showingTrackInfo = true;
               Audio39487.this.showDialog(2);
               // The event label depends on whether the URL differs from lastValidatedUrl.
               if(Audio39487.this.isNewTrackUrl(track.uri)) {
                  Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                  return;
               }

               Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
            }
         });
      }

   }

   private boolean isNewTrackUrl(String url) {
      // A null URL is never new; any other URL is new unless it equals lastValidatedUrl.
      return url != null && !url.equals(this.lastValidatedUrl);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               Audio39487.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Audio39487.this.showingTrackInfo = false;
            }
         }).create();
      case 3:
         ProgressDialog dialog = new ProgressDialog(this);
         dialog.setMessage(this.getString(R.string.getting_track_info));
         dialog.setIndeterminate(true);
         dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               // Only a running task is cancelled; without one, cancelling just closes the dialog.
               if(Audio39487.this.infoTask != null) {
                  Audio39487.this.infoTask.cancel(true);
                  Audio39487.this.infoTask = null;
                  Audio39487.this.pendingItem = null;
                  Audio39487.this.removeDialog(3);
               }

            }
         });
         return dialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleText.setText(this.trackInfoTitle);
               } else {
                  titleText.setText(this.getString(R.string.track_has_no_title));
               }
            }

            // Artist, album, year, stream info and description each show heading, line and text
            // when their string is non-empty and hide all three otherwise.
            View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
            View lineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(headingView != null) {
                  headingView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            headingView = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(headingView != null) {
                  headingView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            headingView = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(headingView != null) {
                  headingView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(headingView != null) {
                  headingView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            headingView = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  // The restored scroll offset is applied after layout through post, because
                  // scrolling before the text is laid out would have no effect.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio39487.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(headingView != null) {
                  headingView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         final AudioItem track = this.pendingItem;
         if(track != null) {
            // For a live stream with a new URL, a MetadataFetchTask runs on the URL; for one equal
            // to lastValidatedUrl, the dialog opens at once with StreamMetadata.empty(), which
            // fillTrackInfo treats as no metadata.
            if(track.type.isLiveStream()) {
               if(this.isNewTrackUrl(track.uri)) {
                  this.pendingItem = track;
                  TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                     @Override
                     public final void onTrackInfo(StreamMetadata loadResult) {
                        Audio39487.this.showTrackInfo(track, loadResult);
                     }
                  };
                  MetadataFetchTask task = new MetadataFetchTask(callback);
                  this.infoTask = task;
                  task.execute(new String[]{track.uri});
                  return;
               }

               this.showTrackInfo(track, StreamMetadata.empty());
               return;
            }

            this.pendingItem = track;
            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
               @Override
               public final void onTrackInfo(StreamMetadata loadResult) {
                  Audio39487.this.showTrackInfo(track, loadResult);
               }
            };
            // Asset tracks are read through an AssetFileDescriptor. The path is the playlist
            // folder, a slash and the uri, unless the folder is null or empty: folder audio and
            // uri a.mp3 give audio/a.mp3, and an empty folder gives a.mp3.
            if(track.isAsset()) {
               AssetInfoTask fileTask = new AssetInfoTask(callback);
               this.infoTask = fileTask;

               try {
                  String fileName = track.uri;
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  fileTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.infoTask = null;
                  this.pendingItem = null;
                  if(this.handler != null) {
                     this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audio39487.this.removeDialog(3);
                        }
                     });
                  }

                  return;
               }
            }

            // All other tracks go to FileMetadataTask with the uri string.
            FileMetadataTask fileTask = new FileMetadataTask(callback);
            this.infoTask = fileTask;
            fileTask.execute(new String[]{track.uri});
            return;
         }

         // With no pending item, as can happen after recreation, the progress dialog is removed
         // and an error event is logged.
         if(this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio39487.this.removeDialog(3);
               }
            });
         }

         Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
      }

   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Return from the write-settings screen opened with request code 50. If writing is now
      // allowed and a request is pending, the flow continues with the storage permission;
      // otherwise the request is dropped.
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
               this.requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   private boolean isPhoneCapable() {
      // A missing TelephonyManager counts as phone-capable; a phone type of 0 means no phone
      // radio.
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }

   /**
    * Checks external storage, playlist, index and stream type, then starts SetRingtoneService with
    * the item, the playlist folder and the sound type. Each failed check shows its own toast.
    */
   private void setAsSound(int position, int ringtoneType) {
      String extStorageState = Environment.getExternalStorageState();
      if("mounted".equals(extStorageState)) {
         if(this.playlist != null) {
            AudioItem soundItem = null;
            if(this.playlist.isValidIndex(position)) {
               soundItem = this.playlist.getItem(position);
            }

            if(soundItem != null) {
               if(soundItem.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               // Only the ringtone, type 1, needs a phone; notification and alarm sounds are
               // allowed on devices without one.
               if(!this.isPhoneCapable() && ringtoneType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", soundItem);
               intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               this.startService(intent);
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }

   }

   private String getRingtoneTypeName(int ringtoneType) {
      // 1 is ringtone, 2 notification sound and 4 alarm sound. 3 and any other value throw
      // IllegalArgumentException, so callers must map type 3 to 4 first.
      String name = "";
      switch(ringtoneType) {
      case 1:
         name = this.getString(R.string.ringtone);
         break;
      case 2:
         name = this.getString(R.string.notification_sound);
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      case 4:
         name = this.getString(R.string.alarm_sound);
      }

      return name;
   }

   /**
    * Builds the text from the title with album, artist and year in brackets, separated by commas
    * and with empty parts left out. Title Genesis 1 with album Torah and year 2000 gives Genesis 1
    * (Torah, 2000). Remote items add a space and the uri. Without a title only the uri is used,
    * and the result is wrapped in the listening_to string.
    */
   private String buildShareText(AudioItem it) {
      String text = "";
      if(it != null) {
         String label = it.title;
         if(label != null && label.length() > 0) {
            String album = it.album;
            String artist = it.artist;
            String year = it.year;
            boolean has_album = album != null && album.length() > 0;
            boolean has_artist = artist != null && artist.length() > 0;
            boolean has_year = year != null && year.length() > 0;
            if(has_album || has_artist || has_year) {
               label = label + " (";
               if(has_album) {
                  label = label + album;
                  if(has_artist) {
                     label = label + ", " + artist;
                  }

                  if(has_year) {
                     label = label + ", " + year;
                  }
               } else if(has_artist) {
                  label = label + artist;
                  if(has_year) {
                     label = label + ", " + year;
                  }
               } else if(has_year) {
                  label = label + year;
               }

               label = label + ")";
            }

            if(it.isRemote()) {
               if(label.length() > 0) {
                  label = label + " ";
               }

               label = label + it.uri;
            }

            text = label;
         } else {
            String uri = it.uri;
            if(uri != null && uri.length() > 0) {
               text = it.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, text);
   }

   /**
    * Routes the control buttons by view id. Play and the transport buttons go to the service as
    * intents; previous and next only move the local selection when the service is playing another
    * playlist or none.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startPosition = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               // Plays the playlist's current index, or 0 when there is no playlist.
               intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
               intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventName();
               this.getString(R.string.Audio39487_activity_title);
               Analytics.trackEvent("Audio", "Play", "Audio39487");
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               Intent pause = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(pause);
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               Intent stop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(stop);
            }
         } else if(id == R.id.prev) {
            // Previous and next use the service only when it is playing this playlist; otherwise
            // they move the local current index and redraw the list without starting playback.
            if(this.isPlayingPlaylist()) {
               Intent previous = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
               this.startService(previous);
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingPlaylist()) {
               Intent next = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(next);
            } else if(this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch(repeatMode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }

   }

   private void startRefreshAnimation() {
      // Without a menu item yet, the request is remembered in startProgressWhenReady for
      // onCreateOptionsMenu.
      if(this.refreshMenuItem != null) {
         MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }

   }

   private void stopRefreshAnimation() {
      if(this.refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Refreshes every control from the service. When this playlist is in the service, the seek bar
    * range becomes the track duration, position and times are shown, the progress loop is started
    * while playing, and a seek listener is attached. Otherwise everything resets to 0:00 and
    * no_track, the blink stops and the list is redrawn. Without a seek bar in the layout nothing
    * changes.
    */
   private void updatePlaybackControls() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is replaced by the now-playing text only when the title view must be
               // looked up again, no title was set yet, or the title is no_track, so an error
               // message shown by the receiver is kept.
               if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTitle(this.audioService.getNowPlayingText());
               }

               int millisec = this.audioService.getPosition();
               if(millisec != -1) {
                  this.seekBar.setProgress(millisec);
                  this.setCurrentTime(TimeFormatter.format(millisec));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }

               int duration = this.audioService.getDuration();
               if(duration != -1) {
                  this.setTotalTime(TimeFormatter.format(duration));
               } else {
                  this.setTotalTime("0:00");
               }

               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // Only user drags seek the service, and only while this playlist is still the one
            // playing, checked again because the listener runs later. The time label follows the
            // thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if(fromUser && Audio39487.this.audioService != null) {
                     if(Audio39487.this.isPlayingPlaylist()) {
                        Audio39487.this.audioService.seekTo(progress);
                     }

                     Audio39487.this.setCurrentTime(TimeFormatter.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

   }

   private void loadPlaylist(long maxAgeMilliseconds) {
      // The manager decides from MAX_AGE_MILLISECS whether the saved file is usable and answers
      // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands on the latter.
      Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.action.LOAD", null, this, Audio39487_PlaylistManager.class);
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39487_playlist.json");
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      this.startService(intent);
   }

   private void savePlaylist() {
      Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.action.SAVE", null, this, Audio39487_PlaylistManager.class);
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39487_playlist.json");
      // The playlist is passed through the manager's static current playlist, which must be set
      // before the service handles the SAVE intent.
      Audio39487_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   private void updatePlayButtons(boolean playing) {
      // Pause is shown and play hidden only when playing is true and the service holds this
      // playlist; in every other case play is shown.
      boolean show = false;
      if(playing && this.isPlayingPlaylist()) {
         show = true;
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(show) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(show) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      // Only SHUFFLE turns the icon primary; SEQUENTIAL and any other mode reset the drawable and
      // use the secondary color.
      ImageButton btn = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(btn != null) {
         switch(mode) {
         case SEQUENTIAL:
            btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            btn.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            btn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            btn.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      // ONE_TRACK swaps in the repeat-one drawable; both repeat modes use the primary color and
      // OFF uses the secondary one.
      ImageView btn = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(btn != null) {
         switch(mode) {
         case OFF:
            btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            btn.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            btn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            btn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            btn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            btn.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   private void showToast(String s) {
      // One Toast is reused and its text replaced, so quick repeated taps update a single toast
      // instead of queueing several.
      if(s != null && s.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(s);
            this.toast.show();
         }
      }

   }

   private void setTotalTime(String time) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(time);
      }

   }

   private void setCurrentTime(String time) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(time);
      }

   }

   private void setTitle(String title) {
      // statusText is set even when the title view cannot be found, so the text still survives in
      // saved state.
      this.statusText = title;
      if(this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(title);
      }

   }

   private void stopTitleBlink() {
      // The time label is made visible here because the blink may have stopped while it was
      // hidden.
      if(this.titleBlinker != null && this.currentTimeView != null) {
         this.titleBlinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   private boolean cacheFileExists(String fileName) {
      // True only with a bound cache service and a non-empty name whose path, as built by the
      // cache service, exists on disk.
      return this.cacheService != null && fileName != null && fileName.length() > 0 && (new File(this.cacheService.getFilePath(fileName))).exists();
   }

   /**
    * With metadata, the title becomes the item title, a blank line, then the stream title. The
    * result is compared with StreamMetadata.empty() by reference. Artist, album and year are always
    * cleared, so those sections stay hidden.
    */
   private void fillTrackInfo(AudioItem track, StreamMetadata loadResult) {
      if(loadResult != null && loadResult != StreamMetadata.empty()) {
         // The line separator is the platform's, used both between the item and stream titles and
         // between the stream info lines.
         String crlf = System.getProperty("line.separator");
         if(loadResult.getSongTitle().length() > 0) {
            this.trackInfoTitle = track.title + crlf + crlf + loadResult.getSongTitle();
         } else {
            this.trackInfoTitle = track.title;
         }

         // A non-zero status selects the online text, 0 the offline one; listener counts and
         // bitrate are formatted into their own lines.
         this.trackInfoShoutcast = new StringBuilder()
               .append(this.getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(crlf)
               .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners))).append(crlf)
               .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(loadResult.peakListeners))).append(crlf)
               .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(loadResult.maxListeners))).append(crlf)
               .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(loadResult.bitrate))).toString();
      } else {
         this.trackInfoTitle = track.title;
         this.trackInfoShoutcast = "";
      }

      // The description always comes from the track, whether or not metadata was found.
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = track.description;
   }

   private void resetProgress() {
      // Resets only the view; the service's position is unchanged.
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   private void startTitleBlink() {
      if(this.titleBlinker != null) {
         this.titleBlinker.start();
      }

   }

   // Hands the given playlist to the service, keeping the service's current track selected.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Does nothing without a service or a new playlist. When the service's playlist is not equal
      // to this activity's, it continues only if it is the same playlist. The service's current
      // item is then located in the new list, first as an item and then by uri, and made current
      // if that index is valid.
      if(this.audioService != null && newPlaylist != null) {
         Playlist current = this.audioService.getPlaylist();
         if(current != null) {
            Playlist.checkState();
            if(!current.isEqualTo(this.playlist)) {
               if(!current.isSamePlaylist(newPlaylist)) {
                  return;
               }

               int index = current.getCurrentIndex();
               // The stored index is trusted only while it still points at the service's current
               // item; otherwise the search above takes over. A null current item leaves index -1,
               // which isValidIndex rejects.
               if(index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The player state is copied from the service, so the new list reports the same state
            // as the running player.
            newPlaylist.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         // startPosition is reset to 0 after every hand-off.
         this.audioService.startPosition = 0;
      }

   }

   private void updateModeIcons() {
      this.updateShuffleIcon(this.getShuffleMode());
      this.updateRepeatIcon(this.getRepeatMode());
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's
         // current playlist with the stored modes; NOT_LOADED starts an expansion; SAVED is
         // ignored; ERROR is looked up by status name.
         String action = intent.getAction();
         boolean updateService = true;
         if("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The service is given the new playlist directly only when it exists and holds no
            // playlist or the same one; a different playlist it is playing stays untouched.
            // Because a null service sets the flag false, the later setPlaylist call cannot run
            // without a service.
            if(Audio39487.this.audioService == null || Audio39487.this.audioService.getPlaylist() != null && !Audio39487.this.audioService.getPlaylist().isSamePlaylist(Audio39487.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio39487.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio39487.this.getShuffleMode();
            Playlist loadedPlaylist = Audio39487_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               Audio39487.this.playlist = loadedPlaylist;
               Audio39487.this.playlist.repeatMode = repeatMode;
               Audio39487.this.playlist.shuffleMode = shuffleMode;
               Audio39487.this.syncServicePlaylist(Audio39487.this.playlist);
               Audio39487.this.refreshTrackList();
               Audio39487.this.updateModeIcons();
               // A freshly loaded list is saved again at once, through the manager's static
               // current playlist.
               Audio39487.this.savePlaylist();
               if(updateService) {
                  Audio39487.this.audioService.setPlaylist(Audio39487.this.playlist);
                  Audio39487.this.audioService.startPosition = 0;
               }

               Audio39487.this.updatePlaybackControls();
               if(Audio39487.this.audioService != null && Audio39487.this.isPlayingPlaylist() && Audio39487.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audio39487.this.startTitleBlink();
               }
            }
         } else if("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A missing or expired saved file leads to a full expansion, with its spinner.
            Audio39487.this.expandPlaylist();
         } else if("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio39487.this.audioService == null || Audio39487.this.audioService.getPlaylist() != null && !Audio39487.this.audioService.getPlaylist().isSamePlaylist(Audio39487.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio39487.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio39487.this.getShuffleMode();
            Playlist loadedPlaylist = Audio39487_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               Audio39487.this.playlist = loadedPlaylist;
               Audio39487.this.playlist.repeatMode = repeatMode;
               Audio39487.this.playlist.shuffleMode = shuffleMode;
               Audio39487.this.syncServicePlaylist(Audio39487.this.playlist);
               Audio39487.this.refreshTrackList();
               Audio39487.this.updateModeIcons();
               if(updateService) {
                  Audio39487.this.audioService.setPlaylist(Audio39487.this.playlist);
                  Audio39487.this.audioService.startPosition = 0;
               }
            }

            Audio39487.this.stopRefreshAnimation();
         } else if(!"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39487.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
            if(status != null) {
               // PlaylistStatus.valueOf throws for a name that is not a PlaylistStatus constant. ERROR_EXPANDING
               // stops the spinner; load and save errors change nothing on screen.
               PlaylistStatus s = PlaylistStatus.valueOf(status);
               switch(s) {
               case ERROR_SAVING:
                  return;
               case ERROR_LOADING:
                  return;
               case ERROR_EXPANDING:
                  Audio39487.this.stopRefreshAnimation();
                  break;
               default:
                  break;
               }
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Every broadcast is ignored unless the service is playing this activity's playlist, so
         // another section's playback does not move these controls.
         String action = intent.getAction();
         if(!Audio39487.this.isPlayingPlaylist()) {
            return;
         }

         if("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
            intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            // valueOf throws for a missing or unknown state name. Preparing sets the title and
            // shows pause with a zero position, Stopped resets progress and clears the title
            // unless it is no_track, Playing refreshes all controls, and Paused shows play and
            // starts the blink.
            switch(AudioService.PlaybackState.valueOf(state)) {
            case Preparing:
               if(Audio39487.this.audioService != null) {
                  Audio39487.this.setTitle(Audio39487.this.audioService.getNowPlayingText());
               }

               Audio39487.this.updatePlayButtons(true);
               Audio39487.this.stopTitleBlink();
               if(Audio39487.this.seekBar != null) {
                  Audio39487.this.seekBar.setProgress(0);
               }

               Audio39487.this.setCurrentTime("0:00");
               break;
            case Stopped:
               Audio39487.this.resetProgress();
               Audio39487.this.updatePlayButtons(false);
               Audio39487.this.stopTitleBlink();
               if(Audio39487.this.statusText != null && !Audio39487.this.statusText.equals(Audio39487.this.getString(R.string.no_track))) {
                  Audio39487.this.setTitle("");
               }
               break;
            case Playing:
               Audio39487.this.updatePlaybackControls();
               Audio39487.this.updatePlayButtons(true);
               Audio39487.this.stopTitleBlink();
               break;
            case Paused:
               Audio39487.this.updatePlayButtons(false);
               Audio39487.this.startTitleBlink();
               break;
            default:
               break;
            }

            // After any state change the list is redrawn, so row indicators follow the player.
            RecyclerView.Adapter playlistAdapter = Audio39487.this.trackList.getAdapter();
            if(playlistAdapter != null) {
               playlistAdapter.notifyDataSetChanged();
            }
         } else if("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
            if(Audio39487.this.seekBar != null) {
               int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
               Audio39487.this.seekBar.setProgress(position);
               Audio39487.this.setCurrentTime(TimeFormatter.format(position));
            }
         } else if("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // An empty or missing text becomes no_track. While the service is stopped and a title
            // other than no_track is showing, new text is replaced by an empty title.
            String nowPlaying = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
            if(nowPlaying != null && nowPlaying.length() != 0) {
               if(Audio39487.this.audioService != null && Audio39487.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio39487.this.statusText != null && !Audio39487.this.statusText.equals(Audio39487.this.getString(R.string.no_track))) {
                  nowPlaying = "";
               }
            } else {
               nowPlaying = Audio39487.this.getString(R.string.no_track);
            }

            Audio39487.this.setTitle(nowPlaying);
         } else if(!"com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action) && "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Audio39487.this.setTitle(errorMessage);
            }
         }

      }
   }

   // Brings the cache states of the playlist's items in line with the cached files and the player.
   final class PlaylistCacheTask extends AsyncTask {
      /**
       * Must be set before execute, since doInBackground reads the playlist, services and
       * cacheFileExists through it.
       */
      Audio39487 activity;

      @Override
      protected final void onPostExecute(Object o) {
         Boolean touched = (Boolean)o;
         if(!this.isCancelled() && touched && this.activity.trackList != null) {
            RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = this.activity.playlist;
         boolean touched = false;
         if(playlist != null && this.activity.cacheService != null) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if(this.activity.audioService != null) {
               boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               // When the service plays another playlist, AudioItem.empty() stands in for its
               // current item when testing which row is current.
               AudioItem currentItem = samePlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
               int count = this.activity.playlist.size();
               touched = false;

               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String url = item.uri;
                     boolean isCurrent = item.isSameAs(currentItem);
                     // A cached entry whose file is gone, or whose cache is disabled, is unmarked.
                     // A DOWNLOADED entry not yet marked is marked saved if its file exists, and
                     // reset to NONE otherwise.
                     if(this.activity.cacheService.containsItem(url)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                        if(cacheItem.cached) {
                           if(!(cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName))) {
                              this.activity.cacheService.setSaved(url, false);
                              touched = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                              this.activity.cacheService.setSaved(url, true);
                           } else {
                              this.activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                           }

                           touched = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // With auto-download on, a QUEUED downloadable non-stream item is
                        // downloaded. Otherwise a row still shown as PLAYING or STREAMING that is
                        // not the current track of this playlist is set to STOPPED.
                        if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if(item.isDownloadable() && !item.type.isLiveStream()) {
                              this.activity.cacheService.downloadUrl(item.uri);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                           this.activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                           touched = true;
                        }
                     }

                     // The current track's entry follows the player: STREAMING or PLAYING while
                     // playing, PAUSED while paused, and unchanged when stopped, which skips the
                     // touched flag.
                     if(samePlaylist && isCurrent) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                           } else {
                              this.activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                           }
                        } else {
                           if(!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           this.activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                        }

                        touched = true;
                     }
                  }
               }
            } else {
               // Without the audio service only the cached-file checks run; play states are left
               // as they are.
               int count = this.activity.playlist.size();
               touched = false;

               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String url = item.uri;
                     if(this.activity.cacheService.containsItem(url)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                        if(cacheItem.cached) {
                           if(cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                              continue;
                           }

                           this.activity.cacheService.setSaved(url, false);
                        } else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                              this.activity.cacheService.setSaved(url, true);
                           } else {
                              this.activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                           }
                        }

                        touched = true;
                     }
                  }
               }
            }
         } else if(this.activity.playlist != null) {
            AudioCacheService service = this.activity.cacheService;
         }

         // The Boolean is boxed for the untyped AsyncTask result that onPostExecute casts back.
         return new Boolean(touched);
      }

      @Override
      protected final void onCancelled() {
      }
   }
}
