/*
 * Presents a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback by binding to AudioService and sending it action
 * intents. The playlist is either built straight from string-array resources in onCreate or, when
 * it is expandable, loaded or expanded by Audio39555_PlaylistManager, whose broadcasts reach
 * PlaylistManagerReceiver and replace currentPlaylist. onStart binds the player and cache services
 * and registers three local broadcast receivers, and onStop saves playlist state, unbinds and
 * unregisters them, so every service-dependent path must tolerate audioService or cacheService
 * being null. AudioServiceReceiver keeps the title, seek bar, play/pause buttons and blinking
 * elapsed time in step with playback, while context-menu entries share tracks, set ringtones after
 * a permission chain, manage downloads or fetch track metadata through a pair of managed dialogs.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's row-tap
 * and context-menu listener. Context-menu items carry the track position as their item id and the
 * action as their group id, which onContextItemSelected decodes.
 */
public class Audio39555 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {
  private static boolean enabled = true;
  /**
   * Static, so one helper is shared by every instance of this activity; isAdEnabled asks it about
   * the "none" key.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  private int controlsColor;
  /**
   * Last text passed to setTrackTitle, kept even when no title view exists yet. It is saved across
   * recreation and compared with the no_track string to decide whether a new title may overwrite
   * it.
   */
  private String statusText;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private CacheSyncTask cacheSyncTask;
  /**
   * serviceBinding is raised before bindService and serviceBound when the connection arrives;
   * onStart checks both so a bind already in flight is not requested twice, and onStop clears both
   * after unbinding.
   */
  private boolean serviceBinding = false;
  private boolean serviceBound = false;
  private boolean cacheBound;
  private boolean retaining;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Records that the refresh spinner was asked for before the refresh menu item existed;
   * onCreateOptionsMenu replays startRefresh when it finds this set.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; true only for expandable playlists.
   */
  private boolean needRefresh;
  private boolean playlistExpandable;
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  /**
   * Null whenever the menu has not been built or needRefresh removed the item, which startRefresh
   * and stopRefresh both check.
   */
  private MenuItem refreshItem;
  private Playlist currentPlaylist;
  private MetadataLoader metadataLoader;
  /**
   * True while the track-info dialog is up; its OK and cancel handlers clear it, and
   * onSaveInstanceState stores it so the dialog's contents survive recreation.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Vertical scroll of the track-info description, captured in onSaveInstanceState and reapplied
   * by a posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose metadata is being fetched. Task callbacks compare their item to this field by
   * identity, so clearing or replacing it makes a late result be dropped.
   */
  AudioItem gettingTrackInfo;
  TrackInfoTask trackInfoTask;
  /**
   * URI of the last live stream whose metadata fetch returned null; isNewUrl compares against it
   * so that stream is not queried again. It is volatile so a write from the fetch callback is seen
   * by other threads, and it is carried across recreation in the saved state.
   */
  volatile String lastBad7Html;
  /**
   * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
   */
  private static final int DLG_TRACK_INFO = 2;
  private static final int DLG_GETTING_TRACK_INFO = 3;
  /**
   * Permission request codes. The three storage codes are passed through requestStorage and
   * onRequestPermissionsResult, where 1, 2 and 3 become ringtone types 1, 2 and 4.
   */
  private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
  private static final int REQUEST_STORAGE_FOR_NOTIFICATION = 2;
  private static final int REQUEST_STORAGE_FOR_ALARM = 3;
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * Context-menu group ids; the group selects the action in onContextItemSelected while the item
   * id holds the track position. Ringtone, notification, alarm and share reuse the values 1 to 4.
   */
  private static final int MENU_TRACK_INFO = 6;
  private static final int MENU_QUEUE_DOWNLOAD = 11;
  private static final int MENU_DOWNLOAD = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_PLAY = 14;
  private static final int MENU_PLAY_WHEN_AVAILABLE = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_REWIND = 18;
  private static final int MENU_DELETE = 19;
  private static final int MENU_RINGTONE = 1;
  private static final int MENU_NOTIFICATION = 2;
  private static final int MENU_ALARM = 3;
  private static final int MENU_SHARE = 4;
  /**
   * Passed to AudioLabels.getLabel for the fallback share text when no track text can be built.
   */
  int trackType = -1;
  /**
   * Request code and track position kept across a permission dialog or the system write-settings
   * screen; -1 in either means nothing is pending.
   */
  private int pendingPermission = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Overwritten by applyColors in onCreate; the indicator methods tint with primaryColor when a
   * mode is active and secondaryColor when it is off.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * All three start false, so onCreateTrackContextMenu adds no ringtone, notification or alarm
   * entries and onContextItemSelected ignores those groups.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareContextEnabled = true;
  private boolean showShareAction = true;
  /**
   * Flipped on every blink tick to alternate the elapsed-time label between visible and invisible.
   */
  private boolean blinkState = false;
  /**
   * Constructed with the activity, so runnables posted to it run on the main thread; showTrackInfo
   * and the asset-error path use it to touch dialogs.
   */
  private final Handler handler = new Handler();
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  private TextView titleView;
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
   * onServiceConnected and updateList first sees both a playlist and a service consumes it and
   * resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Set false in onCreate; when true, onServiceConnected or updateList starts track 0 under the
   * same stopped-or-paused-elsewhere rule as autoPlayTrack.
   */
  private boolean autoPlayPending;
  /**
   * Receives the AudioService instance through the binder's serviceRef, then reconciles playlists,
   * runs any pending auto-play and shows the current modes.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The service's own playlist and state are read through this reference everywhere else in
      // the activity.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Runs before the playlist handoff below, so the controls first reflect whatever the service
      // was already playing.
      refreshControls();

      // Blink the elapsed time while this playlist is paused.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null)
          blinkTimer.start();
      }

      /*
       * Give the service our playlist if it has none (or an empty one);
       * adopt the service's copy when it matches ours.
       */
      if (currentPlaylist != null && audioService != null) {
        // An empty service playlist receives ours; if the service already holds the same playlist,
        // ours is replaced by the service's object so both share one current index and state. A
        // different non-empty playlist is left alone.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(currentPlaylist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
          currentPlaylist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          // Points the list rows at the shared object so their highlighted track follows the
          // service.
          PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }
        // Auto-play never interrupts playback: it starts only if the service is stopped, or paused
        // on a different playlist. Example: AutoPlayTrack 3 with the service paused on this same
        // playlist leaves it paused, yet the request is still discarded.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist())))
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Show the current shuffle and repeat modes.
      updateShuffleIndicator(shuffleMode());
      updateRepeatIndicator(repeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * Binds the cache service that tracks download and progress state for each URI.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      // Merges the older shared cache file first, then directs further records to this activity's
      // own cache file; setCurrentFile must come after the merge so merged entries land in the
      // right file.
      cacheService.mergeAndDelete("audio_cache.dat");
      cacheService.setCurrentFile("Audio39555_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // Clearing the loader on disconnect stops metadata loading from using a service that is
      // gone.
      metadataLoader = null;
    }
  };
  /**
   * Each tick toggles the elapsed-time label; starting from blinkState false, the first tick hides
   * it, the second shows it, and so on. stopBlink stops the timer and forces the label visible so
   * it is never left hidden.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkState)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });
  /**
   * Updates the seek bar and elapsed time from the service once a second, rescheduling itself only
   * while the service reports playing, so pausing or stopping ends the loop. onStop nulls seekBar,
   * which also ends it.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null)
        return;
      if (seekBar == null)
        return;

      // -1 means the service has no position, in which case the label shows 0:00.
      int progress = audioService.getPosition();
      if (progress != -1) {
        seekBar.setProgress(progress);
        setCurrentTime(TimeFormatter.format(progress));
      }
      else {
        seekBar.setProgress(progress);
        setCurrentTime("0:00");
      }

      //  Schedule next update.
      if (audioService.isPlaying())
        seekBar.postDelayed(progressRunnable, 1000L);
    }
  };

  @Override
  protected final boolean isAdEnabled()
  {
    return activityHelper.isEnabled(this, "none");
  }

  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio39555_activity_title);
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds the controls, restores saved dialog and refresh state, then chooses how the playlist is
   * obtained: a background load for expandable playlists, a direct build otherwise, or nothing
   * while the playlist manager is already busy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio39555_activity_title);

    // The controls layout is swapped into the stub at runtime; an inflated id of -1 (View.NO_ID)
    // lets the inflated root keep the id from its own layout.
    ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicStub != null) {
      musicStub.setLayoutResource(R.layout.music_controls);
      musicStub.setInflatedId(-1);
      View musicControls = musicStub.inflate();
      if (musicControls == null)
        musicStub.setVisibility(View.GONE);
    }

    // The buttons are cached in fields because setPlayPauseVisible toggles their visibility
    // repeatedly.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton ib = (ImageButton) findViewById(R.id.prev);
    if (ib != null)
      ib.setOnClickListener(this);

    ib = (ImageButton) findViewById(R.id.next);
    if (ib != null)
      ib.setOnClickListener(this);

    ib = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (ib != null)
      ib.setOnClickListener(this);

    ib = (ImageButton) findViewById(R.id.indicator_repeat);
    if (ib != null)
      ib.setOnClickListener(this);

    recycler = (RecyclerView) findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    // showingInfo becomes true if either the info dialog or the fetch dialog was open, which later
    // changes the playlist load age.
    boolean showingInfo = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingInfo = showingTrackInfo;
      lastBad7Html = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfo != null)
        showingInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Puts the previous title back on screen at once, before any service connection arrives.
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // The auto-play extra is read only on a fresh launch, so recreating the activity after
    // rotation does not start the track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // When the manager is idle, expandable playlists are requested from it and others are built
    // here from the track arrays, with list and shuffle state coming from preferences.
    if (!Audio39555_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio39555_track_types, R.array.Audio39555_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // The load uses a one-day maximum age normally and 0 while track info is shown or being
        // fetched.
        long maxAge = 0;

        // Load with a one-day maximum age unless track info is being shown
        // or fetched.
        if (!showingTrackInfo && !showingInfo)
          maxAge = DateUtils.DAY_IN_MILLIS;
        requestPlaylistLoad(maxAge);
      }
      else {
        // Non-expandable path: every track comes from the four parallel string arrays and the list
        // is shown immediately without any manager round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio39555/playlist_342287_214224_39555";
        Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio39555_track_files, R.array.Audio39555_track_titles, R.array.Audio39555_track_descriptions, R.array.Audio39555_track_types);
        tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
        tracks.shuffleMode = shuffleMode();
        tracks.repeatMode = repeatMode();
        tracks.ownerClassName = getClass().getName();
        currentPlaylist = tracks.build();
        updateList();
      }
    }
    else {
      // The manager is already loading or expanding; its broadcast will deliver the playlist, so
      // only the flags are recomputed on a fresh start and the spinner is shown if an expand is
      // underway.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio39555_track_types, R.array.Audio39555_track_files);
        needRefresh = playlistExpandable;
      }
      if (Audio39555_PlaylistManager.isExpanding(this))
        startRefresh();
    }

    // Make the volume buttons adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The rotation is stored once here.
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();

    // -1 asks applyColors to take the control color from the toolbar theme.
    applyColors(-1);
  }

  // -1 takes the control color from the toolbar theme.
  private void applyColors(int primary)
  {
    if (primary == -1) {
      int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0)
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
    }
    else {
      primaryColor = primary;
    }
    // Falls back to the primary color when no toolbar theme exists.
    secondaryColor = primaryColor;
    int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0)
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, toolbarThemeId), primaryColor);

    ImageView iv = (ImageView) findViewById(R.id.play);
    if (iv != null)
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    iv = (ImageView) findViewById(R.id.pause);
    if (iv != null)
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null)
      tv.setTextColor(primaryColor);

    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null)
      tv.setTextColor(primaryColor);

    iv = (ImageView) findViewById(R.id.prev);
    if (iv != null)
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    iv = (ImageView) findViewById(R.id.next);
    if (iv != null)
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    iv = (ImageView) findViewById(R.id.indicator_shuffle);
    if (iv != null)
      iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    iv = (ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null)
      iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null)
      tv.setTextColor(primaryColor);
  }

  /**
   * A primary of -1 leaves the controls background unchanged; the accent is always passed to
   * applyColors, so an accent of -1 again means the toolbar theme color.
   */
  @Override
  protected final void applyThemeColors(int primary, int accent) {
    if (primary != -1) {
      controlsColor = primary;
      LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
      if (ll != null)
        ll.setBackgroundColor(controlsColor);
    }
    applyColors(accent);
  }

  /**
   * Evaluates to "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Binds both services and registers receivers; each step is guarded by a field that onStop
   * resets, so repeated start and stop cycles stay balanced.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START",
          null,
          this,
          AudioService.class);
      // Player type 0 is sent with the START action; the same extra value is used for every play
      // request in this activity.
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Local broadcasts from the audio service cover state, now-playing text, position, track
    // change and error; AudioServiceReceiver handles all but track change.
    if (audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
    }

    // Playlist manager results (loaded, not loaded, saved, expanded and error) drive
    // currentPlaylist and the refresh spinner through PlaylistManagerReceiver.
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39555.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39555.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39555.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
    }

    // Runs even before any service binds; with audioService null it shows the idle state.
    refreshControls();
  }

  /**
   * Coming back from being stopped, an expanded status triggers a new expansion and a saved status
   * reloads with a one-day maximum age; other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio39555_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Saving here stores the list scroll and current track each time the activity leaves the
   * foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePosition();
    retaining = false;
  }

  @Override
  public final void reloadAds() {
    super.reloadAds();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Hands the playlist to the manager for saving unless it is already saving or expanding, then
   * cancels the cache sync, unbinds, unregisters and stops the spinner.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Audio39555_PlaylistManager.isSavingOrExpanding(this))
      savePlaylistState();

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Nulling the cached views forces the next refreshControls and setTrackTitle to look them up
    // again, and makes progressRunnable return at once so its update loop ends.
    titleView = null;
    seekBar = null;
    stopRefresh();
  }

  /**
   * Cancelling the task and clearing gettingTrackInfo means any callback that still arrives fails
   * the identity check and does nothing.
   */
  @Override
  protected void onDestroy()
  {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfo = null;
    audioService = null;
    blinkTimer.stop();
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys here must match those read in onCreate. The scroll offset is refreshed from the live
   * scroll view only while the info dialog is showing; otherwise the last stored offset is
   * written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (gettingTrackInfo != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    outState.putString("LastBad7Html", lastBad7Html);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Puts a track-less playlist carrying path, modes and owner into the manager's static slot, then
   * asks the manager to expand it from the four resource arrays and save the result to the JSON
   * file. The spinner runs until the expanded or error broadcast arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39555.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio39555_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio39555/playlist_342287_214224_39555";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = shuffleMode();
    expander.repeatMode = repeatMode();
    expander.ownerClassName = getClass().getName();
    Audio39555_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39555_track_files);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39555_track_titles);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39555_track_descriptions);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39555_track_types);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39555_playlist.json");
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefresh();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, restores the scroll
   * position saved by savePosition, and then runs any pending auto-play if a service is bound.
   */
  private void updateList()
  {
    if (recycler == null)
      return;

    if (recycler.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this,
          this,
          this,
          currentPlaylist,
          R.layout.audio_list_row_audio39555);
      recycler.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(currentPlaylist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      // Defaults to the top row when nothing has been saved yet.
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }

    if (currentPlaylist != null && audioService != null) {
      // Same rule as in onServiceConnected: play only when the service is stopped or paused on
      // another playlist, and discard the request either way.
      if (autoPlayTrack >= 0) {
        boolean matchingList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !matchingList))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else {
        // With nothing to auto-play this returns before touching autoPlayPending.
        if (!autoPlayPending)
          return;
        boolean matchingList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !matchingList))
          playTrack(0);
      }
      autoPlayPending = false;
    }
  }

  /**
   * Negative positions, which the adapter can report for unplaced rows, are ignored.
   */
  @Override
  public final void onTrackClick(int position) {
    if (position < 0)
      return;

    playTrack(position);

    getEventName();
    getString(R.string.Audio39555_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio39555");
  }

  /**
   * Marks the row as current, then hands the whole playlist to the service and starts the chosen
   * index with a play intent. It needs a bound service and an adapter row at that index; otherwise
   * only the playlist's index changes. A fresh bind is made if the service dropped.
   */
  private void playTrack(int index)
  {
    if (currentPlaylist != null)
      currentPlaylist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(currentPlaylist);
      audioService.startPosition = 0;

      // Playback is started below through the service intent.
      audioService.setAutoResume(false);

      Intent intent = new Intent(audioService.getPlayAction(),
          null,
          this,
          audioService.getClass());
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
      startService(intent);
      // Forces refreshControls to look the title view up again and to accept the service's
      // now-playing text.
      titleView = null;

      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshControls();
      }
    }
  }

  /**
   * Mode settings live in a shared preferences file, separate from the activity-private
   * preferences that savePosition writes.
   */
  private SharedPreferences prefs()
  {
    return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service and to this playlist, updates the indicator, and commits it
   * synchronously so the next repeatMode() read returns it. A null or empty toast text shows
   * nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (currentPlaylist != null)
      currentPlaylist.repeatMode = mode;
    updateRepeatIndicator(mode);

    SharedPreferences prefs = prefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  /**
   * Shuffles our playlist, then shuffles the service's playlist only if its order now differs from
   * ours. When the service holds the same object, as after onServiceConnected adopts it, the first
   * shuffle already changed both and the order check prevents a second shuffle.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
  {
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        currentPlaylist.shuffle();
    }
    Playlist p = audioService != null ? audioService.getPlaylist() : null;
    if (p != null) {
      p.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean reshuffle = currentPlaylist != null ? !p.hasSameOrder(currentPlaylist) : true;
        if (reshuffle)
          p.shuffle();
      }
    }
    updateShuffleIndicator(mode);

    SharedPreferences prefs = prefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  /**
   * Reads the saved name with OFF as the default, so a mode is always found while preferences
   * exist; Enum.valueOf throws IllegalArgumentException for an unknown stored name. The playlist
   * and service fallbacks are reached only if preferences are unavailable.
   */
  private Playlist.RepeatMode repeatMode()
  {
    SharedPreferences prefs = prefs();
    String modeName = null;
    Playlist.RepeatMode mode = null;
    if (prefs != null) {
      modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeName);
    }
    if (mode == null) {
      if (currentPlaylist != null)
        mode = currentPlaylist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same scheme as repeatMode, with SEQUENTIAL as default and the PLAYLIST_MODE key.
   */
  private Playlist.ShuffleMode shuffleMode()
  {
    SharedPreferences prefs = prefs();
    String modeName = null;
    Playlist.ShuffleMode mode = null;
    if (prefs != null) {
      modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeName);
    }
    if (mode == null) {
      if (currentPlaylist != null)
        mode = currentPlaylist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Stores the first fully visible row (or 0 when none is, which the layout manager reports as -1)
   * for updateList to scroll back to, plus the playlist's player state and current index.
   */
  private void savePosition()
  {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1)
        index = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (currentPlaylist != null) {
            editor.putString("playerState", currentPlaylist.playerState.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Pins the share action to the bar or removes it, and keeps the refresh item only when
   * needRefresh is set, replaying a spinner request that arrived before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        startRefresh();
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(menuInflater, menu);
  }

  /**
   * Checks the radio items from the saved modes each time the menu opens; any shuffle mode other
   * than SEQUENTIAL checks the "on" item.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode mode = shuffleMode();
        int id = R.id.shuffle_mode_off;
        if (mode != Playlist.ShuffleMode.SEQUENTIAL)
          id = R.id.shuffle_mode_on;
        shuffleItem = shuffleMenu.findItem(id);
        if (shuffleItem != null)
          shuffleItem.setChecked(true);
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode mode = repeatMode();
        int id = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        repeatItem = repeatMenu.findItem(id);
        if (repeatItem != null)
          repeatItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean r = false;
    switch (item.getItemId())
    {
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      // Repeat choices take effect only when a playlist exists; otherwise the item goes on to the
      // superclass.
      case R.id.repeat_mode_off:
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          r = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          r = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          r = true;
        }
        break;

      // Stops playback through the service's stop action and reports the item handled even without
      // a service.
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null,
              this,
              audioService.getClass());
          startService(intent);
        }
        r = true;
        break;

      // Stores the list position, then re-expands the playlist from the resource arrays; the
      // expanded broadcast later replaces currentPlaylist.
      case R.id.refresh: {
        savePosition();
        expandPlaylist();
        getEventName();
        getString(R.string.Audio39555_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio39555");
        Analytics.trackEvent("Audio", "Refresh", null);
        r = true;
        break;
      }

      // Share text priority: the service's now-playing text (unless it is the no_track
      // placeholder) plus the URI for remote items, otherwise the playlist's current item via
      // listeningText, otherwise a generic label for trackType. Example: now-playing "T" on a
      // remote item with uri "U" gives listening_to("T") followed by " U".
      case R.id.share: {
        String listening = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            listening = getString(R.string.listening_to, title);
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.isRemote()) {
            if (listening.length() > 0)
              listening += " ";
            listening += current.uri;
          }
        }
        else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
          listening = listeningText(currentPlaylist.getCurrentItem());
        }
        if (listening.length() == 0)
          listening = getString(R.string.listening_to, AudioLabels.getLabel(this, trackType));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, listening);
        startActivity(intent);
        r = true;
        break;
      }

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        r = true;
        break;
    }

    if (r || super.onOptionsItemSelected(item))
      return true;
    else
      return false;
  }

  /**
   * True only when both a service and a playlist exist and the service holds the same playlist;
   * controls and broadcasts are gated on this.
   */
  private boolean isPlayingThisPlaylist() {
    boolean r = false;
    if (audioService != null && currentPlaylist != null)
      r = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    return r;
  }

  /**
   * Builds the per-row menu; each entry's item id is the row position so onContextItemSelected can
   * find the track. Out-of-range rows get no menu.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (currentPlaylist == null)
      return;
    if (!currentPlaylist.isValidIndex(position))
      return;

    AudioItem current = currentPlaylist.getItem(position);
    if (current != null) {
      menu.setHeaderTitle(current.title);
      menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // Ringtone entry also needs a phone radio; see isPhone.
    if (ringtoneAllowed && isPhone())
      menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    if (notificationAllowed)
      menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
    if (alarmAllowed)
      menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
    if (shareContextEnabled)
      menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
  }

  /**
   * Decodes position from the item id and action from the group id; an item id of -1 belongs to
   * another menu and goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index == -1)
      return super.onContextItemSelected(item);

    int type = item.getGroupId();
    switch (type) {
      case MENU_RINGTONE:
        if (!ringtoneAllowed)
          break;

        // Setting a sound needs two grants in order: system write-settings first, then storage.
        // Without the first, requestWriteSettings remembers the request, and onActivityResult
        // resumes with requestStorage.
        if (canWriteSettings())
          requestStorage(REQUEST_STORAGE_FOR_RINGTONE, index);
        else
          requestWriteSettings(REQUEST_STORAGE_FOR_RINGTONE, index);
        break;

      case MENU_NOTIFICATION:
        if (!notificationAllowed)
          break;

        if (canWriteSettings())
          requestStorage(REQUEST_STORAGE_FOR_NOTIFICATION, index);
        else
          requestWriteSettings(REQUEST_STORAGE_FOR_NOTIFICATION, index);
        break;

      case MENU_ALARM:
        if (!alarmAllowed)
          break;

        if (canWriteSettings())
          requestStorage(REQUEST_STORAGE_FOR_ALARM, index);
        else
          requestWriteSettings(REQUEST_STORAGE_FOR_ALARM, index);
        break;

      case MENU_SHARE: {
        if (!shareContextEnabled)
          break;

        // Share falls back to a generic label when the text builder returns empty, and toasts an
        // error when the playlist or row is missing.
        Intent shareIntent = null;
        if (currentPlaylist != null) {
          AudioItem item2 = currentPlaylist.getItem(index);
          if (item2 != null) {
            String textToShare = listeningText(item2);
            if (textToShare.length() == 0)
              textToShare = getString(R.string.listening_to, AudioLabels.getLabel(this, trackType));

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
          }
          else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null)
          startActivity(shareIntent);
        break;
      }

      // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
      // starts the actual metadata fetch.
      case MENU_TRACK_INFO: {
        if (currentPlaylist == null)
          break;
        AudioItem item2 = currentPlaylist.getItem(index);
        if (item2 == null)
          break;
        item2.type.isLiveStream();
        gettingTrackInfo = item2;
        showDialog(DLG_GETTING_TRACK_INFO);
        break;
      }

      case MENU_PLAY: {
        playTrack(index);
        getEventName();
        getString(R.string.Audio39555_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39555");
        break;
      }

      case MENU_PLAY_WHEN_AVAILABLE: {
        playTrack(index);
        getEventName();
        getString(R.string.Audio39555_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39555");
        break;
      }

      // Pause and stop act only when the row is the current track of the playlist the service is
      // playing, so choosing them on another row does nothing.
      case MENU_PAUSE: {
        if (audioService == null)
          break;
        if (currentPlaylist == null)
          break;
        if (!currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
          break;
        if (!currentPlaylist.isCurrentIndex(index)) {
          break;
        }
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPauseAction(),
            null,
            this,
            audioService.getClass());
        startService(intent);
        break;
      }

      case MENU_STOP: {
        if (audioService == null)
          break;
        if (currentPlaylist == null)
          break;
        if (!currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
          break;
        if (!currentPlaylist.isCurrentIndex(index)) {
          break;
        }
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getStopAction(),
            null,
            this,
            audioService.getClass());
        startService(intent);
        break;
      }

      // For the current playing track, seeks to 0 and clears its stored progress; for any other
      // row only the stored progress in the cache service is cleared. Rows are redrawn only if one
      // of these happened.
      case MENU_REWIND: {
        boolean rewound = false;
        if (audioService != null && currentPlaylist != null) {
          if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(currentPlaylist.getUri(index), 0);
            }
            rewound = true;
          }
          else if (cacheService != null) {
            cacheService.setProgress(currentPlaylist.getUri(index), 0);
            rewound = true;
          }
          if (rewound) {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      }

      // Queues a download that starts playback when done: a play intent for this row, carrying the
      // playlist id, the manager prefix and a pending load intent so the service can reload the
      // playlist, is wrapped in a PendingIntent and handed to the cache download. Live streams and
      // non-downloadable items are skipped.
      case MENU_QUEUE_DOWNLOAD: {
        if (currentPlaylist == null)
          break;
        AudioItem item2 = currentPlaylist.getItem(index);
        if (item2 == null)
          break;
        if (item2.isDownloadable() && !item2.type.isLiveStream()) {
          // Request codes come from IdGenerator because PendingIntents differing only in extras
          // would otherwise be matched and reuse the earlier one.
          int requestId = IdGenerator.next();
          Playlist playlist = currentPlaylist;
          String title = item2.title;

          Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
              null,
              this,
              AudioService.class);
          intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
          intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
          if (playlist != null)
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", playlist.id);
          intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
              Audio39555_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty())
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);

          Intent loadIntent = Audio39555_PlaylistManager.createLoadIntent(this, "Audio39555_playlist.json");
          intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

          PendingIntent pending = PendingIntent.getService(this, requestId, intent, 0);
          if (pending != null) {
            if (cacheService != null) {
              cacheService.download(item2.uri, false, true, pending);
            }
            else {
              Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item2.uri);
              downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", pending);
              startService(downloadIntent);
            }
            getEventName();
            getString(R.string.Audio39555_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio39555");
          }
          else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;
      }
      // Plain download with no playback afterwards, again skipping live streams and
      // non-downloadable items.
      case MENU_DOWNLOAD: {
        if (currentPlaylist == null)
          break;
        AudioItem item2 = currentPlaylist.getItem(index);
        if (item2 == null)
          break;
        if (item2.isDownloadable() && !item2.type.isLiveStream()) {
          if (cacheService != null)
            cacheService.downloadUrl(item2.uri);
          else {
            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                null,
                getApplicationContext(),
                AudioCacheService.class);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item2.uri);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
        break;
      }

      // Cancelling needs the bound cache service; there is no startService fallback here.
      case MENU_CANCEL_DOWNLOAD: {
        if (currentPlaylist == null)
          break;
        if (cacheService == null)
          break;
        AudioItem item2 = currentPlaylist.getItem(index);
        if (item2 != null)
          cacheService.cancelDownload(item2.uri);
        break;
      }

      // Removes the cached copy directly through the bound service or by a DELETE intent when
      // unbound.
      case MENU_DELETE: {
        if (currentPlaylist == null)
          break;
        AudioItem item2 = currentPlaylist.getItem(index);
        if (item2 == null)
          break;
        if (cacheService != null)
          cacheService.deleteCached(item2.uri);
        else {
          Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
              null,
              getApplicationContext(),
              AudioCacheService.class);
          intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item2.uri);
          startService(intent);
        }
        break;
      }

      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Sets the sound at once if storage write is already granted; otherwise asks, showing a
   * rationale dialog first when the platform says so. The pending fields carry the request through
   * the asynchronous grant and are reset on every exit path.
   */
  private void requestStorage(int requestCode, int trackIndex)
  {
    pendingPermission = requestCode;
    pendingTrackIndex = trackIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which)
              {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Audio39555.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermission);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermission = -1;
                    pendingTrackIndex = -1;
                    break;

                  default:
                    pendingPermission = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingPermission = -1;
                pendingTrackIndex = -1;
              }
            });
      }
      else {
        // The grant result arrives in onRequestPermissionsResult with the same request code.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else {
      // Ringtone types: 1 ringtone, 2 notification sound, 4 alarm sound.
      switch (requestCode) {
        case REQUEST_STORAGE_FOR_RINGTONE:
          setRingtone(trackIndex, 1);
          break;

        case REQUEST_STORAGE_FOR_NOTIFICATION:
          setRingtone(trackIndex, 2);
          break;

        case REQUEST_STORAGE_FOR_ALARM:
          setRingtone(trackIndex, 4);
          break;

        default:
          break;
      }
      pendingPermission = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * The same listener is attached to both buttons; it tells them apart by the which argument.
   * Cancelling with back or an outside tap goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, okListener)
      .setNegativeButton(android.R.string.cancel, okListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * Uses the index saved in pendingTrackIndex, not the one at the time of asking, and clears both
   * pending fields for every request code, including those handled by the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case REQUEST_STORAGE_FOR_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtone(pendingTrackIndex, 1);
        break;

      case REQUEST_STORAGE_FOR_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtone(pendingTrackIndex, 2);
        break;

      case REQUEST_STORAGE_FOR_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtone(pendingTrackIndex, 4);
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermission = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Explains the need, then opens the system write-settings screen for this package; the outcome
   * returns to onActivityResult under REQUEST_WRITE_SETTINGS.
   */
  private void requestWriteSettings(int requestCode, int trackIndex) {
    pendingPermission = requestCode;
    pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message,
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermission = -1;
                pendingTrackIndex = -1;
                break;

              default:
                pendingPermission = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermission = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Before Android M write-settings was granted at install time, so older versions always pass.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * Clears the fetch state at once, then on the main thread closes the progress dialog, builds the
   * display strings and opens the info dialog. Example: item title "A" with song title "B" gives
   * "A", two line separators, then "B".
   */
  private void showTrackInfo(final AudioItem item, final StreamMetadata result) {
    trackInfoTask = null;
    gettingTrackInfo = null;
    if (handler != null)
    {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DLG_GETTING_TRACK_INFO);
          // StreamMetadata.empty() is compared by reference, so only that exact instance counts as
          // no metadata.
          if (result != null && result != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
              trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            else
              trackInfoTitle = item.title;
            // Stream summary: online or offline from status, then current and unique, peak,
            // maximum listeners and bitrate, one per line.
            trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + newline
                + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                + newline
                + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
                + newline
                + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
                + newline
                + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are always cleared here, so onPrepareDialog hides those
          // sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(DLG_TRACK_INFO);
          // The analytics label records whether this URI was the one last marked bad.
          if (isNewUrl(item.uri))
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
          else
            Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Null URLs count as already bad; any other URL is new unless it equals lastBad7Html.
   */
  private boolean isNewUrl(String url) {
    if (url == null)
      return false;
    return !url.equals(lastBad7Html);
  }

  /**
   * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
   * onSaveInstanceState can read its scroll.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id)
    {
      case DLG_TRACK_INFO:
      {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }

      // Cancelling the progress dialog cancels the running task and clears gettingTrackInfo, so a
      // late callback is discarded.
      case DLG_GETTING_TRACK_INFO:
      {
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfo = null;
              removeDialog(DLG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      }

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Fills the info dialog from the saved strings each time it is shown; each section's heading,
   * divider and text are shown together or hidden together depending on whether its string is
   * empty.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DLG_TRACK_INFO)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            tv.setText(trackInfoTitle);
          }
          else {
            tv.setText(getString(R.string.track_has_no_title));
          }
        }
        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);
            // Restore the saved scroll position once the view is laid out.
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              final ScrollView scrollViewFinal = scrollView;
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollViewFinal.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
      }
    }
    else if (id == DLG_GETTING_TRACK_INFO)
    {
      // Starts the fetch that matches the item: a network metadata query for live streams, an
      // asset read for assets, a file read otherwise. Each callback checks the item is still the
      // one wanted before showing results.
      final AudioItem item = gettingTrackInfo;
      if (item != null)
      {
        // Streams are queried for station metadata unless the URL is the last one that failed.
        if (item.type.isLiveStream()) {
          if (isNewUrl(item.uri)) {
            gettingTrackInfo = item;
            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
              @Override
              public final void onTrackInfo(StreamMetadata result) {
                // A null result marks this stream so the next request skips the network.
                if (result == null) lastBad7Html = item.uri;
                if (gettingTrackInfo == item) {
                  showTrackInfo(item, result);
                }
              }
            };
            MetadataFetchTask task = new MetadataFetchTask(callback);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
          }
          else {
            // A stream that failed last time shows the dialog at once with empty metadata.
            showTrackInfo(item, StreamMetadata.empty());
          }
        }
        // Asset or local file.
        else {
          gettingTrackInfo = item;
          TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
            @Override
            public final void onTrackInfo(StreamMetadata result) {
              if (gettingTrackInfo == item) {
                showTrackInfo(item, result);
              }
            }
          };
          // Asset paths are relative to the playlist folder when one is set. Example: uri "t.mp3"
          // with folder "audio" opens "audio/t.mp3".
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;
            try {
              String assetPath = item.uri;
              String assetFolder = currentPlaylist != null ? currentPlaylist.folder : null;
              if (assetFolder != null && !"".equals(assetFolder))
                assetPath = assetFolder + "/" + assetPath;
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            }
            catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfo = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                  }
                });
              }
            }
          }
          else {
            FileMetadataTask task = new FileMetadataTask(callback);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
          }
        }
      }
      else {
        // With no item recorded the progress dialog is simply closed.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(DLG_GETTING_TRACK_INFO);
            }
          });
        }
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  /**
   * Returning from the write-settings screen resumes with the storage step if the grant was given
   * and a request is still pending; otherwise the pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermission != -1 && pendingTrackIndex != -1)
          requestStorage(pendingPermission, pendingTrackIndex);
      }
      else
      {
        pendingPermission = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE marks a device
   * without a phone radio.
   */
  private boolean isPhone()
  {
    boolean r = true;
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null) {
      if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        r = false;
    }
    return r;
  }

  // type: 1 ringtone, 2 notification sound, 4 alarm sound.
  private void setRingtone(int index, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      if (currentPlaylist != null) {
        AudioItem item = null;
        if (currentPlaylist.isValidIndex(index))
          item = currentPlaylist.getItem(index);
        if (item != null) {
          if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, typeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else if (!isPhone() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      String message =  getString(R.string.unable_to_set_no_external_storage, typeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Any type other than 1, 2 or 4 throws IllegalArgumentException, so callers must pass one of
   * those three.
   */
  private String typeName(int type)
  {
    int typeStringId;
    switch (type)
    {
      case 1:
        typeStringId = R.string.ringtone;
        break;
      case 2:
        typeStringId = R.string.notification_sound;
        break;
      case 4:
        typeStringId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(typeStringId);
  }

  /**
   * Builds "title (album, artist, year)" from whichever of the three are present, then appends the
   * URI for remote items, and wraps the result in the listening_to string. Example: title "T",
   * artist "A", year "Y", no album, local item gives "T (A, Y)". With no title the URI alone is
   * used.
   */
  private String listeningText(AudioItem item) {
    String textToShare = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        String text = title;
        if (haveAlbum || haveArtist || haveYear) {
          text += " (";
          if (haveAlbum) {
            text += album;
            if (haveArtist)
              text += ", " + artist;
            if (haveYear)
              text += ", " + year;
          }
          else if (haveArtist) {
            text += artist;
            if (haveYear)
              text += ", " + year;
          }
          else if (haveYear) {
            text += year;
          }
          text += ")";
        }
        if (item.isRemote()) {
          if (text.length() > 0)
            text += " ";
          text += item.uri;
        }
        textToShare = text;
      }
      else {
        String text = item.uri;
        if (text != null && text.length() > 0)
          textToShare = item.uri;
      }
    }
    return getString(R.string.listening_to, textToShare);
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * Routes the control buttons: play, pause and stop become service intents; previous and next go
   * to the service only when it plays this playlist, otherwise they just move our cursor; shuffle
   * toggles and repeat cycles.
   */
  @Override
  public void onClick(View v) {
    if (v == null)
      return;

    int id = v.getId();
    if (id == R.id.play) {
      // Play hands our playlist to the service first, so pressing play always switches the service
      // to this list at its current index.
      if (audioService != null) {
        audioService.setPlaylist(currentPlaylist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());
        int index = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getString(R.string.Audio39555_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39555");
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(),
            null,
            this,
            audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(),
            null,
            this,
            audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      // When the service is on another playlist, only the highlighted row moves and nothing plays.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(),
            null,
            this,
            audioService.getClass());
        startService(intent);
      }
      else if (currentPlaylist != null) {
        currentPlaylist.previous();
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(),
            null,
            this,
            audioService.getClass());
        startService(intent);
      }
      else if (currentPlaylist != null) {
        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      if (shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
      Playlist.RepeatMode mode = repeatMode();
      switch (mode)
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  /**
   * Expands the refresh item's action view as a spinner; without the item yet, the request is
   * remembered for onCreateOptionsMenu.
   */
  private void startRefresh() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    }
    else {
      // Started once the refresh menu item exists.
      startProgressWhenReady = true;
    }
  }

  /**
   * Also cancels any remembered request, so a menu built later shows no spinner.
   */
  private void stopRefresh() {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    startProgressWhenReady = false;
  }

  /**
   * Redraws the transport controls from the service. They are active only when the service plays
   * this playlist; otherwise everything resets to the idle state and the blink stops. The seek bar
   * is looked up on every call because onStop nulls it.
   */
  private void refreshControls()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service's text replaces the title only when no title view is cached, no status was
          // set, or the status is the no_track placeholder, so an error message shown earlier is
          // not overwritten.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());

          int progress = audioService.getPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          progress = audioService.getDuration();
          if (progress != -1) {
            setTotalTime(TimeFormatter.format(progress));
          }
          else {
            setTotalTime("0:00");
          }

          // Starts the once-a-second progress loop for a playing track.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else
          seekBar.setProgress(0);
        // Reinstalled on every refresh; user drags seek the service only while it plays this
        // playlist, but the elapsed label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist())
                audioService.seekTo(progress);
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar1) {}

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar1) {}
        });
        setPlayPauseVisible(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Asks the manager to load the saved JSON playlist; the max age is passed through as given, and
   * the result arrives as a loaded or not-loaded broadcast.
   */
  private void requestPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39555.PlaylistManager.action.LOAD",
        null,
        this,
        Audio39555_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39555_playlist.json");
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * The playlist goes through the manager's static slot, which must be set before the SAVE intent
   * is sent.
   */
  private void savePlaylistState() {
    Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39555.PlaylistManager.action.SAVE",
        null,
        this,
        Audio39555_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39555_playlist.json");
    Audio39555_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(intent);
  }

  /**
   * true means the pause button is shown; it is honoured only while the service plays this
   * playlist, so another playlist's playback always leaves the play button visible.
   */
  private void setPlayPauseVisible(boolean visible)
  {
    if (visible && isPlayingThisPlaylist()) {
      visible = true;
    }
    else
      visible = false;
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (visible)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (visible)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * SHUFFLE keeps the current image and tints it with the primary color; every other mode resets
   * the plain shuffle image with the secondary tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (ib != null) {
      switch (mode) {
        case SEQUENTIAL:
          ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one image; OFF and ALL_TRACKS share the plain repeat image
   * and differ only in tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null) {
      switch (mode)
      {
        case OFF:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          int tintColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
          iv.setColorFilter(tintColor);
          iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * One Toast is reused, so quick successive mode changes replace its text instead of queuing
   * several toasts.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * statusText is updated even when no title view is found, so later comparisons see the latest
   * text.
   */
  private void setTrackTitle(String s) {
    statusText = s;
    if (titleView == null)
      titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(s);
  }

  /**
   * Does nothing until the elapsed-time view has been looked up at least once.
   */
  private void stopBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Static and reads another instance's bound cache service; false when that service is unbound or
   * the URI is empty, otherwise checks the file at the path the cache service reports.
   */
  static boolean isCachedFile(Audio39555 activity, String uri) {
    return activity.cacheService != null && uri != null && uri.length() > 0
        && new File(activity.cacheService.getFilePath(uri)).exists();
  }

  // Hands a freshly loaded playlist to the service, keeping the service's current track.
  private void applyLoadedPlaylist(Playlist playlist) {
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // Content equal to currentPlaylist means nothing to realign; only the player state is
        // copied.
        if (!servicePlaylist.isEqualTo(currentPlaylist)) {
          if (!servicePlaylist.isSamePlaylist(playlist))
            return;
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only if it still points at the item actually
          // playing.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = playlist.indexOf(current);
              if (index == -1)
                index = playlist.indexOfUri(current.uri);
            }
            else {
              index = -1;
            }
          }
          // An index of -1, or one outside the new list, leaves the new list's current index as
          // loaded.
          if (playlist.isValidIndex(index))
            playlist.setCurrentIndex(index);
        }
        playlist.playerState = audioService.getState();
      }
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Reconciles the cache service's records with files on disk and with what the service is
   * playing, and reports whether any record changed so onPostExecute can redraw the list. Each
   * loop checks isCancelled so onStop can stop it early.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio39555 owner;

    @Override
    protected final Object doInBackground(Object... params) {
      boolean notify = false;
      Playlist playlist = owner.currentPlaylist;

      if (playlist != null && owner.cacheService != null) {
        boolean cacheFolderIsUsable = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (owner.audioService != null) {
          boolean playingThisPlaylist = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
          // When another playlist is playing, every row is compared against AudioItem.empty()
          // instead of the service's item.
          AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int count = owner.currentPlaylist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled())
              break;

            AudioItem current = owner.currentPlaylist.getItem(i);
            if (current != null) {
              String uri = current.uri;
              boolean m = current.isSameAs(currentItem);
              if (owner.cacheService.containsItem(uri)) {
                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                // A record marked cached whose file is gone, or whose cache folder is unusable, is
                // marked not saved.
                if (cacheItem.cached) {
                  boolean fileCached = cacheFolderIsUsable && isCachedFile(owner, cacheItem.fileName);
                  if (!fileCached) {
                    owner.cacheService.setSaved(uri, false);
                    notify = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileCached = cacheFolderIsUsable && isCachedFile(owner, cacheItem.fileName);
                  if (fileCached)
                    owner.cacheService.setSaved(uri, true);
                  else
                    owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                  notify = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items are downloaded here only when auto-download is enabled and the item
                // is downloadable and not a live stream.
                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                  if (current.isDownloadable() && !current.type.isLiveStream())
                    owner.cacheService.downloadUrl(current.uri);
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!playingThisPlaylist || !m) {
                    owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                    notify = true;
                  }
                }
              }

              // The service's current row is marked STREAMING, PLAYING or PAUSED from live service
              // state.
              if (playingThisPlaylist && m) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    owner.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                  }
                  notify = true;
                }
                else if (owner.audioService.isPaused()) {
                  owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                  notify = true;
                }
              }
            }
          }
        }
        else {
          int count = owner.currentPlaylist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled())
              break;
            AudioItem current = owner.currentPlaylist.getItem(i);
            if (current == null)
              continue;

            String uri = current.uri;
            if (owner.cacheService.containsItem(uri)) {
              CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
              if (cacheItem.cached) {
                boolean fileCached = cacheFolderIsUsable && isCachedFile(owner, cacheItem.fileName);
                if (!fileCached) {
                  owner.cacheService.setSaved(uri, false);
                  notify = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean fileCached = cacheFolderIsUsable && isCachedFile(owner, cacheItem.fileName);
                if (fileCached)
                  owner.cacheService.setSaved(uri, true);
                else
                  owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                notify = true;
              }
            }
          }
        }
      }
      else if (owner.currentPlaylist != null) {
        AudioCacheService service = owner.cacheService;
      }

      return notify;
    }

    @Override
    protected final void onPostExecute(Object result) {
      // doInBackground returns an autoboxed boolean, so this cast holds.
      boolean needsRefresh = (Boolean) result;

      if (isCancelled())
        return;
      if (!needsRefresh)
        return;

      if (owner.recycler != null) {
        RecyclerView.Adapter adapter = owner.recycler.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final void onCancelled() {

    }
  }

  /**
   * Ignores every broadcast while the service plays a different playlist, then updates title, seek
   * bar, buttons and blink for state, position, text and error events.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String ACTION_STATE_CHANGED = "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED";
      final String ACTION_ERROR = "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR";
      final String ACTION_POSITION_CHANGED = "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED";
      final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED";
      final String EXTRA_STATE = "com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE";
      final String EXTRA_SEEK_POSITION = "com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION";
      final String EXTRA_PLAYER_TYPE = "com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE";
      final String EXTRA_ERROR_MESSAGE = "com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE";
      final String EXTRA_NOW_PLAYING_TEXT = "com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT";
      String action = intent.getAction();
      if (!isPlayingThisPlaylist())
        return;

      if (ACTION_STATE_CHANGED.equals(action))
      {
        String name = intent.getStringExtra(EXTRA_STATE);
        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // Enum.valueOf throws NullPointerException if the state extra is missing and
        // IllegalArgumentException if its name is unknown.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(name);
        switch (playbackState) {
          // Shows the pause button while the track is still preparing and resets elapsed time to
          // 0:00.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            setPlayPauseVisible(true);
            stopBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;

          case Playing:
            refreshControls();
            setPlayPauseVisible(true);
            stopBlink();
            break;

          // A paused track shows the play button and blinks its elapsed time.
          case Paused:
            setPlayPauseVisible(false);
            if (blinkTimer != null)
              blinkTimer.start();
            break;

          // Stopping clears the title to empty unless it is already the no_track placeholder.
          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            setPlayPauseVisible(false);
            stopBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;

          default:
            break;
        }

        // Rows are redrawn after any state change so the current-track marker follows playback.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if (ACTION_POSITION_CHANGED.equals(action)) {
        if (seekBar != null) {
          int progress = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.format(progress));
        }
      }
      else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
        // Empty text becomes the no_track placeholder; non-empty text is blanked while the service
        // is stopped and a real title is shown, matching the stopped handling above.
        String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track)))
            text = "";
        }
        else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      }
      else if (ACTION_ERROR.equals(action)) {
        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
        if (message != null)
          setTrackTitle(message);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {

      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action)) {

      }
    }

  }

  /**
   * Applies playlists delivered by the manager: loaded and expanded results replace
   * currentPlaylist with preferences-based modes, a failed load falls back to expansion, and an
   * expand error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before currentPlaylist is replaced, so it compares the service with the
        // previous list; a service with no playlist counts as playing it and will receive the new
        // one.
        boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
        // Modes come from preferences so the user's choice overrides whatever the loaded file
        // held.
        Playlist.RepeatMode repeatMode = repeatMode();
        Playlist.ShuffleMode shuffleMode = shuffleMode();
        Playlist newPlaylist = Audio39555_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          currentPlaylist = newPlaylist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;
          applyLoadedPlaylist(currentPlaylist);
          updateList();

          updateShuffleIndicator(shuffleMode());
          updateRepeatIndicator(repeatMode());
          // Saves straight after loading, which rewrites the JSON file with the new modes.
          savePlaylistState();

          if (playingThisPlaylist) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }

          refreshControls();

          // Blink the elapsed time while this playlist is paused.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null)
              blinkTimer.start();
          }
        }
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same handoff as the loaded case but without an explicit save, since the expand request
        // already asked the manager to save, and the refresh spinner is stopped afterwards.
        boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
        Playlist.RepeatMode repeatMode = repeatMode();
        Playlist.ShuffleMode shuffleMode = shuffleMode();
        Playlist newPlaylist = Audio39555_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          currentPlaylist = newPlaylist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;
          applyLoadedPlaylist(currentPlaylist);
          updateList();

          updateShuffleIndicator(shuffleMode());
          updateRepeatIndicator(repeatMode());

          if (playingThisPlaylist)
          {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
        }
        stopRefresh();
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39555.PlaylistManager.broadcast.ERROR".equals(action)) {
        // A missing status ends handling; PlaylistStatus.valueOf throws for an unknown name.
        String statusName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
        if (statusName == null)
          return;

        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
        switch (status) {
          case ERROR_EXPANDING:
          {
            stopRefresh();
            break;
          }

          case ERROR_LOADING:
          {
            break;
          }

          case ERROR_SAVING:
          {
            break;
          }

          default:
        }
      }
    }
  }
}
