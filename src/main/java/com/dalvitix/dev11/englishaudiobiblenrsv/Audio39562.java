/*
 * Runs a playlist screen that shows tracks from string-array resources in a RecyclerView and sends
 * play, pause, stop, skip, shuffle and repeat requests to a bound AudioService as start intents.
 * onStart binds the audio and cache services and registers three local broadcast receivers; onStop
 * saves the playlist, unbinds, unregisters and drops cached views, so code run from callbacks
 * checks these fields before use. A playlist that is not expandable is built at once in onCreate.
 * An expandable one goes through Audio39562_PlaylistManager, whose LOADED, NOT_LOADED and EXPANDED
 * broadcasts replace the playlist field and copy it into the service. A per-track context menu
 * offers track info through a progress dialog and background tasks, sharing, downloads, and
 * setting the track as a ringtone, notification or alarm sound after a chain of permission steps.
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
 * One activity instance acts as click listener for the control buttons and as both track listeners
 * of its PlaylistAdapter, so row taps and context menus come back to onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Audio39562 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener
{
  /**
   * Static, so every instance of this screen shares one helper; isAdEnabled asks it with the
   * placement key "none".
   */
  private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();
  /**
   * Set only when the two-argument applyThemeColors receives a primary color other than -1, and
   * applied at that point as the background of the music controls bar.
   */
  private int musicControlsBackground;
  /**
   * Last text given to setTrackTitle. It is saved across recreation, and several branches compare
   * it with R.string.no_track to decide whether the title may be overwritten or blanked.
   */
  private String statusText;
  /**
   * Filled from the binder in audioConnection and cleared only in onDestroy, so after onStop it
   * can still reference the service while serviceConnected is false.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Set in the cache connection callback and cleared in onStop or on disconnect; onStart binds
   * again only while it is false.
   */
  private boolean cacheServiceBound = false;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Cancelled and cleared in onStop so a reconciliation pass does not outlive the visible screen.
   */
  private PlaylistCacheTask cacheCheckTask;
  /**
   * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its rows and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog. It is saved in instance state, reset to 0 for each new
   * info display, and applied after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are written by showTrackInfo and restored in onCreate, so a recreated
   * activity can redraw the info dialog without loading the metadata again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being loaded. A non-null value means the loading dialog is active; it is
   * parcelled into instance state and read by onPrepareDialog for dialog 3.
   */
  AudioItem pendingAudioItem;
  /**
   * The running metadata task. It is cancelled when the loading dialog is cancelled or in
   * onDestroy, and cleared by showTrackInfo once a result arrives.
   */
  TrackInfoTask currentLoadTask;
  /**
   * Compared with a live stream URI by hasNewHtml; a match skips the metadata fetch and shows
   * empty stream info instead.
   */
  volatile String lastInvalidHtmlUrl;
  /**
   * True when the track resources say the playlist has to be produced by
   * Audio39562_PlaylistManager; it decides whether onStop saves the playlist to disk and whether
   * onRestart reloads or expands it.
   */
  private boolean playlistExpandable;
  /**
   * Asks for the first track to start once both the playlist and the service are ready;
   * refreshPlaylistView and onServiceConnected consume it.
   */
  private boolean autoPlayPending;
  /**
   * Set during a configuration change by onRetainCustomNonConfigurationInstance and cleared in
   * every onPause.
   */
  private boolean retainingConfig;

  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * Captured in onCreateOptionsMenu only when needRefresh is true; startRefreshing and
   * stopRefreshing expand or collapse its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made before the options menu existed. onCreateOptionsMenu replays
   * it, and it is saved across recreation.
   */
  private boolean refreshSpinning;
  /**
   * Keeps the refresh item in the options menu; it is true for playlists that come from the
   * playlist manager.
   */
  private boolean needRefresh;
  /**
   * True while the track info dialog is on screen; onPrepareDialog fills the dialog only when this
   * is set, and the OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  /**
   * The list shown and played by this screen. It may be replaced by the service's own instance or
   * by a list delivered from the playlist manager.
   */
  private Playlist playlist;
  private MetadataLoader metadataHolder;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;


  /**
   * Stays -1 in the shown code and is passed to AudioLabels.getLabel only when building share text
   * has produced nothing else.
   */
  int currentTrackIndex = -1;


  /**
   * The pendingRequestType and pendingTrackIndex fields keep a sound request alive across the
   * permission and settings screens: 1 ringtone, 2 notification, 3 alarm, matching the context
   * menu group ids and the permission request codes; -1 means none.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  private LocalBroadcastManager broadcastManager;
  /**
   * Replaced from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private android.widget.Toast toast = null;
  /**
   * Starts with this fixed value and keeps it until applyThemeColors resolves a color; the shuffle
   * and repeat icon updates tint with it whenever a mode is active.
   */
  private int accentColor = -536870913;
  private int tintColor = -536870913;

  /**
   * serviceConnected is true only between the connection callback and onStop or a disconnect,
   * while serviceBindRequested is set as soon as bindService is called so that onStart does not
   * bind again before the callback arrives.
   */
  private boolean serviceConnected = false;
  private boolean serviceBindRequested = false;
  /**
   * These flags decide which entries onCreateTrackContextMenu adds; in the shown code only sharing
   * is switched on.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  /**
   * shareEnabled gates the per-track share entry, while shareMenuEnabled keeps the action bar
   * share item.
   */
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Flipped on each blink tick; the next tick shows the time when it is true and hides it when it
   * is false.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so posted runnables run on the thread that builds the activity;
   * callbacks from the load tasks use it to reach the UI.
   */
  private final Handler mainHandler = new Handler();
  /**
   * Screen rotation read from the default display at the end of onCreate; -1 if no display was
   * returned.
   */
  private int rotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation. It
   * is reset to -1 once acted on, so a track starts at most once per launch.
   */
  private int autoPlayTrack = -1;


  @Override
  protected final boolean isAdEnabled()
  {
    // The helper decides whether ads show for this screen under the key "none".
    return adHelper.isEnabled(this, "none");
  }

  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio39562_activity_title);
  }

  @Override
  protected final String getActivityType()
  {
    // The type string this screen reports to the base activity; the same "Audio" literal is the
    // analytics category used below.
    return "Audio";
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }



  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Must be set before onStart, which registers all three receivers with this manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio39562_activity_title);

    // The controls come from a ViewStub. With inflated id -1 the inflated root keeps whatever id
    // its layout declares, which lets applyThemeColors find the controls bar later.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The play and pause fields start out null, so this looks them up once; setPlayPauseVisible
    // looks them up again if onStop-era code has left them null.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // The recycler is dereferenced without a null check here and in many handlers below, so the
    // layout must contain R.id.recycler.
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    // Becomes true when either the track info dialog or the loading dialog was open before
    // recreation; it then forces a zero age limit on the playlist load below.
    boolean showingDialog = false;
    if (savedInstanceState != null) {
      // The keys read here pair with those written in onSaveInstanceState; changing a key on one
      // side without the other loses that value on rotation.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      if (showingTrackInfo) {
        showingDialog = true;
      }
      lastInvalidHtmlUrl = savedInstanceState.getString("LastBad7Html");
      // A non-null parcel means the loading dialog was up, so onPrepareDialog for dialog 3 will
      // start the metadata load again.
      pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingAudioItem != null) {
        showingDialog = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Puts the last status text back into the title view straight away instead of waiting for
      // the service to connect.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // Restored so a spinner requested before recreation starts again when onCreateOptionsMenu
      // runs.
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      showingDialog = false;
    }

    Intent intent = getIntent();
    // Read only on a fresh launch, so a rotation does not play the requested track a second time.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      boolean launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;


    // When the playlist manager is idle this screen decides how the list is obtained; when it is
    // busy, the list arrives later through a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
    if (!Audio39562_PlaylistManager.isLoadingOrExpanding(this)) {
      // isExpandable inspects the track type and file arrays to decide whether the list needs the
      // manager.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio39562_track_types, R.array.Audio39562_track_files);
      if (!playlistExpandable) {
        // A plain playlist is built here from the file, title, description and type arrays, using
        // the saved shuffle and repeat modes, and is shown at once without any background step.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio39562/playlist_342287_214224_39562";
        Playlist.PlaylistExpander trackBuilder = builder
                .addTracks(this,
                   R.array.Audio39562_track_files,
                   R.array.Audio39562_track_titles,
                   R.array.Audio39562_track_descriptions,
                   R.array.Audio39562_track_types);
        trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        // The owner class name ties the built playlist to this screen.
        trackBuilder.ownerClassName = getClass().getName();
        playlist = trackBuilder.build();
        refreshPlaylistView();
      }
      else {
        // An expandable playlist keeps the refresh action available and asks the manager for the
        // saved JSON copy.
        needRefresh = true;
        // 24 * 60 * 60 * 1000 gives 86,400,000 ms, one day, the same limit onRestart uses when the
        // playlist status is SAVED.
        long timeOutMillis = 24 * 60 * 60 * 1000;
        // A limit of 0 is passed instead of one day when a track info dialog or the loading dialog
        // was showing before recreation.
        long maxAgeMillis = (showingTrackInfo || showingDialog) ? 0 : timeOutMillis;
        requestPlaylistLoad(maxAgeMillis);
      }
    }
    else {
      // When the manager is already busy, only a fresh launch recomputes expandability, because a
      // recreated activity got the flag back from the saved state.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio39562_track_types, R.array.Audio39562_track_files);
        needRefresh = playlistExpandable;
      }
      if (Audio39562_PlaylistManager.isExpanding(this)) {
        // A playlist is being loaded or expanded
        startRefreshing();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout liq = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, liq);

    // The display rotation is recorded once per creation.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // Change music playlist icon colors after the theme has been set
    applyThemeColors(-1);
  }

  /**
   * Accepts -1 to mean that the accent color should come from the text color of the toolbar theme.
   * When no toolbar theme resolves (id 0), accentColor keeps its previous value.
   */
  private void applyThemeColors(int accentColorInput)
  {
    // Use the color passed in, if specified
    if (accentColorInput == -1) {
      // Try to get the accent color from the toolbar theme
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      // A theme resource id of 0 means the attribute is missing, so the theme color lookup is
      // skipped.
      if (toolbarTheme != 0) {
        accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
      }
    }
    else {
      accentColor = accentColorInput;
    }

    // Set secondary color and tint color
    int secondaryColor = accentColor;
    // The indicator tint starts equal to the accent and is replaced by a secondary text color from
    // the toolbar theme when one exists. The shuffle and repeat icons use this tint while their
    // mode is off.
    tintColor = accentColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, toolbarTheme), secondaryColor);
    }

    // Set accent-colored views to the accent color
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView txt = (TextView) findViewById(R.id.track_title);
    if (txt != null) {
      txt.setTextColor(accentColor);
    }
    txt = (TextView) findViewById(R.id.time_current);
    if (txt != null) {
      txt.setTextColor(accentColor);
    }
    ImageView prevNext = (ImageView) findViewById(R.id.prev);
    if (prevNext != null) {
      prevNext.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    prevNext = (ImageView) findViewById(R.id.next);
    if (prevNext != null) {
      prevNext.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    txt = (TextView) findViewById(R.id.time_total);
    if (txt != null) {
      txt.setTextColor(accentColor);
    }
  }

  /**
   * Base-class hook: a primary color of -1 leaves the controls background unchanged, and the
   * accent value goes on to the one-argument version, where -1 again means use the theme.
   */
  @Override
  protected final void applyThemeColors(int primaryColorInput, int accentColorInput)
  {
    // Use the color passed in, if specified
    if (primaryColorInput != -1) {
      musicControlsBackground = primaryColorInput;

      LinearLayout bg = (LinearLayout)findViewById(R.id.music_controls);
      if (bg != null) {
        bg.setBackgroundColor(musicControlsBackground);
      }
    }
    applyThemeColors(accentColorInput);
  }

  private static String getEventName()
  {
    // Evaluates to "audio_event": "Audio" lower-cased is "audio", then "_event" is appended.
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // Re-read on each start so a change made on another screen applies here.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds only once per visible period; the START action with player type 0 goes to
    // AudioService, and BIND_AUTO_CREATE creates the service if it is not running.
    if (!serviceConnected && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START",
                                 null,
                                 Audio39562.this,
                                 AudioService.class);
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
      // audioService is filled in audioConnection's callback, not here, so the updatePlaybackUi
      // call at the end of this method may still see no service.
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // cacheConnection's callback sets cacheServiceBound and chooses this screen's cache file.
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are registered once per start and unregistered in onStop, where the fields go back
    // to null.
    if (audioServiceReceiver == null) {
      // The five audio service actions handled by AudioServiceReceiver; TRACK_CHANGED is
      // registered but has an empty branch there.
      IntentFilter audioFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }

    // The set-ringtone service reports success or failure with these two actions.
    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      // The action names carry the Audio39562 prefix, so only this screen's playlist manager
      // broadcasts reach the receiver.
      IntentFilter playlistFilter =
              new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39562.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39562.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39562.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
      }
    }

    // If audioService is still null this draws the disabled no-track state; onServiceConnected
    // calls it again once the service is bound.
    updatePlaybackUi();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only manager-backed playlists react on restart: EXPANDED status starts a new expansion, and
    // SAVED status reloads the saved copy with the one-day limit of 86,400,000 ms.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio39562_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(86400000L);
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
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the scroll position and player state on every pause, so refreshPlaylistView can
    // restore them on the next display.
    savePlaylistPosition();
    // Cleared here because onRetainCustomNonConfigurationInstance sets it again for each
    // configuration change.
    retainingConfig = false;
  }

  @Override
  public final void reloadAds()
  {
    super.reloadAds();

    LinearLayout liq = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, liq);
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Saves the list only if the manager is not already saving or expanding, so two writes of the
    // same file are not started at once.
    if (playlistExpandable) {
      if (!Audio39562_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylistToDisk();
      }
    }

    if (cacheCheckTask != null) {
      cacheCheckTask.cancel(true);
      cacheCheckTask = null;
    }

    // Unbinding resets both service flags so the next onStart binds again; audioService itself is
    // kept until onDestroy.
    if (serviceConnected) {
      unbindService(audioConnection);
      serviceConnected = false;
      serviceBindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping these cached views makes setTrackTitle and updatePlaybackUi look them up again
    // after the next start.
    trackTitleView = null;
    seekBar = null;

    // Collapses the spinner; a PLAYLIST_EXPANDED broadcast sent while stopped is not received,
    // because the receiver is gone.
    stopRefreshing();
  }

  @Override
  protected void onDestroy()
  {
    // Cancelling the metadata task here stops its callback from reaching a destroyed activity.
    if (currentLoadTask != null) {
      currentLoadTask.cancel(true);
      currentLoadTask = null;
    }
    pendingAudioItem = null;

    audioService = null;

    // The blink timer is stopped before super.onDestroy so no further ticks touch currentTimeView.
    blinkController.stop();
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Record that a configuration change is in progress
    retainingConfig = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    // The keys written here must match the reads in onCreate.
    super.onSaveInstanceState(state);
    if (pendingAudioItem != null) {
      state.putParcelable("GettingTrackInfo", pendingAudioItem);
    }
    state.putString("LastBad7Html", lastInvalidHtmlUrl);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the info dialog shows; otherwise no
    // offset is written and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    state.putBoolean("NeedRefreshAction", needRefresh);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder exposes the service through serviceRef, whose get() can yield null, so the
      // blocks below check audioService before use.
      ServiceBinder binder = (ServiceBinder)service;
      audioService =
        (AudioService)binder.serviceRef.get();
      serviceConnected = true;
      updatePlaybackUi();

      // If the current playlist is paused, blink the current time
      if (audioService != null) {
        // Restores the blinking time display when this screen reconnects to a paused track of its
        // own playlist.
        if (isPlayingCurrentPlaylist()) {
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkController != null) {
              blinkController.start();
            }
          }
        }
      }

      // Syncs lists. An empty service gets this screen's list; if the service already holds the
      // same playlist, this screen adopts the service's instance so indices and state match what
      // is playing, and the adapter is pointed at it.
      if (playlist != null) {
        if (audioService != null) {
          Playlist serviceList = audioService.getPlaylist();
          if (serviceList == null || serviceList.size() == 0) {
            // Use the current playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
          }
          else {
            // Use the service's playlist if it's the same list
            boolean listsMatch = playlist.isSamePlaylist(serviceList);
            if (listsMatch) {
              playlist = serviceList;
              audioService.startPosition = 0;
              audioService.setAutoResume(false);

              PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(serviceList);
              }
            }
          }
          // Starts the requested track only when the service is stopped, or paused on a different
          // list, so existing playback of this list is not restarted. The request is consumed
          // either way.
          if (autoPlayTrack >= 0) {
            if (audioService.isStopped() ||
                (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
              playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
          }
          else if (autoPlayPending) {
            playTrackAt(0);
            autoPlayPending = false;
          }
        }
      }
      // Icons are redrawn from the saved modes, which may differ from what the service reported.
      Audio39562.this.updateShuffleIcon(Audio39562.this.getShuffleMode());
      Audio39562.this.updateRepeatIcon(Audio39562.this.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the connected flag is cleared; serviceBindRequested is left as it is.
      serviceConnected = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The cache service shares the same binder type and is reached through serviceRef.
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService =
                    (AudioCacheService)binder.serviceRef.get();
      cacheServiceBound = true;
      // mergeAndDelete on the shared "audio_cache.dat" runs before this screen's own
      // "Audio39562_cache.dat" is chosen as the current file, in that order.
      audioCacheService.mergeAndDelete("audio_cache.dat");
      audioCacheService.setCurrentFile("Audio39562_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // metadataHolder is dropped together with the cache binding.
      metadataHolder = null;
    }
  };

  /**
   * Each tick flips the current-time label. Because blinkVisible starts false, the first tick
   * hides the label and the next shows it; stopTimeBlink makes it visible again when blinking
   * ends.
   */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Runs once per second while the service is playing. It stops rescheduling itself once playback
   * stops or seekBar has been cleared by onStop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          // Get the current playback position from the service
          int position = audioService.getPosition();
          // A position of -1 means the service has no position yet, so the bar receives -1 and the
          // label shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else {
            // Service not ready
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }

          // Schedule another run of this code
          if (audioService.isPlaying()) {
            // Posting through the seek bar ties the next run to that view's message queue.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Sends the EXPAND action with the resource ids of the track arrays. The playlist manager builds
   * the tracks, saves them to "Audio39562_playlist.json" because SAVE_AFTER_EXPANDING is true, and
   * answers with PLAYLIST_EXPANDED.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent(
      "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39562.PlaylistManager.action.EXPAND",
      null,
      getApplicationContext(),
      Audio39562_PlaylistManager.class);
    // The template carries only path, load mode, modes and owner, no tracks, and is stored in the
    // manager before the service is started.
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.path = "Audio39562/playlist_342287_214224_39562";
      builder.loadMode = Playlist.LoadMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      Audio39562_PlaylistManager.setPlaylist(builder.build());
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39562_track_files);
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39562_track_titles);
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39562_track_descriptions);
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39562_track_types);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39562_playlist.json");
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // The spinner keeps turning until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
    // calls stopRefreshing.
    startRefreshing();
  }


  /**
   * Creates the adapter on first use with this activity as all three listeners, then only swaps
   * the playlist. It restores the scroll position and then handles any auto-play request.
   */
  private void refreshPlaylistView()
  {
    if (playlistView == null) {
      return;
    }
    if (playlistView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this,
                                                      this,
                                                      this,
                                                      playlist,
                                                      R.layout.audio_list_row_audio39562);
      playlistView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restore the saved list position
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Example: with autoPlayTrack 3 and the service stopped, track 3 starts, autoPlayTrack returns
    // to -1 and autoPlayPending is cleared. With a paused service holding this same list, nothing
    // starts, but the request is still consumed.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        // Start playing the specified track
        boolean listsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !listsMatch)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (autoPlayPending) {
        // Start playing the first track
        boolean listsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !listsMatch)) {
          playTrackAt(0);
        }
      }
      else {
        // With no request pending, the method returns here and leaves autoPlayPending untouched.
        return;
      }
      autoPlayPending = false;
    }
  }

  // Start playback of media at the given position
  @Override
  public final void onTrackClick(int position)
  {
    // Negative positions, such as a row that has no adapter position, are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);

    getEventName();
    getString(R.string.Audio39562_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio39562");
  }

  /**
   * The playlist's index is moved first, so the list handed to the service already points at the
   * chosen track. Without a bound service nothing plays, and only that index changes.
   */
  private void playTrackAt(int position)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
    // The item comes from the adapter; a null adapter or item skips playback entirely.
    AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (audioItem != null && audioService != null) {
      // Reset the playlist so that changes to shuffle and repeat
      // will take effect
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      // Start the service
      Intent intent = new Intent(
              audioService.getPlayAction(),
              null,
              this,
              audioService.getClass());
      // The service starts from TRACK_INDEX in the list set just before.
      intent.putExtra(
              "com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
              position);
      startService(intent);

      // Clearing the title view makes the next setTrackTitle look it up again.
      trackTitleView = null;
      // If no service is connected, the same play intent is used to bind, and onServiceConnected
      // then draws the UI; otherwise the UI is redrawn here.
      if (!serviceConnected) {
        serviceBindRequested = true;
        bindService(intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
      }
      else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * A named preferences file holding the shuffle and repeat modes, separate from getPreferences,
   * which holds this screen's list position.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity",
                                         MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service, the local list and the icon, then saves its enum name under
   * REPEAT_MODE so getRepeatMode returns it next time.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        // commit writes synchronously, so a later getRepeatMode sees the new value.
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * The local list is reshuffled when shuffle turns on, and the service's list is updated
   * separately because it may be a different instance.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    Playlist serviceList;
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }
    else {
      serviceList = null;
    }
    if (serviceList != null) {
      serviceList.shuffleMode = mode;
          // The service list is shuffled only when it is not already in the same order as this
          // screen's list; turning shuffle off changes the mode flag but reorders neither list.
          if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // Shuffle the service playlist unless it has the same order as ours
            if (playlist == null || serviceList.hasSameOrder(playlist) == false) {
              serviceList.shuffle();
            }
          }
    }

    updateShuffleIcon(mode);

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Saved under PLAYLIST_MODE by enum name, which getShuffleMode reads back.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Prefers the saved preference and defaults to OFF when none is stored. Enum valueOf does not
   * return null and throws for an unknown name, so the fallbacks below run only when no
   * preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
        String modeString = prefs.getString("REPEAT_MODE",
                                            Playlist.RepeatMode.OFF.name());
        mode = Playlist.RepeatMode.valueOf(modeString);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same lookup as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
        String modeString = prefs.getString("PLAYLIST_MODE",
                                            Playlist.ShuffleMode.SEQUENTIAL.name());
        mode = Playlist.ShuffleMode.valueOf(modeString);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Saves the first fully visible row, or 0 when no row is fully visible, together with the
   * playlist's player state name and current index.
   */
  private void savePlaylistPosition()
  {
    if (layoutManager != null) {

      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // No item is completely visible
      if (listIndex == -1) { listIndex = 0; }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          final String stateKey = "playerState";
          if (playlist != null) {
            editor.putString(stateKey, playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    // The share item is pinned to the action bar when enabled and removed otherwise.
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem shareMenuItem =
              menu.findItem(R.id.share);
      if (shareMenuItem != null) 
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) 
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }


    // The refresh item exists only when needRefresh is set; a spinner requested before the menu
    // existed is started here.
    if (needRefresh) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshSpinning) {
          startRefreshing();
        }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The base class finishes the menu with the same inflater.
    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Runs each time the menu opens, so the checked shuffle and repeat entries follow the saved
    // preferences, not the menu's earlier state.
    MenuItem shuffleMenuItem =
            menu.findItem(R.id.shuffle_mode);
      if (shuffleMenuItem != null) {
        SubMenu submenu = shuffleMenuItem.getSubMenu();
        if (submenu != null) {
          int menuItemId =
            getShuffleMode() ==
            Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off :
            R.id.shuffle_mode_on;
          MenuItem shuffleMode =
                  submenu.findItem(menuItemId);
          if (shuffleMode != null) {
            shuffleMode.setChecked(true);
          }
        }
      }

      MenuItem repeatModeMenuItem =
              menu.findItem(R.id.repeat_mode);
      if (repeatModeMenuItem != null) {
        SubMenu submenu = repeatModeMenuItem.getSubMenu();
        if (submenu != null) {
          // Any mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
          Playlist.RepeatMode mode = getRepeatMode();
          int menuItemId = R.id.repeat_mode_off;
          switch (mode) {
            case ALL_TRACKS: {
              menuItemId = R.id.repeat_mode_all;
              break;
            }
            case ONE_TRACK: {
              menuItemId = R.id.repeat_mode_single;
              break;
            }
            default: {
              break;
            }
          }
          MenuItem itemTitle =
                  submenu.findItem(menuItemId);
          if (itemTitle != null) {
            itemTitle.setChecked(true);
          }
        }
      }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch (item.getItemId()) {
      // Stop is sent as a service start with the service's stop action and does nothing without a
      // bound service.
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(
                  audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }

      // Saves the scroll position before the expansion replaces the list, so refreshPlaylistView
      // can restore it.
      case R.id.refresh: {
        savePlaylistPosition();
        expandPlaylist();

        getEventName();
        getString(R.string.Audio39562_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio39562");
        Analytics.trackEvent("Audio", "Refresh", null);
        handled = true;
        break;
      }

      case R.id.goto_current_track: {
        Toast.makeText(Audio39562.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }

      // The shuffle cases leave handled false, so the item is also passed to
      // super.onOptionsItemSelected.
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }

      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }

      // Repeat changes apply only when a playlist exists; otherwise the item falls through to the
      // base class.
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_single: {
        // Repeat the current track
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }

      case R.id.share: 
      {
        // Share text comes from the service's now-playing text, with the stream URI appended for
        // remote items; failing that, from the playlist's current item; failing that, from
        // AudioLabels.
        String shareText = "";
        if ((audioService != null) && (audioService.hasTrack())) {
          String text = audioService.getNowPlayingText();
          // The no-track placeholder is not shared as if it were a title.
          if (text != null && text.length() > 0 &&
            !text.equals(Audio39562.this.getString(R.string.no_track))) {
            shareText = Audio39562.this.getString(R.string.listening_to, text);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = Audio39562.this.buildListeningToText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {

          shareText = getString(R.string.listening_to, AudioLabels.getLabel(Audio39562.this, currentTrackIndex));
        }
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain"); // Simple text
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    // Each entry's item id is the track position, and its group id is the action: 6 info, 1
    // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires a phone radio.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The position travels in the item id; -1 marks an entry not built by
    // onCreateTrackContextMenu, which goes to the base class.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId == 6) {
      // Show the track info
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          // The item is stored before showDialog(3), because onPrepareDialog for that id reads
          // pendingAudioItem to start the load.
          pendingAudioItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }

    Intent shareIntent = null;
    boolean resetDone = false;
    switch (groupId) {
      // Sound requests first need the system write-settings grant. With it, the flow goes straight
      // to the storage permission step; without it, the settings screen comes first and
      // onActivityResult resumes the flow.
      case 1: {
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(1, position);
            break;
          }
          requestWriteSettingsAndSet(1, position);
        }
        break;
      }
      case 2: {
        if (notificationSoundEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(2, position);
            break;
          }
          requestWriteSettingsAndSet(2, position);
        }
        break;
      }
      case 3: {
        if (alarmSoundEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(3, position);
            break;
          }
          requestWriteSettingsAndSet(3, position);
        }
        break;
      }
      // Builds text for the chosen item rather than the playing one, falling back to the
      // AudioLabels text when it is empty.
      case 4: {
        if (shareEnabled) {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String text = buildListeningToText(audioItem);
              String shareText = text.length() == 0
                      ? getString(R.string.listening_to, AudioLabels.getLabel(this, currentTrackIndex))
                      : text;
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      }
      // Download and play: a PendingIntent for the PLAY action, carrying the track, playlist id
      // and a pending reload intent, is given to the cache service to fire when the download
      // completes.
      case 11: {
        // Download the track and play it when done
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Each PendingIntent gets a fresh request code from IdGenerator, so separate downloads
            // do not share one pending intent.
            int requestCode = IdGenerator.next();
            Playlist currentList = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
                    null, this, AudioService.class);
            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            if (currentList != null) {
              playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", currentList.id);
            }
            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio39562_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
            }
            Intent loadIntent = Audio39562_PlaylistManager.createLoadIntent(this, "Audio39562_playlist.json");
            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // Uses the bound cache service if available; otherwise the same request is sent as a
              // DOWNLOAD intent with AUTOPLAY true.
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
              }
              else {
                Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              getEventName();
              getString(R.string.Audio39562_activity_title);
              Analytics.trackEvent("Audio", "Play", "Audio39562");
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      // Download only: the bound cache service is called directly, or a DOWNLOAD intent is sent
      // with AUTOPLAY false.
      case 12: {
        // Download the track
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadUrl(audioItem.uri);
            }
            else {
              Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      }
      // Cancelling needs a bound cache service; without one the entry does nothing.
      case 13: {
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      case 14:
      case 15: {
        playTrackAt(position);
        getEventName();
        getString(R.string.Audio39562_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39562");
        break;
      }
      // Pause and stop apply only when the service holds this playlist and the chosen row is its
      // current track, so the menu cannot pause a different track.
      case 16: {
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      }
      case 17: {
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      }
      // Restart rewinds the service only for the current track; for any other track it just resets
      // the saved progress. The list is redrawn only if one of the two succeeded.
      case 18: {
        // Restart the track from the beginning
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            resetDone = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            resetDone = true;
          }
          if (resetDone) {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      // Deletes the cached file through the bound service, or sends a DELETE intent when it is not
      // bound.
      case 19: {
        // Delete the downloaded file
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(audioItem.uri);
            }
            else {
              Intent deleteIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }
    return true;
  }

  @Override
  public void onClick(View v)
  {
    // Play hands the service this screen's list and starts it at the playlist's current index, or
    // 0 if there is no playlist.
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          // Reset so that changes to shuffle mode will take effect
          audioService.startPosition = 0;

          Intent intent = new Intent(
                  audioService.getPlayAction(),
                  null,
                  this,
                  audioService.getClass());
          intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
                          playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getString(R.string.Audio39562_activity_title);
          Analytics.trackEvent("Audio", "Play", "Audio39562");
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(
                  audioService.getPauseAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(
                  audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // Prev and next go to the service only when it is playing this list; otherwise they only
        // move the local cursor and redraw the rows, without starting playback.
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(
                  audioService.getPreviousAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Audio39562.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
          }
        }


      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
          startService(intent);

        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Audio39562.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Toggle the saved shuffle mode
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          // The shuffle indicator toggles between the two modes and shows a toast naming the new
          // one.
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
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
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      // Dialog 3 is an indeterminate progress dialog shown while metadata loads; cancelling it
      // cancels the task and removes the dialog so it is built fresh next time.
      case 3: {
        // Progress dialog while the track info is loaded
        ProgressDialog loadingDialog = new ProgressDialog(this);
        dialog = loadingDialog;
        loadingDialog.setMessage(
          getString(R.string.getting_track_info));
        loadingDialog.setIndeterminate(true);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (currentLoadTask != null) {
              currentLoadTask.cancel(true);
              currentLoadTask = null;
              pendingAudioItem = null;
              Audio39562.this.removeDialog(3);
            }
          }
        });
        break;
      }

      // Dialog 2 holds the inflated track info layout; OK and cancel both clear showingTrackInfo
      // so a later recreation does not reopen it.
      case 2: {
        // Inflate the dialog to show track info
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder =
          new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface di, int which) {
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface di) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();

        break;
      }

      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }


  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        // Each section (artist, album, year, stream stats, description) shows its heading, divider
        // and text only when its string is non-empty. showTrackInfo sets artist, album and year to
        // empty, so those sections stay hidden after a fresh load.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleTextView =
            (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleTextView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleTextView.setText(trackInfoTitle);
            }
            else  {
              titleTextView.setText(getString(R.string.track_has_no_title));
            }
          }

          View artistHeading =
                  trackInfoView.findViewById(R.id.artist_heading);
          View artistLine =
                  trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView =
            (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null &&
              trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
              artistTextView.setVisibility(View.GONE);
            }
          }

          View albumHeading =
            trackInfoView.findViewById(R.id.album_heading);
          View albumLine =
            trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView =
                  (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null &&
              trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
              albumTextView.setVisibility(View.GONE);
            }
          }

          View yearHeading =
            trackInfoView.findViewById(R.id.year_heading);
          View yearLine =
            trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView =
            (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null &&
              trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
              yearTextView.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading =
            trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine =
                  trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView =
            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null &&
              trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setVisibility(View.GONE);
            }
          }

          View descriptionHeading =
                  trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine =
                  trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView =
            (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null &&
              trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);
              // The saved offset is applied in a posted runnable, after the dialog has laid out
              // its text and can scroll that far.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }

      case 3: {
        AudioItem item = pendingAudioItem;
        if (item != null) {
          // Live streams fetch server stats only when hasNewHtml allows it; a null URI or one
          // equal to lastInvalidHtmlUrl goes straight to an empty result.
          if (item.type.isLiveStream()) {
            // Live stream
            // Start a new load task
            if (hasNewHtml(item.uri)) {
              pendingAudioItem = item;
              final AudioItem audioItem = item;
              TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                @Override
                public final void onTrackInfo(StreamMetadata metadata) {
                  Audio39562.this.showTrackInfo(audioItem, metadata);
                }
              };
              MetadataFetchTask task = new MetadataFetchTask(callback);
              currentLoadTask = task;
              task.execute(item.uri);
            }
            else {
              Audio39562.this.showTrackInfo(item, StreamMetadata.empty());
            }
          }
          else {
            // Create a new task to get the file metadata
            pendingAudioItem = item;
            final AudioItem audioItem = item;
            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
              @Override
              public final void onTrackInfo(StreamMetadata metadata) {
                Audio39562.this.showTrackInfo(audioItem, metadata);
              }
            };
            // Asset paths are prefixed with the playlist folder when one is set; for example
            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              currentLoadTask = task;
              try {
                String path = item.uri;
                String dir = playlist != null ? playlist.folder : null;
                if (dir != null && !"".equals(dir)) {
                  path = dir + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                task.execute(afd);
              } catch (IOException e) {
                e.printStackTrace();
                currentLoadTask = null;
                pendingAudioItem = null;
                if (mainHandler != null) {
                  final Context context = Audio39562.this;
                  final AudioItem audioItem2 = item;
                  mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                      Toast.makeText(context,
                        context.getString(R.string.audio_error_could_not_find_asset, audioItem2.title),
                        Toast.LENGTH_LONG).show();
                      Audio39562.this.removeDialog(3);
                      Analytics.trackEvent("Audio", "Show Track Info", "Error (no asset)");
                    }
                  });
                }
              }
            }
            else {
              // Files that are not assets are read by FileMetadataTask from the item URI.
              FileMetadataTask task = new FileMetadataTask(callback);
              currentLoadTask = task;
              task.execute(item.uri);
            }
          }
        }
        else {
          // With no pending item there is nothing to load; a toast is posted and the case is
          // logged to analytics.
          if (mainHandler != null) {
            final Context context = Audio39562.this;
            mainHandler.post(new Runnable() {
              @Override
              public final void run() {
                Toast.makeText(context,
                  context.getString(R.string.audio_error_could_not_find_audio),
                  Toast.LENGTH_LONG).show();
              }
            });
          }
          // Log this error
          Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
      }
    }
  }


  /**
   * True only when a service is known and its playlist is the same as this screen's; it gates the
   * seek bar, skip routing and every audio service broadcast.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    boolean isPlayingCurrentPlaylist =
      audioService != null &&
      playlist != null &&
      playlist.isSamePlaylist(audioService.getPlaylist());
    return isPlayingCurrentPlaylist;
  }

  private boolean hasNewHtml(String url)
  {
    // Example: a null URL returns false, and a URL equal to lastInvalidHtmlUrl returns false; any
    // other URL returns true.
    return (url != null) && !url.equals(lastInvalidHtmlUrl);
  }

  /**
   * Clears the task fields at once, then posts the UI work through mainHandler so it runs on the
   * main thread whatever thread the task's callback used.
   */
  private void showTrackInfo(final AudioItem item,
                             final StreamMetadata info)
  {
    currentLoadTask = null;
    pendingAudioItem = null;

    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public final void run() {
          Audio39562.this.removeDialog(3);

          // Metadata counts only when it is non-null and not the object returned by
          // StreamMetadata.empty(). For example, item title "Intro" and song title "Part 1" give
          // "Intro", two line separators, then "Part 1".
          if (info != null && info != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle =
                item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }

            String onlineText = "";
            // Any nonzero status counts as online.
            if (info.status != 0) { onlineText = getString(R.string.metadata_status_online); }
            else { onlineText = getString(R.string.metadata_status_offline); }
            trackInfoShoutcast =
              onlineText + lineSeparator +
              getString(R.string.metadata_current_listeners,
                        info.currentListeners, info.uniqueListeners) + lineSeparator +
              getString(R.string.metadata_peak_listeners,
                        info.peakListeners) + lineSeparator +
              getString(R.string.metadata_max_listeners,
                        info.maxListeners) + lineSeparator +
              getString(R.string.metadata_bitrate,
                        info.bitrate);
          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";

          trackInfoDescription = item.description;

          trackInfoScrollY = 0;

          // showingTrackInfo is set before showDialog(2), because onPrepareDialog fills the rows
          // only when the flag is true.
          showingTrackInfo = true;
          showDialog(2);

          if (hasNewHtml(item.uri)) {
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
          }
          else {
            Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
          }
        }
      });
    }
  } 

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode) {
      case 50: {
        // "Modify system settings" screen
        if (canWriteSettings()) {
          if (pendingRequestType != -1 && pendingTrackIndex != -1) {
            requestStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
          }
        }
        else {
          pendingRequestType = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Find out whether we are playing this particular playlist
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
        String stateAsString =
                intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
        int newAudioType =
            intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
          // The state arrives as an enum name and is converted with valueOf.
          AudioService.PlaybackState newState = 
                AudioService.PlaybackState.valueOf(stateAsString);
        switch (newState) {
          // Preparing resets the seek bar and time and sets the title from the service.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText()); }
            setPlayPauseVisible(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }
          // Playing redraws everything through updatePlaybackUi, which also sets the duration and
          // restarts the one-second updater.
          case Playing: {
            Audio39562.this.updatePlaybackUi();
            setPlayPauseVisible(true);
            stopTimeBlink();
            break;
          }
          // Paused shows the play button and starts blinking the time.
          case Paused: {
            setPlayPauseVisible(false);
            if (blinkController != null) {
              blinkController.start();
            }
            break;
          }
          // Stopped looks the seek bar up again, since it may have been cleared, resets times and
          // buttons, and blanks the title unless it already shows the no-track text.
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            setPlayPauseVisible(false);
            stopTimeBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          default: {
            break;
          }
        }

        // Refresh the list
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
        // An empty now-playing text becomes the no-track text. While the service is stopped, any
        // other text is blanked so the title matches the Stopped handling above.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track); }
        else if (audioService != null 
                 && audioService.getState() == AudioService.PlaybackState.Stopped
                 && statusText != null
                 && !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
        // Service errors replace the track title with the error message.
        String errorMessage = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }

    }
  };

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action)) {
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

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // listsMatch is computed before the playlist field is replaced, so it describes whether the
      // service was using the old list or had none.
      if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Remember the current repeat and shuffle states
        boolean listsMatch =
                audioService != null &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
        // Saved modes are reapplied so a reloaded list keeps the user's shuffle and repeat
        // choices.
        Playlist.RepeatMode repeatMode = Audio39562.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio39562.this.getShuffleMode();

        Playlist newList =
                Audio39562_PlaylistManager.getPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylistState(playlist);

          Audio39562.this.refreshPlaylistView();

          updateShuffleIcon(Audio39562.this.getShuffleMode());
          updateRepeatIcon(Audio39562.this.getRepeatMode());

          // The reloaded list is written back to disk through the manager.
          savePlaylistToDisk();

          // Load the data into the service if it was using this list
            if (listsMatch) {
              audioService.setPlaylist(playlist);
              audioService.startPosition = 0;
            }
            updatePlaybackUi();

          // If the current playlist is paused, blink the current time
          if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                  blinkController.start();
                }
              }
            }
          }
        }
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand the playlist
        Audio39562.this.expandPlaylist();
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as PLAYLIST_LOADED, without the disk save, because the expand request
        // already asked the manager to save; the spinner is stopped afterwards.
        boolean listsMatch =
                audioService != null &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Audio39562.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio39562.this.getShuffleMode();

        Playlist newList = Audio39562_PlaylistManager.getPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylistState(playlist);
          Audio39562.this.refreshPlaylistView();

          updateShuffleIcon(Audio39562.this.getShuffleMode());
          updateRepeatIcon(Audio39562.this.getRepeatMode());

          // Load the data into the service if it was using this list
          if (listsMatch) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshing();
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39562.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status arrives as an enum name; only ERROR_EXPANDING changes the UI, by stopping the
        // spinner.
        String statusName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
        PlaylistStatus status = null;
        if (statusName != null) {
          status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING: {
              stopRefreshing();
              break;
            }
            case ERROR_LOADING: {
              break;
            }
            case ERROR_SAVING: {
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }

  // Hand the playlist to the service, keeping the service's current track
  private void setPlaylistState(Playlist newList)
  {
    // If the service holds a different playlist, it returns without touching the service.
    // Otherwise the new list's current index is set to the service's current item, carrying the
    // service's playback state over before the list is handed to the service.
    if (audioService != null && newList != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.checkState();
        if (!serviceList.isEqualTo((Object) playlist)) {
          if (!serviceList.isSamePlaylist(newList)) {
            return;
          }
          // Example: if the service list's current index 4 still holds the service's current item,
          // index 4 is used. If not, the item is found in the new list by identity and then by
          // URI, for example at index 6.
          int index = serviceList.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newList.indexOf(current);
              if (index == -1) {
                index = newList.indexOfUri(current.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (newList.isValidIndex(index)) {
            newList.setCurrentIndex(index);
          }
        }
        // The new list takes on the service's playback state; if the service has no list, this
        // step is skipped and the new list is handed over as is.
        newList.playerState = audioService.getState();
      }
      audioService.setPlaylist(newList);
      audioService.startPosition = 0;
    }
  }


  /**
   * Stores the request so the permission callback can finish it. The request code equals the type,
   * 1 to 3, which onRequestPermissionsResult maps back to a sound type.
   */
  private void requestStoragePermissionAndSet(int type, int trackIndex)
  {
    pendingRequestType = type;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Show a question dialog if needed
      if (ActivityCompat.shouldShowRequestPermissionRationale(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // When Android says an explanation is due, a dialog asks first; OK requests the
        // permission, and Cancel or dismissal clears the stored request.
        showDialogWithButtons(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which)
                  {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE: {
                        ActivityCompat.requestPermissions(
                                Audio39562.this,
                                new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestType);
                        break;
                      }
                      case DialogInterface.BUTTON_NEGATIVE: {
                        // Cancel the user's request
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                      }
                      default: {
                        // Cancel the user's request
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                      }
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog)
                  {
                    // Cancel the user's request
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                  }
                }
        );
        return;
      }
      ActivityCompat.requestPermissions(this,
                                       new String[] {
                                         Manifest.permission.WRITE_EXTERNAL_STORAGE
                                       },
                                       type);
      return;
    }
    // With storage permission already granted, the sound is set at once and the stored request is
    // cleared.
    switch (type) {
      case 1: {
        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case 2: {
        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case 3: {
        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
      default: {
        break;
      }
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Shows a dialog with a message and two buttons that call into the specified listener.
   */
  private void showDialogWithButtons(String message,
                                     DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener)
  {
    // The same listener serves both buttons and tells them apart by the which argument.
    new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults)
  {
    // Codes 1 to 3 finish the stored sound request when the first result is a grant. The stored
    // request is cleared after every result, granted or not.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the user before opening the system screen; positive opens the modify-system-settings page
   * for this app's package with request code 50, which onActivityResult handles.
   */
  private void requestWriteSettingsAndSet(int type, final int trackIndex)
  {
    pendingRequestType = type;
    pendingTrackIndex = trackIndex;

    // Display a dialog asking the user to grant the WRITE_SETTINGS permission
    showDialogWithButtons(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    // Go to the "Modify system settings" screen
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                    startActivityForResult(intent, 50);
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE: {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                  }
                  default: {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                // Cancel the user's request
                pendingRequestType = -1;
                pendingTrackIndex = -1;
              }
            }
    );
  }

  private boolean canWriteSettings()
  {
    // Before API 23 (M) the permission is granted at install time and this returns true; from M
    // on, Settings.System.canWrite decides.
    return
      (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
         android.provider.Settings.System.canWrite(this));
  }

  private boolean hasTelephony()
  {
    // Counts as telephony unless the manager reports PHONE_TYPE_NONE, so a missing
    // TelephonyManager also gives true.
    boolean hasTelephony = true;
    TelephonyManager tm =
        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // Devices without a phone report PHONE_TYPE_NONE
    if (tm != null) {
      if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        hasTelephony = false;
      }
    }
    return hasTelephony;
  }

  /**
   * Needs mounted external storage, a valid index and a track that is not a live stream; a
   * ringtone also needs telephony. SetRingtoneService then does the work and answers with a
   * broadcast.
   */
  private void setAsSound(int trackIndex, int ringtoneType)
  {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            // A live stream can't be used as a sound
            Toast.makeText(Audio39562.this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
          }
          else {
            // Check for telephony for ringtone
            boolean okToSet = true;
            if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
              okToSet = false;
              Toast.makeText(Audio39562.this,
                             R.string.unable_to_set_ringtone_on_wifi,
                             Toast.LENGTH_LONG).show();
            }
            if (okToSet) {

              Intent intent = new Intent(this, SetRingtoneService.class);
              // The item, the playlist folder and the RingtoneManager type go to the service in
              // the intent.
              intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        }
        else {
          Toast.makeText(Audio39562.this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(Audio39562.this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(Audio39562.this,
        getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Callers pass only the three RingtoneManager types; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType)
  {
    String name = null;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        name = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        name = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        name = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return name;
  }

  /**
   * Example: title "Psalm 23", no artist, album "Psalms", year "1989" gives "Psalm 23 (Psalms,
   * 1989)". For a remote item a space and the URI are appended. With no title only the URI is
   * used, and the result is wrapped in the listening_to string.
   */
  private String buildListeningToText(AudioItem item)
  {
    String shareText = "";
    if (item != null) {

      String title = item.title;
      if (title != null && title.length() > 0) {

        String track = item.artist;
        String album = item.album;
        String date = item.year;

        boolean hasTrack = (track != null && track.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasDate = (date != null && date.length() > 0);
        if (hasTrack || hasAlbum || hasDate) {
          String trackInfo = title + " (";
          if (hasTrack) {
            trackInfo += track;
            if (hasAlbum) {
              trackInfo += ", " + album;
            }
            if (hasDate) {
              trackInfo += ", " + date;
            }
          }
          else {
            if (hasAlbum) {
              trackInfo += album;
              if (hasDate) {
                trackInfo += ", " + date;
              }
            }
            else if (hasDate) {
              trackInfo += date;
            } 
          }
          title = trackInfo + ")";
        }

        if (item.isRemote()) {
          shareText = (title.length() > 0 ? title + " " : title) + item.uri;
        }
        else {
          shareText = title;
        }
      }
      else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          shareText = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, shareText);
  }

  /**
   * Without a menu item yet, the request is recorded in refreshSpinning and onCreateOptionsMenu
   * starts the spinner later.
   */
  private void startRefreshing()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    }
    else {
      refreshSpinning = true;
    }
  }

  private void stopRefreshing()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
  }

  /**
   * Looks up the seek bar on every call. When the service plays this list it sets range, position,
   * times and play/pause; otherwise it shows the disabled no-track state.
   */
  private void updatePlaybackUi()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          // The bar's range is the track duration, so progress values are positions in the same
          // unit the service reports.
          seekBar.setMax(audioService.getDuration());

          // The title is taken from the service only when no title view is cached or the status is
          // empty or no-track, so an error text or blanked title is not overwritten.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          {
            String title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int totalTime = audioService.getDuration();
          // A duration of -1 shows 0:00.
          if (totalTime != -1) {
            setTotalTime(TimeFormatter.format(totalTime));
          }
          else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            // Schedule a screen update
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        // Only user drags seek, and only while the service plays this list; the time label follows
        // the drag either way.
        seekBar.setOnSeekBarChangeListener(
          new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              if (fromUser && audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
              }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }    

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
          }
        );

        setPlayPauseVisible(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisible(false);
        // Time is 0:00
        setCurrentTime("0:00");
        setTotalTime("0:00");

        // In the disabled state the title shows the no-track text, blinking stops, and the rows
        // are redrawn.
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();

        // Update the play icon
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Asks the manager to load "Audio39562_playlist.json" if it is no older than maxAgeMillis; the
   * result returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void requestPlaylistLoad(long maxAgeMillis)
  {
    Intent intent =
            new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39562.PlaylistManager.action.LOAD",
                    null,
                    this,
                    Audio39562_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39562_playlist.json");
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void savePlaylistToDisk()
  {
    Intent intent =
            new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39562.PlaylistManager.action.SAVE",
                    null,
                    this,
                    Audio39562_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39562_playlist.json");
    // The list is stored in the manager before the SAVE service starts.
    Audio39562_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  private void setPlayPauseVisible(boolean isNowPlaying)
  {
    // Pause shows only when playback is on and it is this screen's list; for example, a service
    // playing another list leaves the play button visible.
    boolean playing = isNowPlaying && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if(indicatorShuffle != null) {
      // Active shuffle tints the icon with the accent color; sequential or any other mode resets
      // the icon and uses the dimmer tint.
      switch (shuffleMode) {
        case SEQUENTIAL: {
          indicatorShuffle.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          indicatorShuffle.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
    if(indicatorRepeat != null) {
      // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and ONE_TRACK end with the accent
      // color, while OFF uses the tint.
      switch (repeatMode) {
        case OFF: {
          indicatorRepeat.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          indicatorRepeat.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          indicatorRepeat.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this,
                                                      R.attr.colorPrimary));
          indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          indicatorRepeat.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * One Toast instance is reused and only its text is updated, so quick successive toggles show
   * the latest message.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = android.widget.Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  private void setTotalTime(String time)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void setCurrentTime(String time)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * statusText is updated even when the title view cannot be found, so later comparisons still see
   * the intended text.
   */
  private void setTrackTitle(String trackTitle)
  {
    statusText = trackTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }


  /**
   * Blinking can leave the label hidden, so stopping it also makes the label visible again.
   */
  private void stopTimeBlink() {
    if (blinkController != null && currentTimeView != null) {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Compares the cache service's record for each track with files on disk and with the service's
   * playback state; owner must be set before the task runs. It returns whether anything changed,
   * and onPostExecute then redraws the rows unless the task was cancelled.
   */
  final class PlaylistCacheTask extends AsyncTask
  {
    Audio39562 owner;

    @Override
    protected final void onPostExecute(Object result) 
    {
      Boolean visibilityChanged = (Boolean)result;
      // The result is unboxed without a null check; doInBackground returns a non-null Boolean on
      // every path.
      if (!isCancelled() && visibilityChanged.booleanValue() && owner.playlistView != null) {
        RecyclerView.Adapter adapter =
                owner.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Object doInBackground(Object[] params) 
    {
      Playlist currentList = owner.playlist;
      boolean audioCacheUpdated = false;
      if (currentList != null && owner.audioCacheService != null) {
        boolean allowCaching = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        // With the audio service known, item states are also synced to playback; without it, the
        // else branch only checks files on disk.
        if (owner.audioService != null) {
          // Is the service playlist the same as the activity playlist?
          boolean listsMatch = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() stands in for the current item,
          // so no row in this list counts as now playing.
          AudioItem now = listsMatch ? owner.audioService.getCurrentItem() : AudioItem.empty();

          int count = owner.playlist.size();
          for (int position = 0; position < count && !isCancelled(); position++) {
            AudioItem item = owner.playlist.getItem(position);
            if (item != null) {
              String key = item.uri;
              boolean isNow = item.isSameAs(now);
              if (owner.audioCacheService.containsItem(key)) {
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
                // Is the downloaded file still on disk?
                if (cacheItem.cached) {
                  if (!(allowCaching && Audio39562.hasCachedFile(owner, cacheItem.fileName))) {
                    // The file is gone
                    owner.audioCacheService.setSaved(key, false);
                    audioCacheUpdated = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (allowCaching && Audio39562.hasCachedFile(owner, cacheItem.fileName)) {
                    // The file was downloaded but not marked as cached
                    owner.audioCacheService.setSaved(key, true);
                  }
                  else {
                    // The file is no longer cached
                    owner.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                  }
                  audioCacheUpdated = true;
                }

                CacheItem.CacheState cacheItemState = cacheItem.state;
                // With auto-download on, queued tracks that are downloadable and not live streams
                // start downloading now.
                if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    owner.audioCacheService.downloadUrl(item.uri);
                  }
                }
                else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                          cacheItemState == CacheItem.CacheState.STREAMING) && (!listsMatch || !isNow)) {
                  // It was playing, but it isn't anymore
                  owner.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                  audioCacheUpdated = true;
                }
              }

              // Make sure the state of the current item agrees with the service
              if (listsMatch && isNow) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    owner.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                  }
                }
                else {
                  if (!owner.audioService.isPaused()) {
                    continue;
                  }
                  owner.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                }
                audioCacheUpdated = true;
              }
            }
          }
        }
        else {
          int count = owner.playlist.size();
          for (int position = 0; position < count && !isCancelled(); position++) {
            AudioItem item = owner.playlist.getItem(position);
            if (item != null) {
              String key = item.uri;
              if (owner.audioCacheService.containsItem(key)) {
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
                // Is the downloaded file still on disk?
                if (cacheItem.cached) {
                  // Without a service, a cached record whose file exists and caching allowed is
                  // skipped, and the remaining cached records lose their mark.
                  if (allowCaching && Audio39562.hasCachedFile(owner, cacheItem.fileName)) {
                    continue;
                  }
                  // The file is gone
                  owner.audioCacheService.setSaved(key, false);
                }
                else {
                  // Records neither cached nor DOWNLOADED are skipped; DOWNLOADED ones are
                  // reconciled against the disk as in the branch above.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (allowCaching && Audio39562.hasCachedFile(owner, cacheItem.fileName)) {
                    // The file was downloaded but not marked as cached
                    owner.audioCacheService.setSaved(key, true);
                  }
                  else {
                    // The file is no longer cached
                    owner.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                  }
                }
                audioCacheUpdated = true;
              }
            }
          }
        }
      }
      else if (owner.playlist != null) {
        AudioCacheService service = owner.audioCacheService;
      }

      // Boxes the flag for onPostExecute, where true triggers a redraw of the rows.
      Boolean visibilityChanged = new Boolean(audioCacheUpdated);
      return visibilityChanged;
    }

    @Override
    protected final void onCancelled() 
    {
    }
  }

  // Returns true only if the cache service is bound and the cached file exists
  private static boolean hasCachedFile(Audio39562 activity, String key)
  {
    boolean hasCachedFile = false;
    if (activity.audioCacheService != null) {
      // The key is a file name resolved to a path by the cache service; a null or empty name gives
      // false without touching the disk.
      if (key != null && key.length() > 0) {
        String filename = activity.audioCacheService.getFilePath(key);
        hasCachedFile = new File(filename).exists();
      }
    }
    return hasCachedFile;
  }


}
