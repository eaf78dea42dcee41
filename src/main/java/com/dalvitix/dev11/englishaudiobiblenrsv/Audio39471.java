/*
 * Lists audio tracks in a RecyclerView and drives playback through a bound AudioService, with
 * AudioCacheService handling downloads and cached files. The playlist is built at once from
 * string-array resources or, when those resources are expandable, loaded or expanded by the
 * Audio39471_PlaylistManager service and adopted from its local broadcasts. onStart binds both
 * services and registers three receivers, onStop unbinds and unregisters them, and
 * onServiceConnected reconciles the activity's playlist with the service's. Context-menu actions
 * open a metadata dialog or start a ringtone flow whose request is kept across permission steps in
 * pendingType and pendingItemId.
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
import android.graphics.Color;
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
import android.support.v4.content.ContextCompat;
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
 * Activity that shows playlist and can play the files.
 */
public class Audio39471 extends AndromoActivity
  implements View.OnClickListener,
  PlaylistAdapter.OnTrackClickListener,
  PlaylistAdapter.TrackClickListener
{
  // Context menu groups
  private static final int MENU_GROUP_RINGTONE = 1;
  /**
   * Group ids for context-menu items. onContextItemSelected switches on getGroupId(), while the
   * item id carries the playlist position. onCreateTrackContextMenu adds only the track-info,
   * ringtone, notification, alarm and share groups.
   */
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_DOWNLOAD_PLAY = 11;
  private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_PLAY_NEXT = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_PRIORITY = 18;
  private static final int MENU_GROUP_DELETE = 19;

  // Dialogs
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Ids for the managed dialogs built in onCreateDialog. DIALOG_GET_METADATA is the progress
   * dialog whose preparation starts a metadata task, and DIALOG_TRACK_INFO shows what that task
   * found.
   */
  private static final int DIALOG_GET_METADATA = 3;

  // Pending types, also used as permission request codes
  private static final int REQUEST_READ_EXTERNAL_STORAGE_RINGTONE = 1;
  /**
   * Each value is stored in pendingType and also passed as the requestCode to requestPermissions.
   * That lets onRequestPermissionsResult map a result straight back to a ringtone, notification or
   * alarm action.
   */
  private static final int REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION = 2;
  private static final int REQUEST_READ_EXTERNAL_STORAGE_ALARM = 3;

  /**
   * Request code for the system write-settings screen. onActivityResult matches it and resumes the
   * pending ringtone action. It differs from the 1 to 3 storage codes, so the two permission paths
   * never collide.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  // Ringtone types passed to SetRingtoneService
  private static final int TYPE_RINGTONE = 1;
  /**
   * Values sent to SetRingtoneService as RINGTONE_TYPE. getTypeName maps them to labels and throws
   * for any other value.
   */
  private static final int TYPE_NOTIFICATION = 2;
  private static final int TYPE_ALARM = 4;

  @Override
  protected final boolean isAdEnabled() {
    // Asks the static activityHelper, which every instance of this activity shares, using a fixed
    // key string.
    return activityHelper.isEnabled(this, "none");
  }

  @Override
  public final String[] getActivityClasses() {
    // The class list comes from a string-array resource, so changing it needs no code change.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() { return getString(R.string.Audio39471_activity_title); }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected final String getActivityType() { return "Audio"; }

  /**
   * True while the track-info dialog is meant to be on screen. showTrackInfo sets it, the dialog's
   * OK and cancel handlers clear it, and it is saved across recreation. onPrepareDialog leaves the
   * info dialog unfilled while it is false.
   */
  boolean showingTrackInfo;

  /**
   * Starts at -1. Both share handlers pass it to AudioLabels.getLabel when no other now-playing
   * text is found.
   */
  int trackIndex = -1;
  /**
   * Remembers which ringtone action and which playlist position wait on a permission grant or on
   * the write-settings screen. -1 means nothing is pending. Each path that completes, declines or
   * cancels the request resets both fields.
   */
  private int pendingType = -1;
  private int pendingItemId = -1;

  /**
   * Refreshed from PodcastPreferences at every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created lazily by showToast and then reused, so repeated mode messages go through one Toast
   * object.
   */
  private Toast toast = null;
  /**
   * Tints for the control icons and the time and title text, recomputed by applyColors.
   * inactiveColor marks shuffle and repeat when they are off. Both start with the same value until
   * a toolbar theme supplies colours.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  // binding is set while a bind to AudioService is pending, so that the service is not bound twice.
  private boolean serviceBound = false;
  /**
   * serviceBound becomes true only in onServiceConnected. onStop clears both flags after
   * unbinding, and onStart binds only when both are false.
   */
  private boolean binding = false;

  /**
   * Gates for the context-menu entries and their handlers. Nothing in this class assigns them, so
   * with these values the menu offers track info and share, but not ringtone, notification or
   * alarm.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  /**
   * When true, the toolbar share action is forced to always show with a share icon. When false, it
   * is removed from the options menu.
   */
  private boolean showShareAction = true;

  private static boolean firstRun = true;
  /**
   * Static, so one helper serves every instance. isAdEnabled is its only user here.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  /**
   * Looked up in onCreate and then dereferenced without null checks by playTrack, updatePlayback
   * and the receivers, so the layout must contain R.id.recycler.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  // Saved values
  boolean unusedSavedFlag;
  /**
   * Compared against item uris by isNewPage, and restored from and written to the instance state.
   * volatile makes a write from any thread visible to later reads.
   */
  volatile String lastBad7Html;
  /**
   * Text for the track-info dialog, filled by showTrackInfo and saved and restored across
   * recreation so onPrepareDialog can refill a restored dialog. showTrackInfo always resets
   * artist, album and year to empty strings.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the track-info text. It is captured in onSaveInstanceState,
   * reapplied after layout in onPrepareDialog, and reset to 0 by showTrackInfo for each new item.
   */
  int trackInfoScrollY;
  /**
   * The last text passed to setTrackTitle, kept even when no title view exists. Several checks
   * compare it with the no_track string to decide whether to overwrite the title.
   */
  private String statusText;

  /**
   * The item whose metadata is being fetched. While it is non-null a fetch is under way. It is
   * saved as a Parcelable, and onCreate then treats track info as active.
   */
  AudioItem trackInfoItem;
  /**
   * The running metadata task. It is cancelled when the progress dialog is cancelled or the
   * activity is destroyed, and cleared by showTrackInfo.
   */
  TrackInfoTask trackInfoTask;
  /**
   * The last non-white toolbar colour that applyThemeColors painted onto the controls bar.
   */
  private int backgroundColor;

  /**
   * Cancelled with interruption and cleared in onStop.
   */
  private CacheUpdateTask cacheUpdateTask;
  /**
   * Content view of the track-info dialog, inflated in onCreateDialog and read by onPrepareDialog
   * and onSaveInstanceState. It stays null until that dialog is first created.
   */
  private View mview;
  // Saved values

  private final Handler handler = new Handler();

  /** Whether the current time is shown on the next blink. */
  private boolean blinkVisible = false;

  /**
   * Each tick toggles the current-time view, so the time of a paused track flashes. blinkVisible
   * starts false, so the first tick hides the view and the next one shows it. stopBlink forces the
   * view back to visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Ticks do nothing until setCurrentTime has looked the view up.
      if (timeCurrent != null) {
        if (blinkVisible) {
          timeCurrent.setVisibility(View.VISIBLE);
        } else {
          timeCurrent.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * True when the track resources need the playlist manager service to load or expand them. It
   * chooses between the service path and direct building in onCreate, and drives the reload in
   * onRestart and the save in onStop.
   */
  private boolean playlistExpandable;

  /**
   * Once set, a pending request to start track 0 is consumed by updateList or onServiceConnected,
   * whichever finds both playlist and service first.
   */
  private boolean autoPlay;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retaining;
  /**
   * The toolbar refresh item. Its action view is expanded as a progress indicator while the
   * manager expands the playlist. It is null when the menu has no refresh action.
   */
  private MenuItem refreshItem;
  /**
   * Records that a refresh started before the options menu existed, so onCreateOptionsMenu can
   * expand the action once it holds the item. It is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item. It is set only for expandable playlists and
   * saved across recreation.
   */
  private boolean needRefreshAction;

  /** The audio service. */
  private AudioService audioService;

  /** The playlist for this activity. */
  private Playlist playlist;

  /** The audio receiver. */
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Hears the SetRingtoneService outcome broadcasts between onStart and onStop.
   */
  private SetRingtoneReceiver ringtoneReceiver;

  /** The broadcast manager. */
  private LocalBroadcastManager broadcastManager;

  /** The seek bar. */
  private SeekBar seekBar;

  /** The total time text view. */
  private TextView timeTotal;

  /** The current time text view. */
  private TextView timeCurrent;

  /** The track title text view. */
  private TextView trackTitleView;

  /** The play button. */
  private ImageButton playButton;

  /** The pause button. */
  private ImageButton pauseButton;

  /** Indicates the track to play when audio service is ready. */
  private int autoPlayTrack = -1;

  /**
   * Registered in onStart and removed in onStop, so playlist results that arrive while the
   * activity is stopped are not received.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * The bound cache service. When it is null, download and delete requests fall back to
   * startService intents. Cancel and priority require it.
   */
  private AudioCacheService cacheService;
  /**
   * Guards the bind in onStart and the unbind in onStop. It turns true only when the connection
   * arrives.
   */
  private boolean cacheBound;

  private MetadataLoader metadataLoader;

  /**
   * Display rotation captured in onCreate.
   */
  private int lastRotation = -1;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio39471_activity_title);

    // The controls bar is inflated from a stub. NO_ID keeps the id from the inflated layout itself
    // instead of giving the new root the stub's id.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();

      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // play and pause may already be cached from an earlier lookup. They are looked up only when
    // missing, and their clicks go to onClick.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(Audio39471.this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(Audio39471.this);
    }

    ImageButton prev = (ImageButton) findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(Audio39471.this);
    }

    ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(Audio39471.this);
    }

    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(Audio39471.this);
    }

    ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(Audio39471.this);
    }

    // Fixed size lets the RecyclerView skip re-measuring itself when rows change, because row
    // changes do not alter its own size.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Records whether a track-info dialog was showing or a metadata fetch was running before
    // recreation. It later makes loadPlaylist accept no cached age instead of a full day.
    boolean trackInfoActive;
    if (savedInstanceState != null) {
      trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoActive;

      lastBad7Html = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        trackInfoActive = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Restoring the title before the service connects keeps the last status on screen after a
      // rotation.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoActive = false;
    }

    // Only a fresh launch reads the launch extras. After recreation autoPlayTrack keeps its
    // default of -1, so a requested track is not played a second time.
    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlay = false;

    // Three cases follow. If the manager is idle and the playlist is expandable, a cached copy is
    // loaded. If it is idle and not expandable, the playlist is built from resources now. If the
    // manager is busy, the broadcast that ends its current job supplies the playlist.
    if (!Audio39471_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio39471_track_types, R.array.Audio39471_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. When track info was showing or being
        // fetched, the limit is 0 instead.
        long maxAgeMillis = (!showingTrackInfo && !trackInfoActive) ? 24 * 60 * 60 * 1000L : 0L;
        loadPlaylist(maxAgeMillis);
      } else {
        // A non-expandable playlist is built at once from the four parallel string arrays, using
        // the saved shuffle and repeat modes, and shown immediately.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio39471/playlist_342287_214224_39471";
        playlistExpander = playlistExpander.addTracks(this, R.array.Audio39471_track_files, R.array.Audio39471_track_titles, R.array.Audio39471_track_descriptions, R.array.Audio39471_track_types);
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = currentRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        playlist = playlistExpander.build();

        updateList();
      }
    } else {
      // Expanding
      if (savedInstanceState == null) {
        // On a fresh launch while the manager is busy, expandability is still computed so the
        // refresh action appears. After recreation both flags come from the bundle.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39471_track_types, R.array.Audio39471_track_files);
      }

      // Only an expansion shows refresh progress; a plain load does not.
      if (Audio39471_PlaylistManager.isExpanding(this)) {
        startRefresh();
      }
    }

    // The hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, bannerLayout);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Passing WHITE makes applyColors take the active colour from the toolbar theme instead of a
    // given tint.
    applyColors(Color.WHITE);
  }

  /**
   * Computes activeColor and inactiveColor and tints every control. A WHITE iconTint means the
   * active colour is derived from the toolbar theme's text colour; any other tint is used as it
   * is. inactiveColor then becomes the theme's secondary text colour, or equals activeColor when
   * the toolbar theme attribute resolves to 0.
   */
  private void applyColors(int iconTint) {
    if (iconTint == Color.WHITE) {
      int toolbar_theme_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbar_theme_id != 0) {
        activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbar_theme_id));
      }
    } else {
      activeColor = iconTint;
    }
    // This default holds when the theme lookup below finds no toolbar theme.
    inactiveColor = activeColor;

    int toolbar_theme_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbar_theme_id != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, toolbar_theme_id), activeColor);
    }

    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(activeColor);
    }

    // This local shadows the timeCurrent field, so the field is not set here. setCurrentTime fills
    // it later.
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(activeColor);
    }

    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    // Shuffle and repeat start with the inactive tint. setShuffleIcon and setRepeatIcon later
    // retint them by mode.
    ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(activeColor);
    }
  }

  @Override
  protected final void applyThemeColors(int toolbarColor, int iconTint) {
    if (toolbarColor != Color.WHITE) {
      backgroundColor = toolbarColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(backgroundColor);
      }
    }
    applyColors(iconTint);
  }

  /**
   * Builds the lowercase prefix joined to "_event", which is audio_event.
   */
  private static String eventPrefix() { return "Audio".toLowerCase() + "_event"; }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // The binding flag blocks a second bind while the first connection is pending.
    // BIND_AUTO_CREATE creates the service if needed, and the intent carries the START action and
    // player type 0.
    if (!serviceBound && !binding) {
      binding = true;
      Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, Audio39471.this, AudioService.class);
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }
    // The cache service is bound at each start unless its connection is still recorded as bound.
    if (!cacheBound)
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

    // Listen for broadcasts from the audio service
    if (audioServiceReceiver == null) {
      // Receivers are created only when null, and onStop nulls them after unregistering, so each
      // start registers exactly one of each with the local broadcast manager.
      final IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
      filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
      filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
      filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39471.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39471.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39471.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Redraws the controls from whatever service reference is held. With none, they show the idle
    // state until onServiceConnected redraws them.
    updatePlayback();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // When the activity returns from the background, an expandable playlist is refreshed according
    // to the manager's status. EXPANDED starts a new expansion, SAVED reloads with a one-day age
    // limit, and any other status does nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio39471_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L);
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
  protected void onPause() {
    super.onPause();

    // Stores the scroll position and playlist state in activity preferences, so the next
    // updateList can scroll back.
    saveListPosition();

    retaining = false;
  }

  @Override
  public final void reloadAds() {
    super.reloadAds();

    LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, bannerLayout);
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saves through the manager unless a save or expansion is already running.
    if (playlistExpandable && !Audio39471_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheUpdateTask != null) {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }

    // Unbinding pairs with the bind in onStart. audioService keeps its reference until onDestroy.
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      binding = false;
    }
    // cacheBound is cleared whether or not an unbind happened.
    if (cacheBound)
      unbindService(cacheConnection);
    cacheBound = false;
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping the cached title view also makes the next updatePlayback rewrite the title from the
    // service.
    trackTitleView = null;
    seekBar = null;

    stopRefresh();
  }

  @Override
  protected void onDestroy() {
    // Cancels any running metadata task and drops the item and service references. The blink timer
    // stops before the base class tears down.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    trackInfoItem = null;
    audioService = null;

    blinkTimer.stop();
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retaining = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // The item being fetched is saved so onCreate can treat a recreation in the middle of a fetch
    // as track info being active.
    if (trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBad7Html);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while the dialog is showing.
    // Otherwise no offset is written, and onCreate falls back to 0.
    if (showingTrackInfo && mview != null) {
      // Save the scroll position of the track info view.
      View scrollView = mview.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Asks the playlist manager service to expand the resource-defined playlist and save it
   * afterwards. A playlist built without tracks, carrying the current path, shuffle and repeat
   * settings, is first set as the manager's current playlist. The intent carries the four array
   * resource ids and the JSON file name. The result arrives as a PLAYLIST_EXPANDED or ERROR
   * broadcast, and the refresh action spins until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39471.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39471_PlaylistManager.class);

    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.path = "Audio39471/playlist_342287_214224_39471";
    playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
    playlistExpander.shuffleMode = currentShuffleMode();
    playlistExpander.repeatMode = currentRepeatMode();
    playlistExpander.ownerClassName = getClass().getName();
    Audio39471_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39471_track_files);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39471_track_titles);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39471_track_descriptions);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39471_track_types);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39471_playlist.json");
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefresh();
  }

  /**
   * Binds the playlist to the recycler, creating the adapter on first use and swapping its
   * playlist afterwards. It then restores the saved scroll position. It also consumes a pending
   * auto-play request once both the playlist and the service exist; otherwise the request waits
   * for onServiceConnected.
   */
  private void updateList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(
        this,
        this,
        this,
        playlist,
        R.layout.audio_list_row_audio39471));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // getPreferences is private to this activity. listIndex is written by saveListPosition and
    // defaults to 0.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int listPosition = preferences.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listPosition);
      }
    }

    if (playlist != null && audioService != null) {
      // A requested track is consumed once, and the flags are cleared even when playback does not
      // start. Play only when the service is stopped, or when it is paused on a different list.
      if (autoPlayTrack >= 0) {
        boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlay = false;
      } else if (autoPlay) {
        boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
          playTrack(0);
        }
        autoPlay = false;
      }
    }
  }

  @Override
  public final void onTrackClick(int position) {
    // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    eventPrefix();
    getString(R.string.Audio39471_activity_title);
    // Records a play event under a fixed category, action and label.
    Analytics.trackEvent("Audio", "Play", "Audio39471");
  }

  /**
   * Marks index as current in the activity's playlist. If the adapter has an item there and the
   * service is known, it hands the playlist to the service and sends the play action for that
   * index from position 0. Without a service nothing is sent, although the current index has
   * already changed.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio39471.this, audioService.getClass());
      serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
      startService(serviceIntent);
      // Forces setTrackTitle to look the view up again, and makes updatePlayback rewrite the title
      // from the service.
      trackTitleView = null;

      // When not bound, binding with the same intent leads to onServiceConnected, which redraws
      // the controls. When bound, they are redrawn now.
      if (!serviceBound) {
        binding = true;
        bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
      } else {
        updatePlayback();
      }
    }
  }

  /**
   * A preferences file with a fixed name holds REPEAT_MODE and PLAYLIST_MODE, so every instance of
   * this activity shares the modes.
   */
  private SharedPreferences getActivityPreferences() {
    return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Set repeat mode applies repeat mode to playlist and service, updates user preference and output user message.
   * @param repeatMode the repeat mode
   * @param userMessage the user message
   */
  private void applyRepeatMode(final Playlist.RepeatMode repeatMode, final String userMessage) {
    // The order is service, then local playlist, then icon and saved preference. currentRepeatMode
    // reads the preference, so the saved value is what later calls see.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    setRepeatIcon(repeatMode);

    SharedPreferences preferences = getActivityPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, so a currentRepeatMode call right after this already
        // returns the new mode.
        editor.commit();
      }
    }

    if (userMessage != null && userMessage.length() > 0) {
      showToast(userMessage);
    }
  }

  /**
   * Set shuffle mode applies shuffle mode to playlist and service, updates user preference and output user message.
   * @param shuffleMode the shuffle mode
   * @param userMessage the user message
   */
  private void applyShuffleMode(final Playlist.ShuffleMode shuffleMode, final String userMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      // Shuffle playlist if shuffle mode is on.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // The service may hold its own Playlist object, which is shuffled separately unless
    // hasSameOrder reports that it already matches the freshly shuffled local order. When the
    // local playlist is null, the service list is always shuffled in shuffle mode.
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // Shuffle service playlist if shuffle mode is on and the playlist does not include
      // all of the tracks already shuffled in the local playlist.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
        && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    setShuffleIcon(shuffleMode);

    SharedPreferences preferences = getActivityPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (userMessage != null && userMessage.length() > 0) {
      showToast(userMessage);
    }
  }

  /**
   * Gets the current repeat mode.
   * @return the repeat mode.
   */
  private Playlist.RepeatMode currentRepeatMode() {
    // valueOf never returns null: it throws IllegalArgumentException for a stored name that
    // matches no constant. So the playlist and service fallbacks below run only when the
    // preferences object itself is null. A missing key yields OFF.
    Playlist.RepeatMode result = null;

    SharedPreferences preferences = getActivityPreferences();
    if (preferences != null) {
      result = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      } else if (audioService != null) {
        result = audioService.getRepeatMode();
      } else {
        result = Playlist.RepeatMode.OFF;
      }
    }

    return result;
  }

  /**
   * Gets the current shuffle mode.
   * @return the shuffle mode.
   */
  private Playlist.ShuffleMode currentShuffleMode() {
    // Works like currentRepeatMode. A missing key yields SEQUENTIAL, and the fallbacks run only
    // when the preferences object is null.
    Playlist.ShuffleMode result = null;

    SharedPreferences preferences = getActivityPreferences();
    if (preferences != null) {
      result = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else if (audioService != null) {
        result = audioService.getShuffleMode();
      } else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return result;
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
      // visible, for example with an empty list, and that is stored as 0.
      int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listPosition == RecyclerView.NO_POSITION) {
        listPosition = 0;
      }
      // Save the list position for the current playlist
      SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listPosition);
          // The player state name and the current index are stored only when a playlist exists,
          // alongside the scroll position.
          if (playlist != null) {
            // Save the state of the current playlist
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is forced to always show as an action with a share icon.
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists. If a refresh began before the menu
    // existed, its progress starts now that the item is known.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefresh();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    boolean handled = super.createOptionsMenu(inflater, menu);

    return handled;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs each time the menu opens, so the checked submenu entries always match the saved modes.
    // Any shuffle mode other than SEQUENTIAL maps to shuffle_mode_on.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
      if (shuffleSubMenu != null) {
        Playlist.ShuffleMode mode = currentShuffleMode();
        MenuItem checkItem = shuffleSubMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatSubMenu = repeatItem.getSubMenu();
      if (repeatSubMenu != null) {
        Playlist.RepeatMode mode = currentRepeatMode();
        // OFF, and any mode not listed below, keeps repeat_mode_off checked.
        int id = R.id.repeat_mode_off;
        switch (mode) {
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
        }
        MenuItem checkItem = repeatSubMenu.findItem(id);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // exitActivity means the item was consumed here. When it stays false, the base class handles
    // the item.
    boolean exitActivity = false;

    switch (item.getItemId()) {
      // Always answers with the no_current_track toast and consumes the item.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        exitActivity = true;
        break;

      case R.id.refresh: {
        // The scroll position is saved before the expansion replaces the list, so updateList can
        // restore it.
        saveListPosition();
        expandPlaylist();

        eventPrefix();
        getString(R.string.Audio39471_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio39471");
        Analytics.trackEvent("Audio", "Refresh", null);
        exitActivity = true;
        break;
      }

      // Repeat choices are ignored when no playlist is loaded, and the item then goes to the base
      // class.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          exitActivity = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.OFF, null);
          exitActivity = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          exitActivity = true;
        }
        break;

      // The share text prefers the service's now-playing title, skipping the no_track placeholder,
      // and appends the uri of a remote item. Otherwise it uses the playlist's current item, and
      // last a label for trackIndex. Example: title T with remote uri U gives listening_to(T), a
      // space, then U.
      case R.id.share: {
        String nowPlayingText = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, title);
          }

          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.isRemote()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += item2.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem current = playlist.getCurrentItem();
          nowPlayingText = getNowPlayingText(current);
        }
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, AudioLabels.getLabel(this, trackIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        exitActivity = true;
        break;
      }

      // Shuffle choices leave exitActivity false, so the base class also sees these items.
      case R.id.shuffle_mode_off:
        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      // The stop action goes to the service as a start command; without a service the item is
      // still consumed.
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, Audio39471.this, audioService.getClass()));
        }
        exitActivity = true;
        break;
    }

    return exitActivity || super.onOptionsItemSelected(item);
  }

  /**
   * True only when the service is known and isSamePlaylist matches its playlist with this
   * activity's. Transport controls and service broadcasts depend on it.
   */
  private boolean isPlaylistActive() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  @Override
  public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasTelephony()) {
        menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    boolean handled = false;

    int id = item.getItemId();

    // An item id of NO_POSITION means no track. Such items, and unknown groups, go to the base
    // class.
    if (id != RecyclerView.NO_POSITION) {
      int groupId = item.getGroupId();
      switch (groupId) {
        // PLAY and PLAY_NEXT act the same here: both start the chosen track at once.
        case MENU_GROUP_PLAY:
          handled = true;
          playTrack(id);

          eventPrefix();
          getString(R.string.Audio39471_activity_title);
          Analytics.trackEvent("Audio", "Play", "Audio39471");
          break;

        case MENU_GROUP_PLAY_NEXT:
          handled = true;
          playTrack(id);

          eventPrefix();
          getString(R.string.Audio39471_activity_title);
          Analytics.trackEvent("Audio", "Play", "Audio39471");
          break;

        // Pause and stop act only when the chosen row is the service's current track on this same
        // playlist.
        case MENU_GROUP_PAUSE:
          handled = true;
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            boolean playable = playlist.isCurrentIndex(id);
            if (playable) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getPauseAction(), null, Audio39471.this, audioService.getClass()));
            }
          }
          break;

        case MENU_GROUP_STOP:
          handled = true;
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            boolean playable = playlist.isCurrentIndex(id);
            if (playable) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getStopAction(), null, Audio39471.this, audioService.getClass()));
            }
          }
          break;

        // Stores the item to fetch and opens the progress dialog. onPrepareDialog then starts the
        // matching metadata task.
        case MENU_GROUP_TRACK_INFO:
          handled = true;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              trackInfoItem = audioItem;
              showDialog(DIALOG_GET_METADATA);
            }
          }
          break;

        // Without the system write-settings grant the user is sent to settings first, and
        // onActivityResult continues with the storage permission step.
        case MENU_GROUP_RINGTONE:
          handled = true;
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              setWithStoragePermission(REQUEST_READ_EXTERNAL_STORAGE_RINGTONE, id);
            } else {
              requestWriteSettings(REQUEST_READ_EXTERNAL_STORAGE_RINGTONE, id);
            }
          }
          break;

        case MENU_GROUP_NOTIFICATION:
          handled = true;
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setWithStoragePermission(REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION, id);
            } else {
              requestWriteSettings(REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION, id);
            }
          }
          break;

        case MENU_GROUP_ALARM:
          handled = true;
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setWithStoragePermission(REQUEST_READ_EXTERNAL_STORAGE_ALARM, id);
            } else {
              requestWriteSettings(REQUEST_READ_EXTERNAL_STORAGE_ALARM, id);
            }
          }
          break;

        // Builds a plain-text send intent from the chosen item. It falls back to a trackIndex
        // label when the item yields empty text, and toasts when the item or playlist is missing.
        case MENU_GROUP_SHARE:
          handled = true;
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(id);
              if (audioItem != null) {
                String nowPlayingText = getNowPlayingText(audioItem);
                if (nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.listening_to, AudioLabels.getLabel(this, trackIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;

        // Builds a PendingIntent that plays this index on AudioService after the download. It
        // carries the playlist id, the title and a second PendingIntent that reloads the saved
        // playlist JSON. Each PendingIntent gets a fresh IdGenerator request code, so it does not
        // match an earlier one with the same action. Live streams and non-downloadable items are
        // skipped.
        case MENU_GROUP_DOWNLOAD_PLAY:
          handled = true;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              int requestCode = IdGenerator.next();
              Playlist currentPlaylist = playlist;
              String title = audioItem.title;
              // Intent that plays the track once it has been downloaded.
              Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", id);
              playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39471_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
              }
              Intent loadIntent = Audio39471_PlaylistManager.createLoadIntent(this, "Audio39471_playlist.json");
              playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              PendingIntent downloadPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (downloadPendingIntent != null) {
                if (cacheService != null) {
                  cacheService.download(audioItem.uri, false, true, downloadPendingIntent);
                } else {
                  Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", downloadPendingIntent);
                  startService(downloadIntent);
                }

                eventPrefix();
                getString(R.string.Audio39471_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39471");
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        // Downloads without playing: through the bound cache service, or by a DOWNLOAD intent with
        // AUTOPLAY false.
        case MENU_GROUP_DOWNLOAD_ONLY:
          handled = true;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.downloadUrl(audioItem.uri);
              } else {
                Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          break;

        // Cancelling needs the bound cache service; there is no intent fallback.
        case MENU_GROUP_CANCEL_DOWNLOAD:
          handled = true;
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        // Resets the stored progress of the item to 0. If it is the service's current track,
        // playback also seeks to the start. The rows are redrawn only when something changed, so a
        // non-current track with no cache service does nothing.
        case MENU_GROUP_PRIORITY:
          handled = true;
          if (audioService != null && playlist != null) {
            boolean changed = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(id), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(id), 0);
              changed = true;
            }

            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        // Removes the cached file through the bound service, or by a DELETE intent when it is not
        // bound.
        case MENU_GROUP_DELETE:
          handled = true;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCached(audioItem.uri);
              } else {
                Intent deleteIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
              }
            }
          }
          break;

        default:
          handled = false;
          break;
      }
    }

    if (!handled) {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /**
   * Stores the request, then runs it at once if WRITE_EXTERNAL_STORAGE is granted. Otherwise it
   * requests the permission with type as the request code, first showing a rationale dialog when
   * the system advises one. The pending fields are cleared after a direct run, on decline or
   * cancel, and in onRequestPermissionsResult.
   */
  private void setWithStoragePermission(int type, int itemId) {
    pendingType = type;
    pendingItemId = itemId;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String requestRationale = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingType is read when OK is tapped. It equals type unless another request
                // overwrote it in the meantime.
                ActivityCompat.requestPermissions(Audio39471.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingItemId = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingItemId = -1;
          }
        };
        showPermissionDialog(requestRationale, okListener, cancelListener);
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
      }
    } else {
      switch (type) {
        case REQUEST_READ_EXTERNAL_STORAGE_RINGTONE:
          setAsRingtone(itemId, TYPE_RINGTONE);
          break;
        case REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION:
          setAsRingtone(itemId, TYPE_NOTIFICATION);
          break;
        case REQUEST_READ_EXTERNAL_STORAGE_ALARM:
          setAsRingtone(itemId, TYPE_ALARM);
          break;
      }

      pendingType = -1;
      pendingItemId = -1;
    }
  }

  /**
   * Both buttons share one listener that switches on which. Back or an outside tap goes to the
   * cancel listener instead.
   */
  private void showPermissionDialog(String requestRationale, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(requestRationale)
      .setPositiveButton(android.R.string.ok, okListener)
      .setNegativeButton(android.R.string.cancel, okListener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_READ_EXTERNAL_STORAGE_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setAsRingtone(pendingItemId, TYPE_RINGTONE);
        }
        break;
      }

      case REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setAsRingtone(pendingItemId, TYPE_NOTIFICATION);
        }
        break;
      }

      case REQUEST_READ_EXTERNAL_STORAGE_ALARM: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setAsRingtone(pendingItemId, TYPE_ALARM);
        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingType = -1;
    pendingItemId = -1;
  }

  /**
   * Shows a rationale and, on OK, opens the system write-settings page for this package.
   * onActivityResult then picks up the stored pendingType and pendingItemId. Declining or
   * cancelling clears them.
   */
  private void requestWriteSettings(int type, int itemId) {
    pendingType = type;
    pendingItemId = itemId;

    String requestRationale = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingType = -1;
            pendingItemId = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingType = -1;
        pendingItemId = -1;
      }
    };
    showPermissionDialog(requestRationale, okListener, cancelListener);
  }

  private boolean canWriteSettings() {
    boolean result = true;
    // Before API 23 (Android 6.0) write-settings access is granted at install time, so the check
    // returns true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Called by the metadata task callback and by the error paths. It clears the in-flight markers
   * at once, then posts to the main thread to swap the progress dialog for the info dialog. A null
   * metadata object, or the one returned by StreamMetadata.empty(), yields only the title and
   * description.
   */
  private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GET_METADATA);

          if (metadata != null && metadata != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              // Example: item title T and song title S give T, two line separators, then S.
              trackInfoTitle = audioItem.title + nl + nl + metadata.getSongTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }
            // A status of 0 shows the offline string and any other value the online one, followed
            // by the listener counts and the bitrate on separate lines.
            trackInfoShoutcast =
              getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + nl +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                + nl +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + nl +
                getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + nl +
                getString(R.string.metadata_bitrate, metadata.bitrate);
          } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          // The analytics label depends on whether isNewPage accepts the item's uri.
          if (isNewPage(audioItem.uri)) {
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
          } else {
            Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
          }
        }
      });
    }
  }

  /**
   * False for a null value and for a value equal to lastBad7Html; true otherwise. While
   * lastBad7Html is null, every non-null value counts as new.
   */
  private boolean isNewPage(String html) {
    return html != null && !html.equals(lastBad7Html);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // mview is kept so onPrepareDialog and onSaveInstanceState can reach the dialog's views
        // later.
        mview = layoutInflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(mview)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      }
      case DIALOG_GET_METADATA: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling does work only while a task runs. It cancels the task with interruption,
        // drops the item and removes the dialog so it is rebuilt next time.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;

              removeDialog(DIALOG_GET_METADATA);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // The dialog is left unfilled when no info is meant to be shown or its view was never
        // inflated.
        if (!showingTrackInfo || mview == null) {
          return;
        }

        TextView titleText = (TextView)mview.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = mview.findViewById(R.id.artist_heading);
        View artistLine = mview.findViewById(R.id.artist_line);
        TextView artistText = (TextView)mview.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = mview.findViewById(R.id.album_heading);
        View albumLine = mview.findViewById(R.id.album_line);
        TextView albumText = (TextView)mview.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = mview.findViewById(R.id.year_heading);
        View yearLine = mview.findViewById(R.id.year_line);
        TextView yearText = (TextView)mview.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = mview.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = mview.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)mview.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = mview.findViewById(R.id.description_heading);
        View descriptionLine = mview.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)mview.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // Restore the saved scroll position.
            final ScrollView scrollView = (ScrollView) mview.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posting defers the scroll until after the new text has been laid out, so the saved
              // offset applies to the updated content.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        break;

      // Each time the progress dialog is prepared, a task is chosen by the kind of item. Live
      // streams use MetadataFetchTask unless isNewPage rejects the uri, assets use AssetInfoTask
      // on a descriptor opened from the playlist folder, and other items use FileMetadataTask.
      // Every task reports back through showTrackInfo.
      case DIALOG_GET_METADATA: {
        final AudioItem audioItem = trackInfoItem;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            if (isNewPage(audioItem.uri)) {
              trackInfoItem = audioItem;
              TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                @Override
                public final void onTrackInfo(
                                                final StreamMetadata metadata) {
                  showTrackInfo(audioItem, metadata);
                }
              };
              MetadataFetchTask task = new MetadataFetchTask(callback);
              trackInfoTask = task;
              task.execute(new String[]{audioItem.uri});
            } else {
              showTrackInfo(audioItem, StreamMetadata.empty());
            }
          } else {
            trackInfoItem = audioItem;
            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
              @Override
              public final void onTrackInfo(
                                              final StreamMetadata metadata) {
                showTrackInfo(audioItem, metadata);
              }
            };
            if (audioItem.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              trackInfoTask = task;
              // Open the file and get a handle to it
              try {
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". A null or empty
                // folder opens the uri as it is.
                String file = folder != null && !"".equals(folder) ? folder + "/" + audioItem.uri : audioItem.uri;
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
              } catch (IOException ioe) {
                ioe.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                  });
                }
              }
            } else {
              FileMetadataTask task = new FileMetadataTask(callback);
              trackInfoTask = task;
              task.execute(new String[]{audioItem.uri});
            }
          }
        } else {
          // With no item, the progress dialog is removed and an error toast shown on the next pass
          // of the main loop.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(DIALOG_GET_METADATA);
                Toast.makeText(Audio39471.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            });
          }
          Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the write-settings page, canWrite is queried directly instead of resultCode. If
    // access now holds and a request is pending, the storage step follows; otherwise the request
    // is dropped.
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingItemId != -1) {
          // Permissions for WRITE_EXTERNAL_STORAGE have yet to be addressed.
          setWithStoragePermission(pendingType, pendingItemId);
        }
      } else {
        pendingType = -1;
        pendingItemId = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Set audio as either ringtone, notification or alarm according to type indicated.
   * @param menuItemId context menu item ID, from which the playlist index is retrieved.
   * @param ringtoneType ringtone, notification or alarm.
   */
  private void setAsRingtone(int menuItemId, int ringtoneType) {
    // Checks in order that external storage is mounted, a playlist exists, the position is valid,
    // the item is not a live stream, and telephony is present for the ringtone type. Each failure
    // shows its own toast. On success SetRingtoneService receives the item, the playlist folder
    // and the type, and reports back through the broadcasts that ringtoneReceiver hears.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(menuItemId) ? playlist.getItem(menuItemId) : null;
        if (audioItem != null) {
          // If audio is a live stream, output message indicating that this is not allowed.
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(Audio39471.this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else {
            // Operation is only allowed if the device supports phone calls.
            if (hasTelephony() || ringtoneType != TYPE_RINGTONE) {
              Intent setIntent = new Intent(Audio39471.this, SetRingtoneService.class);
              setIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", audioItem);
              setIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(setIntent);
            } else {
              Toast.makeText(Audio39471.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(Audio39471.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio39471.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio39471.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Gets type name string, according to type indicated.
   * @param ringtoneType ringtone, notification or alarm.
   * @return ringtone, notification or alarm string.
   */
  private String getTypeName(int ringtoneType) {
    String result;
    // Any value other than the three TYPE_ constants throws IllegalArgumentException, including
    // while setAsRingtone builds an error toast.
    switch (ringtoneType) {
      case TYPE_RINGTONE:
        result = getString(R.string.ringtone);
        break;
      case TYPE_NOTIFICATION:
        result = getString(R.string.notification_sound);
        break;
      case TYPE_ALARM:
        result = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return result;
  }

  /**
   * Builds the argument for listening_to from the item: its title, or its uri when the title is
   * empty. A titled item gets its album, artist and year in parentheses, skipping empty ones, and
   * a remote item gets its uri appended. Example: title T, album A, year Y, local item gives "T
   * (A, Y)". A null item gives an empty argument.
   */
  private String getNowPlayingText(AudioItem item) {
    String temp = "";
    if (item != null) {
      temp = item.title;
      if (temp == null || temp.length() == 0) {
        temp = item.uri;
        if (temp == null || temp.length() == 0) {
          temp = "";
        }
      } else {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          temp += " (";
          if (hasAlbum) {
            temp += album;

            if (hasArtist) {
              temp += ", " + artist;
            }
            if (hasYear) {
              temp += ", " + year;
            }
          } else if (hasArtist) {
            temp += artist;
            if (hasYear) {
              temp += ", " + year;
            }
          } else if (hasYear) {
            temp += year;
          }
          temp += ")";
        }

        if (item.isRemote()) {
          if (temp.length() > 0) {
            temp += " ";
          }
          temp += item.uri;
        }
      }
    }

    return getString(R.string.listening_to, temp);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onClick(final View v) {
    if (v != null) {
      switch (v.getId()) {
        // Play hands the playlist to the service and plays its current index, or 0 when there is
        // no playlist, starting from position 0.
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio39471.this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            startService(intent);

            eventPrefix();
            getString(R.string.Audio39471_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio39471");
          }
          break;

        case R.id.pause:
          if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, Audio39471.this, audioService.getClass()));
          }
          break;

        case R.id.stop:
          if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, Audio39471.this, audioService.getClass()));
          }
          break;

        // When the service plays another list or none, prev and next only move this playlist's
        // current index and redraw the rows, without starting playback.
        case R.id.prev:
          if (isPlaylistActive()) {
            startService(new Intent(audioService.getPreviousAction(), null, Audio39471.this, audioService.getClass()));
          } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Audio39471.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;

        case R.id.next:
          if (isPlaylistActive()) {
            startService(new Intent(audioService.getNextAction(), null, Audio39471.this, audioService.getClass()));
          } else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Audio39471.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;

        // Toggles between the two shuffle modes, based on the saved preference rather than the
        // playlist field.
        case R.id.indicator_shuffle:
          Playlist.ShuffleMode mode = currentShuffleMode();
          if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each new
        // mode.
        case R.id.indicator_repeat:
          Playlist.RepeatMode repeatMode = currentRepeatMode();
          switch (repeatMode) {
            case OFF:
              applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
          }
          break;
      }
    }
  }

  /**
   * Expands the refresh action view as a progress indicator. If the menu is not built yet, it sets
   * startProgressWhenReady so onCreateOptionsMenu does it later.
   */
  private void startRefresh() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the progress view if the item exists and clears any deferred start, so a menu built
   * later does not show progress.
   */
  private void stopRefresh() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /** The time interval in milliseconds between updates of the seek bar. */
  private static final int UPDATE_RATE = 1000;

  /** The progress updater. */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Each run posts itself again after UPDATE_RATE (1000 ms) while the service is playing, so
      // the updates stop once playback stops. updatePlayback and the Playing broadcast start it
      // again.
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        // Continue updating the progress bar, as long as the item is playing
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, UPDATE_RATE);
        }
      }
    }
  };

  /**
   * Redraws the seek bar, times, title and play and pause buttons from the service. When the
   * service is absent or on another playlist, it resets them to the idle no_track state and
   * redraws the rows. The seek bar is looked up on every call, and nothing happens when the layout
   * lacks it.
   */
  private void updatePlayback() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    if (audioService != null && isPlaylistActive()) {
      seekBar.setEnabled(true);
      if (audioService.hasTrack()) {
        // The bar uses the same units as getPosition and getDuration, so a progress value maps
        // straight to seekTo.
        seekBar.setMax(audioService.getDuration());

        // The title is rewritten from the service only when the view was dropped, or the status is
        // null or shows no_track. A title set by the receivers therefore survives.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        // Make sure that the progress bar is updating, if necessary.
        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int duration = audioService.getDuration();
        // A duration of -1 means unknown and shows 0:00.
        if (duration != -1) {
          setTotalTime(TimeFormatter.format(duration));
        } else {
          setTotalTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, UPDATE_RATE);
        }
      } else {
        seekBar.setProgress(0);
      }
      // Only user drags seek. setProgress calls from the updater and the receivers arrive with
      // fromUser false and are ignored here.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
          // do nothing
        }
        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
          // do nothing
        }
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
          if (fromUser && audioService != null) {
            if (isPlaylistActive()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
          }
        }
      });
      updatePlayButtons(audioService.isPlaying());
    } else {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);

      updatePlayButtons(false);

      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));

      stopBlink();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * loadPlaylist calls a service to load the playlist, accepting a cached playlist no older than the age indicated.
   * @param maxAgeMillis the maximum age of a cached playlist, in milliseconds.
   */
  private void loadPlaylist(long maxAgeMillis) {
    // The outcome returns as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which triggers expandPlaylist)
    // or ERROR broadcasts to PlaylistManagerReceiver.
    Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39471.PlaylistManager.action.LOAD", null, this, Audio39471_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39471_playlist.json");
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * savePlaylist calls a service to save the playlist.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39471.PlaylistManager.action.SAVE", null, this, Audio39471_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39471_playlist.json");
    // The playlist is handed over through the manager's static current-playlist slot, so it has to
    // be set before the SAVE intent is started.
    Audio39471_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Hands the given playlist to the audio service, carrying over the service's current track when the playlists match.
   * @param newPlaylist the playlist to hand over.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null) {
        Playlist.checkState();
        // When the service's list differs from the old local one but matches the new one, the
        // service's current track is located in the new list. It first tries the stored index, if
        // that index still holds the service's current item, then a full item match, then the uri
        // alone. Example: the service's item moved from index 3 to 5, and indexOf finds 5.
        if (!svcPlaylist.isEqualTo(playlist)) {
          if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
            // Unrelated lists end the method here, and the service keeps its own playlist.
            return;
          }
          int index = svcPlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              // Try to find index using same track information.
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                // Try to find by uri only
                index = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is copied whenever the service already has a playlist. If the early
        // return did not fire, the new playlist then replaces the service's from position 0.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Updates the play/pause buttons for current playback status.
   * @param playing indicates playback is in progress.
   */
  private void updatePlayButtons(final boolean playing) {
    // Pause shows only while this activity's playlist is playing; otherwise play shows. When both
    // buttons exist, exactly one is visible.
    boolean updatePause = playing && isPlaylistActive();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (updatePause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (updatePause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Sets the shuffle indicator state.
   * @param shuffleMode the shuffle mode.
   */
  private void setShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
    // SHUFFLE keeps the current drawable and only applies the active tint. Any other mode restores
    // the shuffle drawable with the inactive tint.
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (shuffleMode) {
        case SHUFFLE: {
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Sets the repeat indicator state.
   * @param repeatMode the repeat mode.
   */
  private void setRepeatIcon(final Playlist.RepeatMode repeatMode) {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (repeatMode) {
        case ONE_TRACK: {
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          // This call replaces the filter set on the line above, so ALL_TRACKS ends up tinted with
          // activeColor.
          view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Shows toast message if the message is not null or empty.
   * @param userMessage the message to show or null if no message is to be shown.
   */
  private void showToast(final String userMessage) {
    // Null or empty messages are skipped; otherwise the single Toast is reused with new text.
    if (userMessage != null && userMessage.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(Audio39471.this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(userMessage);
        toast.show();
      }
    }
  }

  /**
   * Sets the total time text.
   * @param time the time.
   */
  private void setTotalTime(String time) {
    // The view is looked up lazily and cached. When the layout lacks it, the call does nothing.
    if (timeTotal == null) {
      timeTotal = (TextView)findViewById(R.id.time_total);
    }
    if (timeTotal != null) {
      timeTotal.setText(time);
    }
  }

  /**
   * Sets the current time text.
   * @param time the time.
   */
  private void setCurrentTime(String time) {
    // The first call caches the view, which also lets the blink timer and stopBlink act on it.
    if (timeCurrent == null) {
      timeCurrent = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrent != null) {
      timeCurrent.setText(time);
    }
  }

  /**
   * Sets the track title text.
   * @param title the track title.
   */
  private void setTrackTitle(final String title) {
    // statusText is updated even when the view cannot be found, so saved state and later
    // comparisons see the latest title.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void stopBlink() {
    // Needs the time view to be looked up. The blink stops and the current time is left
    // visible.
    if (blinkTimer != null && timeCurrent != null) {
      blinkTimer.stop();
      timeCurrent.setVisibility(View.VISIBLE);
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Both registered actions are recognised, and neither branch takes any action.
      String action = intent.getAction();
      if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Service notified of success.
      } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action)) {
        // Service notified of failure.
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * An asynchronous task that computes cached file status.
   */
  final class CacheUpdateTask extends AsyncTask {
    /** Reference to the parent instance. */
    Audio39471 audio;
    @Override
    protected Object doInBackground(Object[] params) {
      // Reconciles the cache service's records with files on disk and with playback for every
      // item, and returns true when a record changed so onPostExecute redraws the list. A record
      // marked cached is unmarked when caching is off or its file is missing. A DOWNLOADED record
      // is marked saved if its file exists, or reset to NONE. The loop stops early once the task
      // is cancelled.
      boolean update = false;
      // The audio field must be set before execute; it is read without a null check.
      Playlist playlist = audio.playlist;
      if (playlist != null && audio.cacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (audio.audioService != null) {
          boolean sameTrack = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
          // When the service plays another playlist, current is AudioItem.empty() and sameTrack is
          // false, so the playback-state updates below are skipped for every row.
          AudioItem current = sameTrack ? audio.audioService.getCurrentItem() : AudioItem.empty();
          int size = audio.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = audio.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(current);
              if (audio.cacheService.containsItem(uri)) {
                CacheItem cacheItem = audio.cacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  if (!(cacheEnabled && audio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                    audio.cacheService.setSaved(uri, false);
                    update = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && audio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                    audio.cacheService.setSaved(uri, true);
                  } else {
                    audio.cacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  update = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, queued items that are downloadable and not live are
                // started. Rows still in PLAYING or STREAMING that are no longer current are set
                // to STOPPED.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    audio.cacheService.downloadUrl(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!sameTrack || !isCurrent) {
                    audio.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                    update = true;
                  }
                }
              }
              // The current row follows the service: STREAMING or PLAYING while it plays, PAUSED
              // while it is paused, and unchanged otherwise.
              if (sameTrack && isCurrent) {
                if (audio.audioService.isPlaying()) {
                  if (audio.audioService.isStreaming()) {
                    audio.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    audio.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                  }
                  update = true;
                } else if (audio.audioService.isPaused()) {
                  audio.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                  update = true;
                }
              }
            }
          }
        } else {
          // Without a service only the disk checks run, and playback states are left as they are.
          int size = audio.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = audio.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (audio.cacheService.containsItem(uri)) {
                CacheItem cacheItem = audio.cacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  if (!(cacheEnabled && audio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                    audio.cacheService.setSaved(uri, false);
                    update = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && audio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                    audio.cacheService.setSaved(uri, true);
                  } else {
                    audio.cacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  update = true;
                }
              }
            }
          }
        }
      } else if (audio.playlist != null) {
        AudioCacheService cacheService = audio.cacheService;
      }
      return update;
    }

    @Override
    protected void onPostExecute(Object result) {
      boolean update = (boolean)result;

      // A cancelled task skips the redraw, even if records changed.
      if (!isCancelled()) {
        if (update) {
          if (audio.recyclerView != null) {
            RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /** The audio service connection. */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Once connected, get a reference to the audio service
      ServiceBinder binder = (ServiceBinder)service;
      // The service instance is taken from the binder's serviceRef. serviceBound becomes true
      // here, while binding stays set until onStop clears it.
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;

      // The controls are refreshed first. The blink starts if the service is already paused on this
      // list.
      updatePlayback();
      if (audioService != null && isPlaylistActive()
        && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      // A non-empty service playlist that isSamePlaylist matches is adopted, together with its
      // current index and state, and the adapter is rebound to it. A different non-empty list is
      // left alone. An empty or missing service playlist is replaced by the activity's.
      if (playlist != null && audioService != null) {
        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null && svcPlaylist.size() != 0) {
          boolean sameByContent = playlist.isSamePlaylist(svcPlaylist);
          if (sameByContent) {
            playlist = svcPlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(svcPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }

        // A requested track plays only when the service is stopped, or paused on another list,
        // while plain autoPlay starts track 0 without that check. Both requests are consumed
        // either way.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlay = false;
        } else if (autoPlay) {
          playTrack(0);
          autoPlay = false;
        }
      }

      // The icons reflect the saved preferences once the service is known.
      setShuffleIcon(currentShuffleMode());
      setRepeatIcon(currentRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Called when the connection is lost, not on unbind. audioService keeps its last reference.
      serviceBound = false;
    }
  };

  /** The audio cache service connection. */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // On each connection, mergeAndDelete is called with the general cache file name, and then
      // this activity's own cache file is selected.
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;
      cacheService.mergeAndDelete("audio_cache.dat");
      cacheService.setCurrentFile("Audio39471_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Also clears metadataLoader.
      cacheBound = false;
      metadataLoader = null;
    }
  };

  /**
   * Handles events received from the playlist manager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // LOADED and EXPANDED both adopt the manager's current playlist, reapply the saved shuffle
      // and repeat modes, sync the service and redraw the list. LOADED also saves the playlist
      // back, redraws playback and restarts the blink for a paused service. EXPANDED ends the
      // refresh progress. NOT_LOADED falls back to an expansion.
      String action = intent.getAction();
      if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // playlistSame is computed before the playlist field is replaced, comparing the service's
        // list with the old local one. A service with no playlist counts as the same.
        boolean playlistSame = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // Keep repeat mode
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        // Keep shuffle mode
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();

        Playlist savedPlaylist = Audio39471_PlaylistManager.getCurrentPlaylist();
        if (savedPlaylist != null) {
          playlist = savedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          updateList();

          setShuffleIcon(currentShuffleMode());
          setRepeatIcon(currentRepeatMode());

          savePlaylist();

          // A service that followed the old list is pointed at the new object even if
          // syncServicePlaylist returned early.
          if (playlistSame) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updatePlayback();

          if (audioService != null && isPlaylistActive()
            && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        boolean playlistSame = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // Keep repeat mode
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        // Keep shuffle mode
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();

        Playlist savedPlaylist = Audio39471_PlaylistManager.getCurrentPlaylist();
        if (savedPlaylist != null) {
          playlist = savedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          updateList();

          setShuffleIcon(currentShuffleMode());
          setRepeatIcon(currentRepeatMode());

          if (playlistSame) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        stopRefresh();
      } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do.
      } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39471.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING stops the refresh progress. valueOf throws if the status name
        // matches no constant.
        String statusName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              stopRefresh();
              break;
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service plays this activity's playlist, so playback of
      // another list leaves these controls alone.
      if (!isPlaylistActive()) {
        return;
      }
      if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
        // Service updated this activity with new state information
        String stateName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
        // A missing or unknown STATE name makes valueOf throw.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);

            stopBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }
          // The seek bar may not be cached yet, so it is looked up here. A real title is cleared
          // to an empty string, but no_track is left as it is.
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");
            updatePlayButtons(false);

            stopBlink();

            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          // A full redraw restarts the progress updater for the new track.
          case Playing: {
            updatePlayback();

            updatePlayButtons(true);

            stopBlink();
            break;
          }
          // Paused starts the blinking time; Preparing, Stopped and Playing stop it.
          case Paused: {
            updatePlayButtons(false);

            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          }
        }
        // The rows are redrawn after every state change, so they can reflect the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates apply only after updatePlayback has found the seek bar.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);

          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While the service is stopped, new text is replaced by an
        // empty string unless the current status is null or already no_track.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null
          && audioService.getState() == AudioService.PlaybackState.Stopped) {

          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do.
      } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a missing message leaves the title unchanged.
        String message = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }
}
