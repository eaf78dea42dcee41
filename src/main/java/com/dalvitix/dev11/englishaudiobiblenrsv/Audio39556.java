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
import android.support.v4.content.LocalBroadcastManager;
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
 * Screen activity that is also the click listener for every transport button and the track click
 * and context menu listener for the PlaylistAdapter it creates.
 */
public class Audio39556 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.TrackClickListener
{
  //----------------------------------------------------------------------------------------------
  // Static variables
  //----------------------------------------------------------------------------------------------

  private static boolean sFirstLaunch = true;

  /**
   * Static, so every instance of this screen shares the one helper that isAdEnabled asks.
   */
  private static ActivityHelper sTrackHelper = new ActivityHelper();

  //----------------------------------------------------------------------------------------------
  // Instance variables
  //----------------------------------------------------------------------------------------------

  private int controlsColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing so it can be saved
   * in the bundle; comparing it with the no_track string tells whether a real title is showing.
   */
  private String statusText;

  /**
   * Filled by playerConnection from the binder's serviceRef; null until the connection arrives and
   * again after onDestroy, so every use is null-checked.
   */
  private AudioService audioService;
  /**
   * Non-null exactly while registered with broadcastManager: onStart registers only when it is
   * null and onStop unregisters and clears it, which keeps registration to one at a time.
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set true only in the cache connection callback and false on unbind or disconnect.
   */
  private boolean cacheBound;
  /**
   * Null until cacheConnection connects; context menu download and delete actions then fall back
   * to starting AudioCacheService with an intent.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;

  /**
   * Cancelled and dropped in onStop so a background cache pass never reports to a stopped screen.
   */
  private CacheStateTask cacheTask;

  // track info
  private View trackInfoView;
  /**
   * Vertical scroll of the track info dialog, captured in onSaveInstanceState and re-applied by a
   * posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * This and the next fields are the texts shown by the track info dialog; each one that is null
   * or empty hides its heading, line and text in onPrepareDialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched; it is parcelled into the bundle so that a recreated
   * activity showing the loading dialog starts the fetch again.
   */
  AudioItem pendingItem;
  /**
   * Running track info fetch, kept so the loading dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask infoTask;
  /**
   * URI of a live stream that returned no metadata; isNewHtml refuses a second fetch for it. The
   * field is volatile so a write from any thread is seen by the UI thread.
   */
  volatile String lastBadHtml;

  /**
   * True when the resource arrays make Playlist.isExpandable report a playlist that the manager
   * must build; it turns on the refresh action, the save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next refreshList or service connection starts track 0 if the player is idle;
   * onCreate clears it.
   */
  private boolean startPending;
  /**
   * Set when the activity hands over its non-configuration instance and cleared again in onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh action item from the options menu; null before the menu exists or when refresh was
   * removed, in which case startRefreshAnimation only records a request.
   */
  private MenuItem refreshItem;
  /**
   * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu starts it
   * once refreshItem is known.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog should be open; saved in the bundle and cleared by the
   * dialog's OK button and cancel.
   */
  boolean showingTrackInfo;

  /**
   * Activity's copy of the playlist; when the service already plays the same playlist,
   * onServiceConnected swaps in the service's instance so both share one object.
   */
  private Playlist playlist;
  private MetadataLoader pendingCache;

  /**
   * Cached views found lazily; seekBar and trackTitleText are cleared in onStop and looked up
   * again on the next use.
   */
  private SeekBar seekBar;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView trackTitleText;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Index used only for the fallback share label from AudioLabels; stays -1 unless set elsewhere,
   * since onContextItemSelected declares a local of the same name.
   */
  int selectedIndex = -1;

  /**
   * Holds 1, 2 or 3 to match the context menu groups and permission request codes, or -1 when no
   * request is pending.
   */
  private int pendingRequestType = -1; // which item called for the write settings permission
  private int pendingRequestItem = -1; // index of the audio item being set as ringtone/etc

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast reused by showStatusToast so fast repeated taps replace its text instead of stacking
   * toasts.
   */
  private Toast statusToast = null;

  /**
   * Defaults used until applyThemeColors reads the toolbar theme; primary tints the main controls
   * and active modes, secondary the inactive shuffle and repeat icons.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;

  /**
   * serviceBound becomes true in the connection callback; bindRequested is set as soon as a bind
   * is issued so onStart does not bind again while one is pending. onStop clears both after
   * unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /**
   * Gates for the context menu entries; with ringtone, notification and alarm false those entries
   * are never added, while sharing is on.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuAllowed = true;

  /**
   * Flipped by the blink runnable on each tick to alternate the current time between visible and
   * invisible.
   */
  private boolean timeVisible = false;

  /**
   * Created with the activity, so runnables posted from background track info callbacks run on the
   * main thread.
   */
  private final Handler handler = new Handler();

  /**
   * Screen rotation read in onCreate; -1 when no display was available.
   */
  private int lastRotation = -1;

  /**
   * Consumed once by whichever of refreshList or onServiceConnected first has both a playlist and
   * a service, then reset to -1.
   */
  private int autoPlayTrack = -1; // track index to play once the playlist is ready

  //----------------------------------------------------------------------------------------------
  // Activity setup
  //----------------------------------------------------------------------------------------------

  @Override
  protected final boolean isAdEnabled() { return sTrackHelper.isEnabled(this, "none"); }

  /**
   * Class names read from the activity_000_classes string array resource.
   */
  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() { return getString(R.string.Audio39556_activity_title); }

  /**
   * Installs audio_main, which must supply the recycler, control stub and ad container ids looked
   * up in onCreate.
   */
  @Override
  protected final void setContentLayout() { setContentView(R.layout.audio_main); }

  /**
   * Lower-cases the type and appends a suffix, giving "audio_event".
   */
  private static String getEventPrefix() { return "Audio".toLowerCase() + "_event"; }

  @Override
  protected final String getActivityType() { return "Audio"; }

  /**
   * Empty override, so leaving the app by the home key runs no extra handling here.
   */
  @Override
  protected void onUserLeaveHint() { }

  //----------------------------------------------------------------------------------------------
  // Lifecycle events
  //----------------------------------------------------------------------------------------------

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Sets up the broadcast manager, inflates the controls, wires buttons and the list, restores
    // saved state and then builds or requests the playlist.
    super.onCreate(savedInstanceState);
    // Obtained first because onStart registers every receiver through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio39556_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      // Replaces the stub with the music_controls layout; an inflated id of -1 (View.NO_ID) lets
      // the inflated root keep the id it has in its own layout.
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      View root = stub.inflate();
      if (root == null) stub.setVisibility(View.GONE);
    }

    // The play and pause buttons are cached in fields because setPlayPauseVisible toggles them
    // often; the others are only wired to the click listener.
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) nextButton.setOnClickListener(this);

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) shuffleButton.setOnClickListener(this);

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) repeatButton.setOnClickListener(this);

    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The list size does not depend on item content, which lets RecyclerView skip relayout of the
    // list itself on item changes.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Becomes true when a track info dialog or its pending fetch is restored, which keeps the
    // saved playlist from being expired below.
    boolean retainedTrackInfo = false;
    if (savedInstanceState != null)
    {
      retainedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = retainedTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch still in progress counts as an open track info dialog, since onPrepareDialog will
      // restart it.
      if (pendingItem != null) retainedTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // Puts the saved title back at once, before the service connects and refreshes it.
      if (statusText != null) setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // Auto-play is read only on a fresh start, so rotating the screen never replays the track.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    startPending = false;

    // When the manager is already loading or expanding, its result will arrive by broadcast, so no
    // second request is made.
    if (!Audio39556_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio39556_track_types,
          R.array.Audio39556_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;

        // only expire the saved playlist if the track info dialog isn't being restored
        boolean dialogActive = showingTrackInfo || retainedTrackInfo;
        // The second argument of the choice is 0 while a track info dialog is being restored;
        // otherwise the longer age limit is sent as MAX_AGE_MILLISECS.
        loadPlaylist((!dialogActive) ? 86400000L : 0L);
      }
      else
      {
        // build the playlist synchronously so it's available for the service to use
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same storage path as expandPlaylist uses, so both builders describe one playlist.
        expander.path = "Audio39556/playlist_342287_214224_39556";
        Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio39556_track_files,
            R.array.Audio39556_track_titles,
            R.array.Audio39556_track_descriptions,
            R.array.Audio39556_track_types);
        resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        // Built before the service connects so onServiceConnected can hand it to the service;
        // refreshList then creates the adapter.
        playlist = resourceExpander.build();
        refreshList();
      }
    }
    else
    {
      // On recreation the flags come from the bundle; only a fresh start must recompute whether
      // the playlist is expandable.
      if (savedInstanceState == null)
      {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39556_track_types,
            R.array.Audio39556_track_files);
      }
      if (Audio39556_PlaylistManager.isExpanding(this))
      {
        // The manager is still expanding, so the refresh spinner is shown again; if the menu is
        // not created yet this only sets startProgressWhenReady.
        startRefreshAnimation();
      }
    }

    // Hardware volume keys then change the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    // getDefaultDisplay can return null, in which case lastRotation stays -1.
    if (display != null) lastRotation = display.getRotation();

    // -1 tells the single-argument overload to read the primary color from the toolbar theme.
    applyThemeColors(-1); // read from theme
  }

  /**
   * Tints the control buttons and texts; -1 reads the color from the toolbar theme, any other
   * value is used as given. Because opaque white is -1 as an int, passing it also reads the theme.
   */
  private void applyThemeColors(int newPrimaryColor)
  {
    if (newPrimaryColor == -1)
    {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        // Uses the text color the theme helper derives for the toolbar theme; with no toolbar
        // theme the previous primaryColor stays.
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
      }
    }
    else
    {
      primaryColor = newPrimaryColor;
    }

    // use default secondary color
    secondaryColor = primaryColor;

    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, toolbarTheme), primaryColor);
    }

    // set buttons to this color
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setTextColor(primaryColor);

    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) timeCurrentView.setTextColor(primaryColor);

    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    // Shuffle and repeat start in the secondary color; updateShuffleButton and updateRepeatButton
    // later tint them by mode.
    if (shuffleView != null) shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) timeTotalView.setTextColor(primaryColor);
  }

  /**
   * -1 as controls color leaves the music controls background as it is and only re-applies the
   * primary color.
   */
  @Override
  protected final void applyThemeColors(int newControlsColor, int newPrimaryColor)
  {
    if (newControlsColor != -1)
    {
      this.controlsColor = newControlsColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) musicControls.setBackgroundColor(this.controlsColor);
    }
    applyThemeColors(newPrimaryColor);
  }

  @Override
  protected void onStart()
  {
    // Binds both services, registers the three local receivers and shows the current playback
    // state.
    super.onStart();

    // Re-read on each start so a changed preference takes effect after returning to the screen.
    playerType = PodcastPreferences.getPlayerType(this);

    // The bind intent carries the START action and player type 0; the bind flag is raised before
    // the call so a second onStart before the callback cannot bind twice.
    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;
      Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // cacheBound turns true only in the connection callback.
    if (!cacheBound)
    {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      // Every service broadcast the receiver handles is listed here; an action missing from this
      // filter never reaches onReceive.
      IntentFilter serviceEvents = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
      serviceEvents.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
      serviceEvents.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
      serviceEvents.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
      serviceEvents.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
      serviceEvents.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      // LocalBroadcastManager delivers only broadcasts sent inside this process.
      if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, serviceEvents);
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter ringtoneEvents = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
      ringtoneEvents.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
      ringtoneEvents.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneEvents);
    }

    if (playlistReceiver == null)
    {
      IntentFilter playlistEvents = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39556.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistEvents.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistEvents.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39556.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistEvents.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistEvents.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39556.PlaylistManager.broadcast.ERROR");
      playlistEvents.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) broadcastManager.registerReceiver(this.playlistReceiver, playlistEvents);
    }

    // The service may not be connected yet, in which case this shows the no-track state until the
    // connection callback calls it again.
    updatePlaybackUi();
  }

  @Override
  protected void onRestart()
  {
    // For expandable playlists, reacts to what the manager did while the screen was stopped: an
    // EXPANDED status starts a new expansion, a SAVED status reloads the file with the age limit,
    // and any other status leaves the current list.
    super.onRestart();

    if (playlistExpandable)
    {
      // Ads are refreshed only for expandable playlists.
      AdManager.refresh();

      PlaylistStatus playlistStatus = Audio39556_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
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

  @Override
  protected void onPause()
  {
    // Stores the list position and current track so refreshList can scroll back to it.
    super.onPause();
    savePosition(); // remember where list was
    retainingInstance = false;
  }

  @Override
  public final void reloadAds()
  {
    super.reloadAds();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onStop()
  {
    // Saves the playlist, cancels background work, unbinds both services and unregisters every
    // receiver so nothing updates the UI while stopped.
    super.onStop();

    // No save is started while the manager is still saving or expanding, so this save cannot run
    // over its write.
    if ((playlistExpandable) && !Audio39556_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }

    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound)
    {
      // Clearing bindRequested along with serviceBound lets the next onStart bind again.
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cleared so the next start looks the views up again.
    trackTitleText = null;
    seekBar = null;

    // Collapses the refresh spinner; onCreate or onCreateOptionsMenu shows it again if the manager
    // is still expanding.
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy()
  {
    // Stops the track info fetch, drops the service reference and stops the blink timer before the
    // activity goes away.
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    blinkTimer.stop();
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Every key written here is read back in onCreate under the same spelling, including
    // "LastBad7Html" and "GettingTrackInfo".
    super.onSaveInstanceState(outState);

    if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while the dialog is open; onCreate reads a missing value
    // as 0.
    if (showingTrackInfo && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays; the manager
   * answers with PLAYLIST_EXPANDED or ERROR, handled by PlaylistManagerReceiver.
   */
  private void expandPlaylist()
  {
    // The intent is bound to the application context so the started service does not depend on
    // this activity.
    Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39556.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio39556_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio39556/playlist_342287_214224_39556";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    // The manager receives the empty builder playlist with its path, modes and owner through this
    // static setter, since the intent only carries resource ids and the file name.
    Audio39556_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio39556_track_files);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio39556_track_titles);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio39556_track_descriptions);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio39556_track_types);

    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
        "Audio39556_playlist.json");
    // The manager is asked to save the result itself, which is why the PLAYLIST_EXPANDED branch
    // does not call savePlaylist.
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshAnimation();
  }

  /**
   * Gives the playlist to the adapter, restores the scroll position and, once the service is
   * connected, carries out a pending auto-play or start request.
   */
  private void refreshList()
  {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null)
    {
      // The adapter is created once with this activity as click and context menu listener; later
      // calls only pass it the new playlist.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio39556));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist); // update adapter's copy of playlist
    }

    // getPreferences is this activity's own preference file, separate from the named file getPrefs
    // uses for the modes.
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null)
    {
      int listIndex = settings.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
    }

    if ((playlist != null) && (audioService != null))
    {
      // Auto-play example: with autoPlayTrack 3 and a stopped service, or a service paused on
      // another playlist, track 3 is played; if the service is playing, or paused on this
      // playlist, nothing changes. Either way the request is used up.
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        if (!startPending) return;

        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
        {
          playTrack(0);
        }
      }
      startPending = false;
    }
  }

  @Override
  public final void onTrackClick(int holderPosition)
  {
    // Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
    if (holderPosition < 0) return;

    playTrack(holderPosition);
    getEventPrefix();
    getString(R.string.Audio39556_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio39556");
  }

  /**
   * Starts a track by setting the playlist's current index, handing the playlist to the service
   * and sending the play action with the index. Nothing is sent unless both the adapter item and
   * the service exist, though the index is still moved.
   */
  private void playTrack(int holderPosition)
  {
    if (playlist != null) playlist.setCurrentIndex(holderPosition);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(holderPosition) : null;
    if ((selectedItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      // Start position 0 and auto-resume off make the service play the track from the beginning.
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", holderPosition);
      startService(intent);
      // A null title view makes the next updatePlaybackUi take the title from the service again.
      trackTitleText = null;
      // When not bound, the same play intent is used to bind; the UI is refreshed later by the
      // connection callback.
      if (!serviceBound)
      {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  /**
   * Named preference file holding REPEAT_MODE and PLAYLIST_MODE, so the modes survive restarts.
   */
  private SharedPreferences getPrefs()
  {
    return this.getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies a repeat mode to the service and the local playlist, updates the button, stores it,
   * and shows toastText unless it is null or empty.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
  {
    if (audioService != null) audioService.setRepeatMode(repeatMode);
    if (this.playlist != null) this.playlist.repeatMode = repeatMode;
    updateRepeatButton(repeatMode);

    SharedPreferences sharedPrefs = getPrefs();
    if (sharedPrefs != null)
    {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, so a later getRepeatMode in the same call chain reads the
        // new value.
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0))
    {
      showStatusToast(toastText);
    }
  }

  /**
   * Applies a shuffle mode to the local playlist and the service's playlist, updates the button,
   * stores the mode and shows the optional toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) this.playlist.shuffle();
    }

    Playlist servicePlaylist = null;

    // keep audio service in sync
    if (this.audioService != null)
    {
      servicePlaylist = this.audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The service copy is shuffled only when its order differs from the local one, so it is
        // not reshuffled when its order already matches.
        boolean sameOrder = (playlist != null) && servicePlaylist.hasSameOrder(playlist);
        if (!sameOrder) servicePlaylist.shuffle();
      }
    }

    updateShuffleButton(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0))
    {
      showStatusToast(toastText);
    }
  }

  /**
   * Reads the stored repeat mode, defaulting to OFF. The fallbacks below run only when the
   * preference file is unavailable; a stored name that is not a RepeatMode makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sharedPrefs = getPrefs();
    if (sharedPrefs != null)
    {
      repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null)
    {
      if (playlist != null) repeatMode = playlist.repeatMode;
      else if (audioService != null) repeatMode = audioService.getRepeatMode();
      else repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL; an unknown stored
   * name makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences sharedPrefs = getPrefs();
    if (sharedPrefs != null)
    {
      shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null)
    {
      if (playlist != null) shuffleMode = playlist.shuffleMode;
      else if (audioService != null) shuffleMode = audioService.getShuffleMode();
      else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private void savePosition()
  {
    if (layoutManager != null)
    {
      // grab an index to keep the list displaying in the same position
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, such as an empty list, and is stored as 0 so the later
      // scroll stays in range.
      if (listIndex == -1) listIndex = 0;

      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null)
      {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            // Player state and current track are stored beside the list index only when a playlist
            // exists.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  //----------------------------------------------------------------------------------------------
  // Options menu
  //----------------------------------------------------------------------------------------------

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflates the list menu, forces the share action into the bar or removes it, and keeps the
    // refresh item only when the playlist can be expanded.
    MenuInflater basicInflater = getMenuInflater();

    basicInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuAllowed)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      // Starts a spinner that was asked for before the menu existed.
      if (startProgressWhenReady) startRefreshAnimation();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(basicInflater, menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Runs before each showing of the menu and checks the submenu entry that matches the stored
    // shuffle and repeat modes.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
      if (shuffleSubmenu != null)
      {
        Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
        int subItemResID =
            (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                R.id.shuffle_mode_off :
                R.id.shuffle_mode_on;

        MenuItem subItem = shuffleSubmenu.findItem(subItemResID);
        if (subItem != null) subItem.setChecked(true);
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatSubmenu = repeatItem.getSubMenu();
      if (repeatSubmenu != null)
      {
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        // Repeat OFF, and any other value, keeps the off entry checked.
        int subItemResID = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ONE_TRACK:
          {
            subItemResID = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS:
          {
            subItemResID = R.id.repeat_mode_all;
            break;
          }
          default:
          {
            break;
          }
        }
        MenuItem subItem = repeatSubmenu.findItem(subItemResID);
        if (subItem != null) subItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handles the options items; anything not marked handled is passed on to the base class.
    boolean handled;

    switch (item.getItemId())
    {
      case R.id.goto_current_track:
      {
        // This item only shows the no-current-track message.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.refresh:
      {
        // backup current position
        savePosition();

        expandPlaylist();

        getEventPrefix();
        getString(R.string.Audio39556_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio39556");
        Analytics.trackEvent("Audio", "Refresh", null);
        handled = true;
        break;
      }
      case R.id.repeat_mode_all:
      {
        // Repeat items count as handled only when a playlist exists; otherwise the base class gets
        // them.
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.repeat_mode_off:
      {
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.share:
      {
        // Share text example: if the service reports "Track A" as now playing and its current item
        // is remote, the text is listening_to formatted with "Track A", a space, then the item's
        // uri. Without a service track it describes the playlist's current item, and with no text
        // at all it falls back to the label for selectedIndex.
        String shareText = "";
        if ((audioService != null) && audioService.hasTrack())
        {
          String nowPlaying = audioService.getNowPlayingText();
          // A now-playing text equal to no_track is skipped so that placeholder is never shared.
          if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
          {
            shareText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && currentItem.isRemote())
          {
            if (shareText.length() > 0) shareText = shareText + " ";
            shareText = shareText + currentItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          shareText = describeItem(playlist.getCurrentItem());
        }
        String text = (shareText.length() == 0) ?
            getString(R.string.listening_to, AudioLabels.getLabel(this, selectedIndex)) : shareText;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // Both shuffle items set the mode but return false, so the base class also sees the
        // selection.
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.stop:
      {
        if (audioService != null)
        {
          // A stop is sent only when the service is bound.
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      }
      default:
      {
        handled = false;
        break;
      }
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * True when the service's playlist is the same playlist as this screen's, whether or not
   * anything is actually playing; the receivers and controls use it to ignore playback of other
   * playlists.
   */
  private boolean isCurrentPlaylistPlaying()
  {
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  //----------------------------------------------------------------------------------------------
  // Context menu
  //----------------------------------------------------------------------------------------------

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    // Positions outside the playlist produce an empty menu.
    if ((playlist == null) || !playlist.isValidIndex(position)) return;

    AudioItem item = playlist.getItem(position);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      // Each entry stores the track position as its item id, so onContextItemSelected recovers the
      // index with getItemId; the group id selects the action, with 6 for track info and 1 to 4
      // for ringtone, notification, alarm and share.
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also needs telephony, since a device without phone service has no
    // ringtone to set.
    if (ringtoneAllowed && hasPhoneService()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // A local that hides the selectedIndex field; the share fallback below reads the field
    // explicitly.
    int selectedIndex = item.getItemId();
    if (selectedIndex != -1)
    {
      int group = item.getGroupId();
      if (group != 6)
      {
        switch (group)
        {
          case 1: // ringtone
          {
            // Setting a sound takes two permissions in order: first the system write-settings
            // grant, then storage; without the first, the user is sent to the settings screen and
            // onActivityResult resumes the flow.
            if (ringtoneAllowed)
            {
              if (canWriteSettings()) requestStorageForRingtone(1, selectedIndex);
              else requestWriteSettings(1, selectedIndex);
            }
            break;
          }
          case 2: // notification sound
          {
            if (notificationAllowed)
            {
              if (canWriteSettings()) requestStorageForRingtone(2, selectedIndex);
              else requestWriteSettings(2, selectedIndex);
            }
            break;
          }
          case 3: // alarm sound
          {
            if (alarmAllowed)
            {
              if (canWriteSettings()) requestStorageForRingtone(3, selectedIndex);
              else requestWriteSettings(3, selectedIndex);
            }
            break;
          }
          case 4: // share
          {
            if (shareAllowed)
            {
              Intent shareIntent = null;
              if (playlist != null)
              {
                AudioItem audioItem = playlist.getItem(selectedIndex);
                if (audioItem != null)
                {
                  String shareText = describeItem(audioItem);
                  // describeItem wraps even an empty description in listening_to, so the label
                  // fallback only applies when that formatted text is itself empty.
                  String text = (shareText.length() == 0) ?
                      getString(R.string.listening_to, AudioLabels.getLabel(this, this.selectedIndex)) : shareText;

                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                }
                else
                {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              }
              else
              {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (shareIntent != null) startActivity(shareIntent);
            }
            break;
          }
          case 11: // download and play
          {
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(selectedIndex);
              if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
              {
                // Each PendingIntent gets its own request code from IdGenerator, since
                // PendingIntents that differ only in extras would otherwise be treated as one.
                int autoPlayCode = IdGenerator.next();

                Playlist currentPlaylist = playlist;
                String title = audioItem.title;

                // Intent the cache service fires when the download finishes: it plays the track by
                // index and carries the playlist id, the manager's action prefix, the title and a
                // nested intent to reload the playlist file.
                Intent autoPlayIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
                    null, this, AudioService.class);
                autoPlayIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", selectedIndex);
                autoPlayIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

                if (currentPlaylist != null)
                {
                  autoPlayIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID",
                      currentPlaylist.id);
                }
                autoPlayIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio39556_PlaylistManager.getActionPrefix());
                if ((title != null) && !title.isEmpty())
                {
                  autoPlayIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                }

                Intent playlistLoadIntent = Audio39556_PlaylistManager.createLoadIntent(this, "Audio39556_playlist.json");
                autoPlayIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                PendingIntent pendingPlayIntent = PendingIntent.getService(this, autoPlayCode, autoPlayIntent, 0);

                if (pendingPlayIntent != null)
                {
                  // A bound cache service takes the download directly; otherwise the DOWNLOAD
                  // action starts the service with the uri, auto-play flag and play intent.
                  if (cacheService != null)
                  {
                    cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                  }
                  else
                  {
                    Intent syncIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    syncIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                    syncIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                    syncIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT",
                        pendingPlayIntent);
                    startService(syncIntent);
                  }

                  getEventPrefix();
                  getString(R.string.Audio39556_activity_title);
                  Analytics.trackEvent("Audio", "Play", "Audio39556");
                }
                else
                {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG).show();
                }
              }
            }
            break;
          }
          case 12: // download
          {
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(selectedIndex);
              // Live streams and items that are not downloadable are skipped without any message.
              if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
              {
                if (cacheService != null)
                {
                  cacheService.downloadUrl(audioItem.uri);
                }
                else
                {
                  Intent syncIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  syncIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                  syncIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                  startService(syncIntent);
                }
              }
            }
            break;
          }
          case 13:
          {
            // Cancelling needs the bound cache service; without it nothing happens.
            if ((playlist != null) && (cacheService != null))
            {
              AudioItem audioItem = playlist.getItem(selectedIndex);
              if (audioItem != null)
              {
                cacheService.cancelDownload(audioItem.uri);
              }
            }
            break;
          }
          case 14:
          {
            playTrack(selectedIndex);

            getEventPrefix();
            getString(R.string.Audio39556_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio39556");
            break;
          }
          case 15:
          {
            playTrack(selectedIndex);

            getEventPrefix();
            getString(R.string.Audio39556_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio39556");
            break;
          }
          case 16: // pause
          {
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track.
            if ((audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
            {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
          }
          case 17: // stop
          {
            if ((audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
            {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
          }
          case 18: // rewind to start
          {
            // For the playing track the service seeks to 0 and the cache's stored progress is
            // reset; for any other track only the stored progress is reset, which needs the cache
            // service. The list is redrawn only if something changed.
            if ((audioService != null) && (playlist != null))
            {
              boolean changed = false;
              if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
              {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                audioService.seekTo(0);
                if (cacheService != null)
                {
                  cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                }
                changed = true;
              }
              else if (cacheService != null)
              {
                cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                changed = true;
              }
              if (changed)
              {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
              }
            }
            break;
          }
          case 19: // delete download
          {
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(selectedIndex);
              if (audioItem != null)
              {
                if (cacheService != null)
                {
                  cacheService.deleteCached(audioItem.uri);
                }
                else
                {
                  Intent syncIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
                  syncIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                  startService(syncIntent);
                }
              }
            }
            break;
          }
          default:
          {
            // Any other group goes to the base class.
            return super.onContextItemSelected(item);
          }
        }
      }
      else if (playlist != null) // track info
      {
        AudioItem audioItem = playlist.getItem(selectedIndex);
        if (audioItem != null)
        {
          audioItem.type.isLiveStream();
          // The dialog id 3 is the loading dialog; its onPrepareDialog starts the fetch for
          // pendingItem.
          pendingItem = audioItem; // allow Activity to recreate when it gets an orientation change
          showDialog(3);
        }
      }
      // Any id other than -1 is reported as handled, even when a disabled action did nothing.
      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Asks for the storage permission if needed, then sets the selected item as a sound.
   *
   * @param type 1 for ringtone, 2 for notification sound, 3 for alarm sound
   * @param selectedIndex The index of the selected item.
   */
  private void requestStorageForRingtone(int type, int selectedIndex)
  {
    // Remembered so the permission result, or the rationale dialog's buttons, know which sound to
    // set on which track.
    pendingRequestType = type;
    pendingRequestItem = selectedIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
    {
      // When the system says an explanation is due, the rationale dialog comes first and only its
      // OK button makes the request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionRationale(this.getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                switch (which)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                    // The pending type is used as the request code, so onRequestPermissionsResult
                    // can switch on 1, 2 or 3.
                    ActivityCompat.requestPermissions(Audio39556.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                  {
                    pendingRequestType = -1;
                    pendingRequestItem = -1;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                pendingRequestType = -1;
                pendingRequestItem = -1;
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      return;
    }

    // Storage is already granted, so the sound is set at once and the pending request is cleared.
    switch (type)
    {
      case 1:
        setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequestType = -1;
    pendingRequestItem = -1;
  }

  /**
   * Shows a message with OK and Cancel; both buttons share one listener, which tells them apart by
   * the which argument, and dismissing the dialog calls the cancel listener.
   */
  private void showPermissionRationale(String requestText,
                                       DialogInterface.OnClickListener onClickListener,
                                       DialogInterface.OnCancelListener onCancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(requestText)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  /**
   * Processes the results of requestStorageForRingtone().
   *
   * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
   * @param permissions The requested permissions.
   * @param grantResults The result of the permission request. If the request is cancelled, the
   *                     result arrays are empty.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
      {
        // An empty result array means the request was cancelled, and a denial also leaves the
        // sound unset.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2:
      {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3:
      {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    // The pending request is cleared for every result code, including ones passed to the base
    // class.
    pendingRequestType = -1;
    pendingRequestItem = -1;
  }

  /**
   * Explains the write-settings need; OK opens the system screen for this package with request
   * code 50, which onActivityResult handles, while Cancel or dismissing drops the pending request.
   */
  private void requestWriteSettings(final int type, final int selectedIndex)
  {
    pendingRequestType = type;
    pendingRequestItem = selectedIndex;

    String writeSettingsText = getString(R.string.write_settings_permission_request);
    showPermissionRationale(writeSettingsText,
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                i.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                startActivityForResult(i, 50);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default:
              {
                pendingRequestType = -1;
                pendingRequestItem = -1;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestType = -1;
            pendingRequestItem = -1;
          }
        });
  }

  /**
   * Checks if the app has permission to write to device settings.
   * Settings can be written if device is pre-Marshmallow or the WRITE_SETTINGS permission
   * has been granted.
   *
   * @return boolean indicating whether device settings can be altered
   */
  private boolean canWriteSettings()
  {
    boolean retVal = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      // From Android 6.0 on, writing system settings needs the user's grant; earlier versions
      // always allow it.
      retVal = Settings.System.canWrite(this);
    }
    return retVal;
  }

  //----------------------------------------------------------------------------------------------
  // Track info
  //----------------------------------------------------------------------------------------------

  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
  {
    infoTask = null;
    pendingItem = null;
    if (handler == null) return;
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        removeDialog(3);

        // StreamMetadata.empty() is compared by identity and handled like null, giving a dialog
        // with the item title and description only.
        boolean noMetadata = (metadata == null) || (metadata == StreamMetadata.empty());
        if (!noMetadata)
        {
          String simpleNewline = System.getProperty("line.separator");
          if (metadata.getSongTitle().length() > 0)
          {
            // Example: item title "Station" and song title "Song" give "Station", an empty line,
            // then "Song".
            trackInfoTitle = item.title + simpleNewline + simpleNewline + metadata.getSongTitle();
          }
          else
          {
            trackInfoTitle = item.title;
          }
          // Status 0 reads as offline and any other value as online; each statistic follows on its
          // own line.
          trackInfoShoutcast = getString(
              (metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
              simpleNewline +
              getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
              simpleNewline +
              getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
              simpleNewline +
              getString(R.string.metadata_max_listeners, metadata.maxListeners) +
              simpleNewline +
              getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
          trackInfoTitle = item.title;
          trackInfoShoutcast = "";
        }
        // Streams supply no artist, album or year, so these sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;

        showingTrackInfo = true; // restored on orientation change
        showDialog(2);

        // The analytics label records whether the uri is the one remembered as giving no metadata.
        if (isNewHtml(item.uri))
        {
          Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
          return;
        }
        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
      }
    });
  }

  private boolean isNewHtml(String url)
  {
    // False for a null uri or the uri last recorded as giving no metadata, so that stream is not
    // queried again.
    return (url != null) && !url.equals(lastBadHtml);
  }

  /**
   * Builds the managed dialogs: 2 is the track info dialog and 3 the loading dialog; other ids go
   * to the base class.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case 2: // track info
      {
        // The inflated view is kept in a field because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int whichButton)
              {
                // Closing by OK or by cancel clears the flag so a rotation does not reopen the
                // dialog.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }

      case 3: // loading track info
      {
        ProgressDialog loadingDialog = new ProgressDialog(this);
        dialog = loadingDialog;
        loadingDialog.setMessage(getString(R.string.getting_track_info));
        loadingDialog.setIndeterminate(true);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling stops the fetch and removes the dialog, so the next showDialog(3) builds
            // a fresh one.
            if (infoTask != null)
            {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }

      default:
      {
        dialog = super.onCreateDialog(id);
      }
    }
    return dialog;
  }

  /**
   * Runs each time a managed dialog is shown, including its automatic restore after recreation;
   * for 2 it fills the info view and for 3 it starts the fetch for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == 2)
    {
      if (showingTrackInfo && (trackInfoView != null))
      {
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null)
        {
          // An empty title is shown with the track_has_no_title text instead.
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
          {
            titleTextView.setText(trackInfoTitle);
          }
          else
          {
            titleTextView.setText(getString(R.string.track_has_no_title));
          }
        }

        // artist
        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
          if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
          if (artistTextView != null)
          {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
          if (artistLineView != null) artistLineView.setVisibility(View.GONE);
          if (artistTextView != null) artistTextView.setVisibility(View.GONE);
        }

        // album
        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
          if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
          if (albumTextView != null)
          {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
          if (albumLineView != null) albumLineView.setVisibility(View.GONE);
          if (albumTextView != null) albumTextView.setVisibility(View.GONE);
        }

        // year
        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
          if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
          if (yearTextView != null)
          {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
          if (yearLineView != null) yearLineView.setVisibility(View.GONE);
          if (yearTextView != null) yearTextView.setVisibility(View.GONE);
        }

        // shoutcast statistics
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
          if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
          if (shoutcastTextView != null)
          {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
          if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
          if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
        }

        // description
        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
          if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
          if (descriptionTextView != null)
          {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);

            // The scroll is posted because the new text has no layout yet, and scrollTo before
            // layout would not move to the saved offset.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
          if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
          if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      AudioItem item = pendingItem;
      if (item != null)
      {
        // Live streams are queried over the network unless their uri is the one remembered as
        // giving nothing; then the dialog opens at once without statistics.
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            pendingItem = item;
            StreamLoadCallback callback = new StreamLoadCallback(item);
            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
            infoTask = metadataTask;
            metadataTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, StreamMetadata.empty());
          return;
        }

        pendingItem = item;
        FileLoadCallback callback = new FileLoadCallback(item);
        // Assets are read through a file descriptor opened from the APK; other items are read by
        // uri in a FileMetadataTask.
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(callback);
          infoTask = assetTask;
          try
          {
            String fileName = item.uri;
            String baseFolder = (playlist != null) ? playlist.folder : null;
            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
            // opens "a.mp3".
            String assetFileName = (baseFolder != null) && !"".equals(baseFolder) ?
                baseFolder + "/" + fileName : fileName;
            // openFd throws, for instance, for an asset stored compressed; the catch then shows
            // the basic info without tags.
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            infoTask = null;
            pendingItem = null;
            if (handler != null)
            {
              handler.post(new AssetFailedRunnable(item));
            }
            return;
          }
        }

        FileMetadataTask fileTask = new FileMetadataTask(callback);
        infoTask = fileTask;
        fileTask.execute(new String[]{item.uri});
        return;
      }

      // With no pending item there is nothing to load, so the loading dialog is removed and the
      // error is logged to analytics.
      if (handler != null)
      {
        handler.post(new MissingItemRunnable());
      }
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  /** Shows the loaded stream metadata in the track info dialog. */
  private final class StreamLoadCallback implements TrackInfoTask.Listener
  {
    private final AudioItem item;

    StreamLoadCallback(AudioItem item)
    {
      this.item = item;
    }

    @Override
    public void onTrackInfo(StreamMetadata metadata)
    {
      // remember a stream that gave no metadata so that it isn't queried again
      if (metadata == null) lastBadHtml = item.uri;
      showTrackInfo(item, metadata);
    }
  }

  /** Shows the tags read from a local file or asset in the track info dialog. */
  private final class FileLoadCallback implements MetadataCallback
  {
    private final AudioItem item;

    FileLoadCallback(AudioItem item)
    {
      this.item = item;
    }

    @Override
    public void onMetadata(final TrackMetadata m)
    {
      // Clears the fetch state at once, then posts the dialog change to the main thread; the tags
      // are assumed non-null here.
      infoTask = null;
      pendingItem = null;
      if (handler == null) return;
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          // File tracks show the item's own title plus the tags, with no stream statistics.
          trackInfoTitle = item.title;
          trackInfoAlbum = m.album;
          trackInfoArtist = m.artist;
          trackInfoYear = m.year;
          trackInfoShoutcast = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
        }
      });
    }
  }

  /** Falls back to the basic track info when an asset can't be opened. */
  private final class AssetFailedRunnable implements Runnable
  {
    private final AudioItem item;

    AssetFailedRunnable(AudioItem item)
    {
      this.item = item;
    }

    @Override
    public void run()
    {
      // Uses the same path as a stream without metadata, so the dialog shows title and description
      // only.
      showTrackInfo(item, StreamMetadata.empty());
    }
  }

  /** Closes the loading dialog when there is no item to show. */
  private final class MissingItemRunnable implements Runnable
  {
    @Override
    public void run()
    {
      removeDialog(3);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 is the write-settings screen opened by requestWriteSettings; the grant is
    // checked again because the screen returns no usable result code.
    if (requestCode == 50) // write settings permission screen
    {
      if (canWriteSettings())
      {
        // With the grant in place, the flow continues to the storage step for the remembered type
        // and track.
        if ((pendingRequestType != -1) && (pendingRequestItem != -1))
        {
          requestStorageForRingtone(pendingRequestType, pendingRequestItem);
        }
      }
      else
      {
        pendingRequestType = -1;
        pendingRequestItem = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean hasPhoneService()
  {
    // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
    // none.
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Validates the request and starts SetRingtoneService with the item, the playlist folder and the
   * RingtoneManager type; each failed check shows a toast instead. Example: a live stream chosen
   * as alarm gives the unable_to_set_live_stream message naming the alarm sound.
   */
  private void setAsSound(int selectedIndex, int type)
  {
    // Needs external storage in the mounted state; any other state shows the no-storage message.
    boolean externalStorage = "mounted".equals(Environment.getExternalStorageState());
    if (!externalStorage)
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
    else
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(selectedIndex))
        {
          item = playlist.getItem(selectedIndex);
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
          }
          else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
            startService(serviceIntent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its display name; any other type throws
   * IllegalArgumentException, so callers pass only the three types used in this class.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    String ringtoneTypeName;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
      {
        ringtoneTypeName = this.getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION:
      {
        ringtoneTypeName = this.getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM:
      {
        ringtoneTypeName = this.getString(R.string.alarm_sound);
        break;
      }
      default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return ringtoneTypeName;
  }

  /**
   * Builds a share sentence for an item, always wrapped in listening_to. Example: title "John 3",
   * album "Book", no artist and year "1990" give "John 3 (Book, 1990)", and a remote item adds a
   * space and its uri. With no title the uri alone is used, and with neither the text is empty.
   */
  private String describeItem(AudioItem audioItem)
  {
    String textToSpeak = "";
    if (audioItem != null)
    {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String date = audioItem.year;
        boolean albumPresent = (album != null) && (album.length() > 0);
        boolean artistPresent = (artist != null) && (artist.length() > 0);
        boolean datePresent = (date != null) && (date.length() > 0);
        if (albumPresent || artistPresent || datePresent)
        {
          title += " (";
          if (albumPresent)
          {
            title += album;
            if (artistPresent)
            {
              title += ", " + artist;
            }
            if (datePresent)
            {
              title += ", " + date;
            }
          }
          else if (artistPresent)
          {
            title += artist;
            if (datePresent)
            {
              title += ", " + date;
            }
          }
          else if (datePresent)
          {
            title += date;
          }
          title += ")";
        }
        if (audioItem.isRemote())
        {
          if (title.length() > 0) title += " ";
          title += audioItem.uri;
        }
        textToSpeak = title;
      }
      else
      {
        String url = audioItem.uri;
        if ((url != null) && (url.length() > 0))
        {
          textToSpeak = audioItem.uri;
        }
      }
    }

    return this.getString(R.string.listening_to, textToSpeak);
  }

  //----------------------------------------------------------------------------------------------
  // Service events
  //----------------------------------------------------------------------------------------------

  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder)
    {
      audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();

      if ((audioService != null) && isCurrentPlaylistPlaying()
          && (audioService.getState() == AudioService.PlaybackState.Paused))
      {
        // The current time blinks when the service is paused on this playlist.
        if (blinkTimer != null) blinkTimer.start();
      }

      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // If the service already holds this playlist, its instance is adopted so index and state
        // are shared; if it holds none, it gets ours; a different non-empty playlist is left in
        // place.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }

        // Both requests are cleared here so refreshList does not start playback again.
        if (autoPlayTrack >= 0)
        {
          // Same rule as refreshList: playback in progress, or a pause on this list, is left alone.
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          startPending = false;
        }
        else if (startPending)
        {
          playTrack(0);
          startPending = false;
        }
      }

      updateShuffleButton(getShuffleMode());
      updateRepeatButton(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Only the bound flag is cleared; the audioService reference stays set.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder)
    {
      // Runs once the cache binding completes; from then on the context menu talks to cacheService
      // directly.
      cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
      cacheBound = true;
      // mergeAndDelete is given the shared audio_cache.dat before this screen's own cache file is
      // selected.
      cacheService.mergeAndDelete("audio_cache.dat");
      cacheService.setCurrentFile("Audio39556_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      // Cleared together with the bound flag when the connection drops.
      pendingCache = null;
    }
  };

  private boolean isCachedFilePresent(String fileName)
  {
    // False without a cache service or file name; otherwise checks that the file exists at the
    // path the service resolves for the name.
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  /** Moves the service's position over to a newly loaded copy of the playlist and hands it to the service. */
  private void mergeServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.checkState();
        // When the service already holds a playlist equal to ours, the index search is skipped and
        // only the player state is copied.
        if (!servicePlaylist.isEqualTo(playlist))
        {
          // A different playlist in the service is left alone, and the new list is not handed
          // over.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

          int index = servicePlaylist.getCurrentIndex();
          // Example: the service's index is 4 but its current item now sits at 6 in the new list;
          // indexOf, or indexOfUri if that fails, finds 6. With no current item the index becomes
          // -1.
          if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // Only an index inside the new list is applied.
          if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Turns AudioService broadcasts into UI updates; every broadcast is ignored unless the service's
   * playlist is this screen's.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) return;

      if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
        // The extra must name a PlaybackState; valueOf throws on a missing or unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

        switch (state)
        {
          case Preparing:
          {
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayPauseVisible(true);
            // Preparing shows the pause button and resets the position, since a new track is
            // starting.
            stopBlinking();

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          case Stopped:
          {
            if (seekBar == null)
            {
              // The seek bar may have been cleared in onStop, so it is looked up again here.
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");

            setPlayPauseVisible(false);
            stopBlinking();

            // A real title is blanked on stop; the no_track text is left as it is.
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          }
          case Playing:
          {
            updatePlaybackUi();

            setPlayPauseVisible(true);
            stopBlinking();
            break;
          }
          case Paused:
          {
            setPlayPauseVisible(false);
            // Paused shows the play button and starts blinking the current time.
            if (blinkTimer != null) blinkTimer.start();
            break;
          }
          default:
          {
            break;
          }
        }
        // Redrawn after every state change so the rows show the new playing state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // Position from the extra, 0 if missing, moves the seek bar and the time text; nothing
          // happens while the seek bar is not found.
          int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
        // An empty now-playing text shows no_track; a text arriving while stopped blanks a real
        // title to match the stopped view.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
        {
          nowPlayingText = getString(R.string.no_track);
        }
        else if ((audioService != null) &&
            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
            (statusText != null) &&
            !statusText.equals(getString(R.string.no_track)))
        {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          // The service's error message replaces the title; a null message leaves it.
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Turns playlist manager broadcasts into playlist changes: a loaded or expanded list becomes the
   * playlist, a missing file triggers an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist field is replaced, because it compares the service's
        // playlist with the old one.
        boolean updateService = (audioService != null) &&
            ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio39556_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          // The modes from preferences override the ones stored with the loaded list.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          mergeServicePlaylist(playlist);

          refreshList();

          updateShuffleButton(getShuffleMode());
          updateRepeatButton(getRepeatMode());

          // The loaded list, now with current modes, is written back through the manager.
          savePlaylist();

          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updatePlaybackUi();
          if ((audioService != null) && isCurrentPlaylistPlaying()
              && (audioService.getState() == AudioService.PlaybackState.Paused))
          {
            if (blinkTimer != null) blinkTimer.start();
          }
        }
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved file could be used, so the playlist is rebuilt from the resources.
        expandPlaylist();
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean updateService = (audioService != null) &&
            ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist expandedPlaylist = Audio39556_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          mergeServicePlaylist(playlist);

          refreshList();

          updateShuffleButton(getShuffleMode());
          updateRepeatButton(getRepeatMode());

          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // The spinner stops even when the manager returned no playlist.
        stopRefreshAnimation();
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39556.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // The status extra must name a PlaylistStatus, else valueOf throws; only ERROR_EXPANDING
          // changes the UI, by stopping the spinner.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
          switch (playlistStatus)
          {
            case ERROR_SAVING:
            {
              return;
            }
            case ERROR_LOADING:
            {
              return;
            }
            case ERROR_EXPANDING:
            {
              stopRefreshAnimation();
              break;
            }
            default:
            {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Receives both SetRingtoneService outcome actions registered in onStart; neither changes the UI
   * here.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  //----------------------------------------------------------------------------------------------
  // Miscellaneous
  //----------------------------------------------------------------------------------------------

  @Override
  public void onClick(View view)
  {
    if (view == null) return;

    int id = view.getId();

    if (id == R.id.play)
    {
      if (audioService != null)
      {
        // Play hands this playlist to the service and plays its current index, or 0 without a
        // playlist.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
            (playlist != null) ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
        startService(intent);

        getEventPrefix();
        getString(R.string.Audio39556_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39556");
        return;
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        return;
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        return;
      }
    }
    else if (id == R.id.next)
    {
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        // The MANUAL reason tells the playlist the move came from the user.
        playlist.next(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.prev)
    {
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.previous();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows the new state in a toast.
      if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
      Playlist.RepeatMode repeatMode = this.getRepeatMode();
      switch (repeatMode)
      {
        case OFF:
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK:
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
          break;
        }
        case ALL_TRACKS:
        {
          setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
          break;
        }
        default:
        {
          break;
        }
      }
    }
  }

  /**
   * Expands the refresh action view when the menu exists; otherwise records the request for
   * onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Syncs the seek bar, times, title and buttons with the service; without a service, or when it
   * plays another playlist, everything shows the idle state.
   */
  private void updatePlaybackUi()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // The adapter is redrawn here as well so rows no longer show a playing track.
      if ((audioService == null) || !isCurrentPlaylistPlaying())
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisible(false);

        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));

        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();

        return;
      }

      seekBar.setEnabled(true);

      if (audioService.hasTrack())
      {
        // The seek bar maximum is the track duration, so progress values are positions in the same
        // unit.
        seekBar.setMax(audioService.getDuration());
        // The title is taken from the service only when none is set or it is the no_track text, so
        // a newer broadcast title is not overwritten.
        if ((trackTitleText == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
        {
          String currentTrackName = audioService.getNowPlayingText();
          setTrackTitle(currentTrackName);
        }

        int position = audioService.getPosition();
        // A position or duration of -1 is shown as 0:00.
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }

        int duration = audioService.getDuration();
        if (duration != -1)
        {
          setTotalTimeText(TimeFormatter.format(duration));
        }
        else
        {
          setTotalTimeText("0:00");
        }

        if (audioService.isPlaying())
        {
          // Starts the progressUpdater loop, which keeps itself going while the service plays.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      else
      {
        seekBar.setProgress(0);
      }

      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
        {
          // Only drags by the user seek, and only when the service plays this playlist; progress
          // set in code does not seek.
          if (fromTouch && (audioService != null))
          {
            if (isCurrentPlaylistPlaying())
            {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
      });

      setPlayPauseVisible(audioService.isPlaying());
    }
  }

  /**
   * Asks the manager to load the saved file; it answers with PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39556.PlaylistManager.action.LOAD",
        null, this, Audio39556_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
        "Audio39556_playlist.json");
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39556.PlaylistManager.action.SAVE",
        null, this, Audio39556_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
        "Audio39556_playlist.json");
    // The intent only names the file, so the playlist to write is passed to the manager through
    // its static setter first.
    Audio39556_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Shows pause only when playing is reported and the service plays this playlist, otherwise play.
   * Example: isPlaying true while the service plays another list still shows play.
   */
  private void setPlayPauseVisible(boolean isPlaying)
  {
    boolean playVisible = isPlaying && isCurrentPlaylistPlaying();

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
    {
      if (playVisible)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (playVisible)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton == null) return;

    // SHUFFLE only re-tints in the primary color and keeps the current icon; any other mode shows
    // the shuffle icon in the secondary color.
    switch (shuffleMode)
    {
      case SEQUENTIAL:
      {
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
      case SHUFFLE:
      {
        shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
      default:
      {
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  private void updateRepeatButton(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton == null) return;

    // OFF uses the secondary color, ONE_TRACK the repeat-one icon and ALL_TRACKS the repeat icon,
    // both of the last two in the primary color.
    switch (repeatMode)
    {
      case OFF:
      {
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
      case ONE_TRACK:
      {
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
      case ALL_TRACKS:
      {
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        int themeColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        repeatButton.setColorFilter(themeColor);
        repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
      default:
      {
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  private void showStatusToast(String statusText)
  {
    if ((statusText != null) && (statusText.length() > 0))
    {
      // Created once and reused, so a new status text replaces the one on screen.
      if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (statusToast != null)
      {
        statusToast.setText(statusText);
        statusToast.show();
      }
    }
  }

  private void setTotalTimeText(String totalTimeStr)
  {
    // Looked up on first use and kept; a missing view leaves the call without effect.
    if (totalTimeText == null)
    {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeText != null)
    {
      totalTimeText.setText(totalTimeStr);
    }
  }

  private void setCurrentTimeText(String currentTimeStr)
  {
    if (currentTimeText == null)
    {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeText != null)
    {
      currentTimeText.setText(currentTimeStr);
    }
  }

  private void setTrackTitle(String trackName)
  {
    // Stored before the view lookup so the text is saved even when the title view is missing.
    statusText = trackName;

    if (trackTitleText == null)
    {
      trackTitleText = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleText != null)
    {
      trackTitleText.setText(trackName);
    }
  }

  // toggles the current time's visibility while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      // Each tick flips timeVisible after applying it, so the time alternates between shown and
      // hidden; nothing toggles before the view has been found.
      if (currentTimeText != null)
      {
        if (timeVisible)
        {
          currentTimeText.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeText.setVisibility(View.INVISIBLE);
        }
        timeVisible = !timeVisible;
      }
    }
  });

  private void stopBlinking()
  {
    // Skipped while currentTimeText is unknown; otherwise stops the timer and leaves the time
    // visible.
    if ((blinkTimer != null) && (currentTimeText != null))
    {
      blinkTimer.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Moves the seek bar to the service position once a second; the loop ends when the service is
   * gone, the seek bar was cleared in onStop, or playback stops.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService == null)
      {
        return;
      }
      if (seekBar != null)
      {
        int position = audioService.getPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          // A position of -1 is passed to the seek bar as it is, and the time text shows 0:00.
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /** Brings the cache states of the playlist items in line with the files and the player. */
  final class CacheStateTask extends AsyncTask
  {
    /**
     * All state is read through this field, so it must be set before execute.
     */
    Audio39556 activity;

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // The list is redrawn only when the pass changed something and the task was not cancelled.
      if (!isCancelled() && changed && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (activity.cacheService != null))
      {
        // The cache-enabled setting decides whether a cached file counts as present; the
        // auto-download setting decides whether queued items start downloading.
        boolean storageReadable = CacheSettings.isCacheEnabled();
        boolean storageWritable = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, items are compared with AudioItem.empty()
          // instead of the service's current item.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && !isCancelled(); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if (activity.cacheService.containsItem(url))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                if (cacheItem.cached)
                {
                  // A cached flag with caching off or the file gone is cleared.
                  if (!(storageReadable && activity.isCachedFilePresent(cacheItem.fileName)))
                  {
                    activity.cacheService.setSaved(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName))
                  {
                    activity.cacheService.setSaved(url, true);
                  }
                  else
                  {
                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (storageWritable && (state == CacheItem.CacheState.QUEUED))
                {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  {
                    activity.cacheService.downloadUrl(audioItem.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                    && (!samePlaylist || !isCurrent))
                {
                  activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The track the service plays gets PLAYING, STREAMING or PAUSED from the service;
              // with a stopped service it is left unchanged.
              if (samePlaylist && isCurrent)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused())
                  {
                    continue;
                  }
                  activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the service only the cached flags and finished downloads are checked; entries
          // already consistent are skipped without marking a change.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && !isCancelled(); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.uri;
              if (activity.cacheService.containsItem(url))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                if (cacheItem.cached)
                {
                  if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName))
                  {
                    continue;
                  }
                  activity.cacheService.setSaved(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName))
                  {
                    activity.cacheService.setSaved(url, true);
                  }
                  else
                  {
                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService;
      }
      // Boxed because the raw AsyncTask passes its result to onPostExecute as an Object.
      return new Boolean(changed);
    }

    /**
     * After cancel, AsyncTask calls this instead of onPostExecute, so a cancelled pass never
     * redraws the list.
     */
    @Override
    protected final void onCancelled() {}
  }
}
