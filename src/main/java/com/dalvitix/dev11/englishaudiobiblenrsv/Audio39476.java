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
 * The activity is its own click listener for every transport and indicator button, and it is
 * passed three times to the PlaylistAdapter constructor, so adapter callbacks arrive at
 * onTrackClick and onCreateTrackContextMenu in this class.
 */
public class Audio39476 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {
  // Track info text fields, shown by onPrepareDialog()
  int trackInfoScrollY;
  /**
   * showTrackInfo sets the artist, album and year strings to empty, so onPrepareDialog hides those
   * three sections for any info it builds; all of these strings are saved and restored with the
   * instance state.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
  /**
   * Multi-line stream status, listener counts and bitrate built from StreamMetadata, or an empty
   * string when there is no metadata, which makes onPrepareDialog hide that section.
   */
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. A non-null value is saved in the bundle under
   * GettingTrackInfo and onCreate treats its presence as a fetch in progress; it is cleared by
   * showTrackInfo, by cancelling the progress dialog, by a failed asset open and in onDestroy.
   */
  AudioItem pendingAudioItem;
  /**
   * Async task currently fetching track info, kept so the progress dialog's cancel listener and
   * onDestroy can cancel it; showTrackInfo drops the reference once results arrive.
   */
  TrackInfoTask infoTask;
  /**
   * isNewPageUrl treats a uri equal to this value as already known, so a live stream with that uri
   * skips the remote metadata fetch and gets empty metadata instead. Saved and restored with the
   * instance state.
   */
  volatile String lastBadPageUrl;
  /**
   * True from the moment the info dialog is shown until its OK button or a cancel clears it; saved
   * across recreation, where it also makes onCreate load the playlist with a zero maximum age.
   */
  boolean showingTrackInfo;

  private static boolean enabledByDefault = true;

  /**
   * Static, so one helper is shared by every instance of this activity; isAdEnabled asks it with
   * the string none.
   */
  private static ActivityHelper activityHelper = new ActivityHelper();

  @Override
  protected final boolean isAdEnabled() {
    return activityHelper.isEnabled(this, "none");
  }

  // Music controls background color
  private int toolbarBackgroundColor;

  /**
   * Passed to AudioLabels.getLabel to build the fallback share text when neither the service nor
   * the playlist yields any text.
   */
  int lastTrackIndex = -1;
  // Request code for current request in progress (permission, etc.)
  private int pendingRequestCode = -1;
  /**
   * Track index for a ringtone, notification or alarm action waiting on a permission. It is paired
   * with pendingRequestCode, both are -1 when nothing is pending, and both are reset once the flow
   * finishes, is declined or is cancelled.
   */
  private int pendingTrackIndex = -1;
  /**
   * Index from the AutoPlayTrack launch extra, read only on a fresh start so a rotation does not
   * replay it. The first of onServiceConnected and updateAdapter to hold both a playlist and a
   * service consumes it and resets it to -1.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Playlist playlist;
  private Toast toast = null;
  /**
   * True when the track resource arrays need expanding by the playlist manager; the playlist then
   * arrives asynchronously through PlaylistManagerReceiver and is written back to file in onStop.
   * Saved across recreation because the manager may still be busy when the activity comes back.
   */
  private boolean playlistExpandable;
  /**
   * Default tint until applyThemeColors derives one from the toolbar theme; it marks active
   * controls, while secondaryTintColor marks indicators that are off.
   */
  private int tintColor = 0xDFFFFFFF;
  private int secondaryTintColor = 0xDFFFFFFF;
  /**
   * Last text given to setTrackTitle, recorded even when the title view is missing. updateControls
   * and AudioServiceReceiver compare it with the no_track string to decide whether the title needs
   * replacing, and it is saved for recreation.
   */
  private String statusText;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private AudioService audioService;
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called so onStart does not bind a second time before
   * onServiceConnected sets serviceBound; both are cleared together in onStop.
   */
  private boolean bindRequested = false;
  // Play the first track once the playlist is ready
  private boolean pendingAutoRefresh;
  /**
   * Each of these flags decides whether onCreateTrackContextMenu offers its entry and is checked
   * again in onContextItemSelected before the action runs.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  /**
   * Chooses in onCreateOptionsMenu between pinning the share item to the toolbar and removing it.
   */
  private boolean showShareAction = true;
  private boolean blinkVisible = false;
  /**
   * Records a refresh animation asked for before the options menu existed; onCreateOptionsMenu
   * starts it once the refresh item is found, and the flag is saved across recreation.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; set for expandable playlists and saved across
   * recreation.
   */
  private boolean needRefresh;
  /**
   * Set when the activity hands over a non-configuration instance during recreation and cleared
   * again in onPause.
   */
  private boolean retainingInstance;
  private ImageButton playButton;
  private ImageButton pauseButton;
  // Toolbar refresh menu item
  private MenuItem refreshMenuItem;
  /**
   * Root of the track info layout, inflated anew in each onCreateDialog; onPrepareDialog fills its
   * sections and onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Cancelled and dropped in onStop, so its background pass stops once the activity is no longer
   * visible.
   */
  private CacheSyncTask cacheSyncTask;
  // Audio cache service (optional)
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private MetadataLoader cacheMonitor;
  // Broadcast receivers
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Process-local broadcast manager; all three receivers are registered with it in onStart and
   * removed in onStop, so only broadcasts sent through the same local manager reach them.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Each time the binding completes, reconciles this activity's playlist with the one the service
   * already holds, then carries out any pending autoplay.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The service comes from the binder's serviceRef; the null checks that follow cover the case
      // where that reference gives back null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Controls are refreshed before any playlist swap so the seek bar, title and buttons reflect
      // what the service is doing right now.
      updateControls();
      // A service paused on this playlist restarts the blinking time display, as a Paused
      // broadcast would have done while the activity was away.
      if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkHelper != null) {
          blinkHelper.start();
        }
      }
      // Three cases: the service holds this same list (adopt its copy so current index and shuffle
      // order match), holds a different non-empty list (leave it alone so its playback goes on),
      // or holds nothing (hand over this playlist).
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Playing from this playlist, use the service's copy
            playlist = servicePlaylist;
            // Reset so the service plays from the start of a track instead of resuming a saved
            // position; the same pair of settings precedes play requests throughout this class.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // Service playlist empty, set it up
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        // If requested, play track on startup
        if (autoPlayTrackIndex >= 0) {
          // Autoplay fires only when the service is stopped or paused on another list, so a track
          // already playing or paused from this playlist is not restarted. Example: AutoPlayTrack
          // 3 with a stopped service calls playTrackAt(3); with the service paused on this list
          // nothing plays, but the index is still consumed.
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrackAt(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          pendingAutoRefresh = false;
        }
        else if (pendingAutoRefresh) {
          // With no explicit index, a pending auto-refresh plays the first track and is then
          // cleared.
          playTrackAt(0);
          pendingAutoRefresh = false;
        }
      }
      // Indicators are redrawn from the saved modes so they match the state seen after connecting.
      updateShuffleIndicator(getPlaylistMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };
  private int lastRotation = -1;
  /**
   * On connection the cache service first gets mergeAndDelete with the general cache file name,
   * and only then is this activity's own file name set as current.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.mergeAndDelete("audio_cache.dat");
      audioCacheService.setCurrentFile("Audio39476_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      cacheMonitor = null;
    }
  };

  /**
   * Created with the activity on the main thread, so posting to it moves track info results from
   * task callbacks onto the UI thread.
   */
  private final Handler handler = new Handler();
  // Blinks the current time while paused
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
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
  // Scheduled call for audio seek bar update
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // Reads the service position once a second: a position of -1 means none and is shown as
      // 0:00. The runnable reposts itself only while isPlaying is true, so a pause or stop ends
      // the chain until updateControls posts it again.
      if (audioService != null) {
        if (seekBar != null) {
          int current = audioService.getPosition();
          if (current != -1) {
            seekBar.setProgress(current);
            setCurrentTime(TimeFormatter.format(current));
          }
          else {
            seekBar.setProgress(current);
            setCurrentTime("0:00");
          }
          // Repost while playing
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Used as permission request codes, as pendingRequestCode values and as switch keys, so these
   * three must stay distinct from each other and from REQUEST_CODE_WRITE_SETTINGS.
   */
  private final static int REQUEST_CODE_SAVE_RINGTONE      = 1;
  private final static int REQUEST_CODE_SAVE_NOTIFICATION  = 2;
  private final static int REQUEST_CODE_SAVE_ALARM         = 3;
  private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
  /**
   * Ids for the activity's managed dialogs: showDialog with one of these leads to onCreateDialog
   * once and to onPrepareDialog on every show.
   */
  private final static int DIALOG_TRACK_INFO = 2;
  private final static int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * 24 hours in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), the age limit handed to the
   * playlist manager when loading the saved playlist file.
   */
  private final static long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
  /**
   * Context menu group ids select the action, while the item id of each entry carries the track
   * index, which onContextItemSelected reads back.
   */
  private final static int CONTEXT_GROUP_TRACK_INFO = 6;
  private final static int CONTEXT_GROUP_SET_AS_RINGTONE       = 1;
  private final static int CONTEXT_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
  private final static int CONTEXT_GROUP_SET_AS_ALARM_SOUND        = 3;
  private final static int CONTEXT_GROUP_SHARE                     = 4;
  private final static int CONTEXT_GROUP_SELECTED_ITEM_PLAY        = 14;
  private final static int CONTEXT_GROUP_SELECTED_ITEM_RESUME      = 15;
  private final static int CONTEXT_GROUP_SELECTED_ITEM_PAUSE       = 16;
  private final static int CONTEXT_GROUP_SELECTED_ITEM_STOP        = 17;
  private final static int CONTEXT_GROUP_SELECTED_ITEM_RESTART     = 18;
  private final static int CONTEXT_GROUP_SELECTED_ITEM_DOWNLOAD_AND_PLAY = 11;
  private final static int CONTEXT_GROUP_SELECTED_ITEM_DOWNLOAD    = 12;
  private final static int CONTEXT_GROUP_SELECTED_ITEM_CANCEL_DOWNLOAD = 13;
  private final static int CONTEXT_GROUP_SELECTED_ITEM_DELETE      = 19;

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio39476_activity_title);
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must exist before onStart registers receivers with it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio39476_activity_title);
    // Inflate audio controls
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    // The controls layout is inflated into the stub with NO_ID as the inflated id, so the inflated
    // root keeps the id from its own layout rather than one set on the stub; a null result hides
    // the stub.
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      View view = viewStub.inflate();
      if (view == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
    // Init player buttons
    if (playButton == null) {
      // Buttons are cached in fields; setPlayButtonsVisible looks them up again if they are still
      // null.
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }
    // Setup RecyclerView
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // The recycler view is used without a null check here and in playTrackAt, updateControls and
    // the receivers, so the layout must provide it.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Restore saved instance state
    boolean gettingTrackInfo = false;
    // Restores track info, status text and flags written by onSaveInstanceState; a saved pending
    // item marks a track info fetch that was still running.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadPageUrl = savedInstanceState.getString("LastBad7Html");
      pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingAudioItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // Restore status text
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Launch extras are read only on first creation, so the autoplay index is not reapplied after
    // recreation.
    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Determine if playlist is expandable, get playlist
    pendingAutoRefresh = false;
    // If the playlist manager is idle, this activity decides now how to obtain the playlist;
    // otherwise it waits for the running load or expand to broadcast its result to
    // PlaylistManagerReceiver.
    if (!Audio39476_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio39476_track_types, R.array.Audio39476_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // Load the saved playlist if it's not too old
        long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ? 0L : PLAYLIST_MAX_AGE_MILLISECS;
        // Expandable playlists come from the saved file; a zero maximum age is passed while track
        // info is shown or being fetched, otherwise 24 hours. The answer comes back as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        loadPlaylist(maxAgeMillis);
      } else {
        // Non-expandable playlists are built synchronously from the file, title, description and
        // type arrays with the saved shuffle and repeat modes, and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio39476/playlist_342287_214224_39476";
        expander = expander.addTracks(this, R.array.Audio39476_track_files, R.array.Audio39476_track_titles,
            R.array.Audio39476_track_descriptions, R.array.Audio39476_track_types);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName(); // Set playlist identifier
        playlist = expander.build();
        updateAdapter();
      }
    }
    else {
      // On recreation playlistExpandable and needRefresh already came from the bundle; only a
      // fresh start recomputes them. A running expansion restarts the refresh animation, which
      // waits for the menu if needed.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio39476_track_types, R.array.Audio39476_track_files);
        needRefresh = playlistExpandable;
      }
      if (Audio39476_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    int audioType = AudioManager.STREAM_MUSIC;
    setVolumeControlStream(audioType);

    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // The current display rotation is recorded in lastRotation.
    final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // Set theme colors
    applyThemeColors(-1);
  }

  // A color of -1 takes the tint from the toolbar theme
  private void applyThemeColors(int color) {
    // When the toolbar theme attribute resolves to 0, tintColor keeps its previous value.
    if (color == -1) {
      int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarThemeResId));
      }
    }
    else {
      tintColor = color;
    }
    // The secondary tint starts equal to the primary and is replaced by the theme's secondary text
    // color when a toolbar theme exists.
    secondaryTintColor = tintColor;
    int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      secondaryTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, toolbarThemeResId),
          tintColor);
    }
    // Update colors on content widgets
    ImageView imageView = (ImageView)findViewById(R.id.play);
    // The primary tint goes on play, pause, previous, next, the title and both time labels; the
    // shuffle and repeat indicators get the secondary tint, which updateShuffleIndicator and
    // updateRepeatIndicator also use to show a mode that is off.
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
  }

  /**
   * A background of -1 leaves the controls background unchanged; the text color is then applied
   * through the one-argument overload, where -1 again means use the toolbar theme.
   */
  @Override
  protected final void applyThemeColors(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
      toolbarBackgroundColor = backgroundColor;
      // Update music controller background color
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarBackgroundColor);
      }
    }
    applyThemeColors(textColor);
  }

  /**
   * Lowercases the first five characters of the simple class name and appends _event; for
   * Audio39476 that gives audio_event.
   */
  private static String getEventPrefix() {
    return Audio39476.class.getSimpleName().substring(0, 5).toLowerCase() + "_event";
  }

  @Override
  protected void onStart() {
    super.onStart();
    // See which player the user has currently selected
    playerType = PodcastPreferences.getPlayerType(this);
    // Bind to service if not already bound and not connecting
    if (!serviceBound && !bindRequested) {
      // Binding uses the START action with player type 0, and BIND_AUTO_CREATE creates the service
      // if it is not running; bindRequested covers the window until onServiceConnected runs.
      bindRequested = true;
      Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start unless it is still bound; onStop unbinds it.
    if (!cacheServiceBound)
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    // Create receivers
    if (audioServiceReceiver == null) {
      // Each receiver is created and registered only when its field is null; onStop unregisters
      // and nulls them, so one registration exists per visible period.
      IntentFilter audioServiceFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter playlistManagerFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39476.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39476.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39476.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
      }
    }
    // Sets the control state before the service connects; onServiceConnected repeats this once the
    // service is known.
    updateControls();
  }

  @Override
  protected void onRestart() {
    // Only expandable playlists react to a restart: an EXPANDED status from the manager triggers a
    // fresh expansion and skips loading, a SAVED status reloads the file with the 24 hour limit,
    // and any other status leaves things as they are.
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio39476_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
    // List position, player state and current track are written on every pause, before a possible
    // stop or destruction.
    savePlaylistState();
    retainingInstance = false;
  }

  @Override
  public final void reloadAds() {
    super.reloadAds();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Save playlist file if not already being done
    if (playlistExpandable && !Audio39476_PlaylistManager.isSavingOrExpanding(this)) {
      // The playlist file is written only when the manager is not already saving or expanding.
      savePlaylist();
    }
    // Interrupt cache sync
    if (cacheSyncTask != null) {
      // Cancelling makes the background loop stop at its next isCancelled check and keeps
      // onPostExecute from redrawing the list.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbind from service
    if (serviceBound) {
      // bindRequested is cleared with serviceBound so the next onStart binds again.
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // onServiceDisconnected is not called for a normal unbind, so the bound flags are cleared here
    // by hand.
    if (cacheServiceBound)
      unbindService(cacheServiceConnection);
    cacheServiceBound = false;
    // Unregister broadcast receivers
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Dropping the cached title view makes updateControls treat the title as unset next time and
    // take it from the service; updateControls also looks the seek bar up again.
    trackTitleView = null;
    seekBar = null;
    // Also clears progressWhenReady, so no animation starts when the menu is next created.
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    // Cancel info task
    if (infoTask != null) {
      // Cancels any running info task, then drops the pending item and service reference and stops
      // the blink timer before the base teardown.
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingAudioItem = null;
    audioService = null;
    blinkHelper.stop();
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending item is stored only when present, so a restored bundle otherwise returns null
    // for it; the dialog scroll position is captured only while the info dialog is showing.
    if (pendingAudioItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingAudioItem);
    }
    outState.putString("LastBad7Html", lastBadPageUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  // Asks the playlist manager to expand the track resources into a playlist and save it
  private void expandPlaylist() {
    // Seeds the manager's current playlist with one built without tracks but carrying path, modes
    // and owner name, then starts the EXPAND action with the ids of the four track arrays. The
    // manager is told to save after expanding, and PLAYLIST_EXPANDED or ERROR comes back to
    // PlaylistManagerReceiver.
    int type;
    Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39476.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio39476_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio39476/playlist_342287_214224_39476";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName(); // Set playlist identifier
    Audio39476_PlaylistManager.setCurrentPlaylist(expander.build());
    type = R.array.Audio39476_track_files;
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", type);
    type = R.array.Audio39476_track_titles;
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", type);
    type = R.array.Audio39476_track_descriptions;
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", type);
    type = R.array.Audio39476_track_types;
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", type);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39476_playlist.json");
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
   * saved first visible row and consumes any pending autoplay, mirroring onServiceConnected so
   * whichever of the two first has both a playlist and a service starts playback.
   */
  private void updateAdapter() {
    // RecyclerView not available
    if (recyclerView == null) {
      return;
    }
    // Set up adapter
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(
          this, this, this, playlist,
          R.layout.audio_list_row_audio39476
      );
      recyclerView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Scroll to last shown position
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    // listIndex is the first fully visible row saved by savePlaylistState, or 0 when none was
    // saved.
    if (prefs != null) {
      int firstVisibleIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisibleIndex);
      }
    }
    // Start playing playlist
    if (playlist != null && audioService != null) {
      // Same rule as on service connection: play only if the service is stopped or paused on
      // another list. Example: a pending auto-refresh with the service playing this list leaves
      // playback alone but still clears the flag below.
      if (autoPlayTrackIndex >= 0) {
        boolean onServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !onServicePlaylist)) {
          playTrackAt(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      }
      else if (pendingAutoRefresh) {
        // Play first track when content is received
        boolean onServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !onServicePlaylist)) {
          playTrackAt(0);
        }
      }
      else {
        // Neither autoplay nor auto-refresh is pending, so the flag is left untouched.
        return;
      }
      pendingAutoRefresh = false;
    }
  }

  @Override
  public final void onTrackClick(int position) {
    // Negative positions, such as the -1 a RecyclerView reports for no position, are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventPrefix();
    getString(R.string.Audio39476_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio39476");
  }

  /**
   * The playlist cursor moves before the row is fetched from the adapter at the same index; if
   * there is no adapter or no row there, the method stops with the cursor already moved and the
   * service untouched.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    // Retrieve track from adapter
    AudioItem item;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(index);
    }
    else {
      item = null;
    }
    if (item == null) {
      return;
    }
    // The service gets this playlist and a fresh start, then a play intent carrying the index; the
    // title view is dropped so updateControls takes the new title from the service. An unbound
    // service is bound with the same play intent.
    if (audioService != null) {
      // Update service playlist
      audioService.setPlaylist(playlist);
      // Don't resume from saved state
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      // Bind to service if not already bound
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateControls();
      }
    }
  }

  /**
   * A named preferences file for the shuffle and repeat modes, separate from the activity
   * preferences that hold list position and player state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies the mode to service, playlist and indicator, then persists its enum name with a
   * synchronous commit. Menu choices pass null text, so only the indicator button shows a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String text) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    // Save setting
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * Turning shuffle on reshuffles this playlist; the service copy is also reshuffled unless
   * hasSameOrder reports it already matches, or whenever this activity has no playlist. The mode
   * is then saved the same way as the repeat mode.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // Set shuffle order in service playlist as well
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    // Save setting
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * Reads the saved enum name with OFF as default; Enum.valueOf throws IllegalArgumentException
   * for a stored name that is not a RepeatMode. The playlist, service and OFF fallbacks apply only
   * when no preferences object comes back.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    // Use value from playlist or service if no saved value found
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
   * Same lookup as getRepeatMode with SEQUENTIAL as the default and the shuffle mode as stored
   * value.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    // Use value from playlist or service if no saved value found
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
   * Saves the first completely visible row, storing 0 when the layout manager reports -1 because
   * no row is fully visible, plus the player state name and current index when a playlist exists.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      // Save list position to preferences
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Inflates the list menu, then keeps or removes the share and refresh items; a refresh animation
   * requested earlier starts here because the refresh item now exists. Menu creation finishes in
   * the base class's createOptionsMenu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Configure share action on toolbar
    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // Configure refresh action on toolbar
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Start animation if it was requested before the menu existed
      if (progressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Each time the menu opens, checks the submenu entry that matches the saved shuffle and repeat
   * modes; any repeat mode other than one track or all tracks maps to the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        item = sub.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        int itemId;
        switch (getRepeatMode()) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            itemId = R.id.repeat_mode_off;
        }
        item = sub.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * result starts true and is set false for unhandled items and for repeat choices without a
   * playlist; the shuffle choices also leave it false after applying the mode, so the base class
   * sees those items as well.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Assume item is handled here until otherwise proven
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
      {
        // The list position is saved before the expansion replaces the playlist, so updateAdapter
        // can scroll back to it.
        savePlaylistState();
        expandPlaylist();
        getEventPrefix();
        getString(R.string.Audio39476_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio39476");
        Analytics.trackEvent("Audio", "Refresh", null);
      }
      break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else {
          result = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else {
          result = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else {
          result = false;
        }
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        result = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.share:
      {
        // Share text priority: the service's now playing text unless it is the no_track string,
        // plus the uri of a remote item; then the playlist's current item; then a label from
        // AudioLabels. Example: a local item playing with now playing text T gives listening_to
        // formatted with T and no uri.
        String shareText = "";
        // Use the currently playing item if there is one
        if (audioService != null && audioService.hasTrack()) {
          String text = audioService.getNowPlayingText();
          if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, text);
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
          shareText = getNowPlayingText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          final int resId = R.string.listening_to;
          final String label = AudioLabels.getLabel(this, lastTrackIndex);
          shareText = getString(resId, label);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
      }
      break;
      default:
        // Item not handled
        result = false;
    }
    return result || super.onOptionsItemSelected(item);
  }

  /**
   * True only when the service holds the same list as this activity; most UI updates are gated on
   * it because the service may be playing another playlist.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Only valid indexes get a menu. Each entry uses its group id for the action and the track index
   * as item id, which onContextItemSelected decodes.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtones only make sense on devices with telephony
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(CONTEXT_GROUP_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(CONTEXT_GROUP_SET_AS_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(CONTEXT_GROUP_SET_AS_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * An item id of -1 carries no track index and goes to the base class, as do unknown groups;
   * every handled group returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index != -1) {
      final int groupId = item.getGroupId();
      Intent intent;
      switch (groupId) {
        case CONTEXT_GROUP_TRACK_INFO:
        {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              // The item is parked in pendingAudioItem and the progress dialog shown;
              // onPrepareDialog then starts the matching fetch task.
              pendingAudioItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        }
        break;
        // The write-settings permission comes first: with it the flow goes straight to the storage
        // permission; without it the system settings screen opens and onActivityResult resumes
        // with the same code and index.
        case CONTEXT_GROUP_SET_AS_RINGTONE:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(REQUEST_CODE_SAVE_RINGTONE, index);
            }
            else {
              requestWriteSettings(REQUEST_CODE_SAVE_RINGTONE, index);
            }
          }
          break;
        case CONTEXT_GROUP_SET_AS_NOTIFICATION_SOUND:
          if (notificationSoundEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(REQUEST_CODE_SAVE_NOTIFICATION, index);
            }
            else {
              requestWriteSettings(REQUEST_CODE_SAVE_NOTIFICATION, index);
            }
          }
          break;
        case CONTEXT_GROUP_SET_AS_ALARM_SOUND:
          if (alarmSoundEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(REQUEST_CODE_SAVE_ALARM, index);
            }
            else {
              requestWriteSettings(REQUEST_CODE_SAVE_ALARM, index);
            }
          }
          break;
        case CONTEXT_GROUP_SHARE:
          if (shareEnabled) {
            intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                String shareText = getNowPlayingText(audioItem);
                if (shareText.length() == 0) {
                  int resId = R.string.listening_to;
                  String audioPrefix = AudioLabels.getLabel(this, lastTrackIndex);
                  shareText = getString(resId, audioPrefix);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
              }
              else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case CONTEXT_GROUP_SELECTED_ITEM_DOWNLOAD_AND_PLAY:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // A fresh request code from IdGenerator keeps this PendingIntent apart from earlier
              // ones, since PendingIntent matching ignores extras and would otherwise hand back an
              // existing intent with its old track data.
              int requestCode = IdGenerator.next();
              Playlist currentPlaylist = playlist;
              String title = audioItem.title;
              // The play intent carries the track index, player type 0, playlist id, manager
              // prefix and an optional title, so the service can find the track when the
              // download's autoplay fires.
              Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
                  null, this, AudioService.class);
              playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
              playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio39476_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
              }
              // Lets the service reload the playlist when it starts playing
              Intent loadIntent = Audio39476_PlaylistManager.createLoadIntent(this, "Audio39476_playlist.json");
              playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              // A null PendingIntent shows the unable-to-start toast and skips the download.
              PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (playPendingIntent != null) {
                // A bound cache service is called directly; otherwise the same download is
                // requested by starting AudioCacheService with the DOWNLOAD action, the uri and
                // the autoplay pending intent.
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                }
                else {
                  intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                  intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(intent);
                }
                getEventPrefix();
                getString(R.string.Audio39476_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39476");
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case CONTEXT_GROUP_SELECTED_ITEM_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.downloadUrl(audioItem.uri);
              }
              else {
                intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case CONTEXT_GROUP_SELECTED_ITEM_CANCEL_DOWNLOAD:
          // Cancelling needs the bound cache service; without a binding the request is dropped
          // silently.
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case CONTEXT_GROUP_SELECTED_ITEM_PLAY:
        case CONTEXT_GROUP_SELECTED_ITEM_RESUME:
          playTrackAt(index);
          getEventPrefix();
          getString(R.string.Audio39476_activity_title);
          Analytics.trackEvent("Audio", "Play", "Audio39476");
          break;
        case CONTEXT_GROUP_SELECTED_ITEM_PAUSE:
          // Pause and stop act only when the service plays this list and the chosen row is its
          // current track.
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        case CONTEXT_GROUP_SELECTED_ITEM_STOP:
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        case CONTEXT_GROUP_SELECTED_ITEM_RESTART:
          if (audioService != null && playlist != null) {
            boolean restarted = false;
            // Restarting the current track seeks the player to 0 and clears its stored progress;
            // for any other track only the cached progress is reset, which needs the cache
            // service. The rows are redrawn when either happened.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(index), 0);
              }
              restarted = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(index), 0);
              restarted = true;
            }
            if (restarted) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case CONTEXT_GROUP_SELECTED_ITEM_DELETE:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCached(audioItem.uri);
              }
              else {
                intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          // Otherwise, let superclass handle it
          return super.onContextItemSelected(item);
      }
      // Indicate that we handled click
      return true;
    }
    else {
      // Indicate that we did not handle click
      return super.onContextItemSelected(item);
    }
  }

  /**
   * Records the action and track first so the dialog buttons and onRequestPermissionsResult can
   * find them. With storage permission already granted the action runs at once; otherwise a
   * rationale dialog or the system prompt follows.
   */
  private void requestStoragePermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    boolean hasPermission = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED;
    if (!hasPermission) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain why the permission is needed before asking again
        String text = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                // The request uses the stored code, so onRequestPermissionsResult dispatches on
                // the same action.
                ActivityCompat.requestPermissions(Audio39476.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showPermissionDialog(text, listener, cancelListener);
      }
      else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    }
    else {
      switch (requestCode) {
        case REQUEST_CODE_SAVE_RINGTONE:
        {
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case REQUEST_CODE_SAVE_NOTIFICATION:
        {
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case REQUEST_CODE_SAVE_ALARM:
        {
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * One listener serves both buttons and decides by its which argument; back or outside-touch
   * cancellation goes to the cancel listener.
   */
  private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Acts on pendingTrackIndex saved by requestStoragePermission, since the callback returns only
   * the request code; pending state is cleared afterwards for every code, including those passed
   * to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE_SAVE_RINGTONE:
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;
      case REQUEST_CODE_SAVE_NOTIFICATION:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;
      case REQUEST_CODE_SAVE_ALARM:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
      }
      break;
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Keeps the pending code and track for the return trip; OK opens the system page that grants
   * write-settings access to this package, and the answer arrives in onActivityResult under
   * REQUEST_CODE_WRITE_SETTINGS.
   */
  private void requestWriteSettings(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    String text = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
          }
          break;
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showPermissionDialog(text, listener, cancelListener);
  }

  private boolean canWriteSettings() {
    boolean result;
    // Before API 23 write-settings access needs no runtime grant, so true is returned.
    if (Build.VERSION.SDK_INT >= 23) {
      result = Settings.System.canWrite(this);
    }
    else {
      result = true;
    }
    return result;
  }

  // Entry point for the track info callbacks
  static void onTrackInfoReady(Audio39476 activity, AudioItem audioItem, StreamMetadata metadata) {
    // Forwards to showTrackInfo, which posts the dialog work to the main thread.
    activity.showTrackInfo(audioItem, metadata);
  }

  private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
    // Task and pending item are cleared at once on the calling thread; the UI work is posted to
    // the main-thread handler so it runs on the UI thread whichever thread calls this.
    infoTask = null;
    pendingAudioItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // Update track info strings and show dialog
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String trackTitle = audioItem.title;
          // Real metadata, neither null nor the empty instance, adds the stream's song title two
          // line breaks below the track title and builds the status block. Example: track title
          // Track A and song Song B give Track A, a blank line, then Song B; an empty song title
          // keeps Track A alone.
          if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = trackTitle + newline + newline + metadata.getSongTitle();
            }
            else {
              trackInfoTitle = trackTitle;
            }
            // A nonzero status reads as online, zero as offline.
            String status =
                metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast =
                status +
                newline +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                newline +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                newline +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                newline +
                getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          else {
            trackInfoTitle = trackTitle;
            trackInfoShoutcast = "";
          }
          // No other metadata fields are supported
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          // Scroll returns to the top for each newly fetched track; onSaveInstanceState captures
          // it while the dialog shows and onPrepareDialog reapplies it after layout.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          // The analytics label depends on whether the uri differs from lastBadPageUrl.
          boolean valid = isNewPageUrl(audioItem.uri);
          if (valid) {
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
          }
          else {
            Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
          }
        }
      });
    }
  }

  /**
   * False for a null url or one equal to lastBadPageUrl; while lastBadPageUrl is null, every
   * non-null url counts as new.
   */
  private boolean isNewPageUrl(String url) {
    return url != null && !url.equals(lastBadPageUrl);
  }

  /**
   * Managed dialog factory: runs once per id until removeDialog discards the dialog, after which
   * the next showDialog builds it again.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Track info dialog showing all metadata
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        // Both the OK button and a cancel clear showingTrackInfo, so a later save does not record
        // the dialog as open.
        dialog = new AlertDialog.Builder(this)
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
      case DIALOG_GETTING_TRACK_INFO:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling while a task runs stops the task, forgets the pending item and removes the
        // dialog, so the next request builds and prepares a new one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingAudioItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
      }
      break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      // Each optional section shows its heading, line view and text only when its string is
      // non-empty and is GONE otherwise; an empty title falls back to the track_has_no_title
      // string.
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleText.setText(trackInfoTitle);
            }
            else {
              String untitledText = getString(R.string.track_has_no_title);
              titleText.setText(untitledText);
            }
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
          }
          else {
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
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
          }
          else {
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
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
          }
          else {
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
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
          }
          else {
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
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
              // Restore text scroll position
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              // The scroll is posted so it runs after the dialog has laid out its text.
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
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
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      // Every show of the progress dialog starts a fetch, including the automatic re-show of
      // managed dialogs after recreation, which is why pendingAudioItem is kept in the bundle.
      case DIALOG_GETTING_TRACK_INFO:
      {
        AudioItem audioItem = pendingAudioItem;
        if (audioItem != null) {
          // Live streams fetch remote metadata unless their uri matches lastBadPageUrl, in which
          // case info is shown at once with empty metadata.
          if (audioItem.type.isLiveStream()) {
            if (isNewPageUrl(audioItem.uri)) {
              pendingAudioItem = audioItem;
              MetadataFetchTask metadataTask = new MetadataFetchTask(new RemoteMetadataDelegate(this, audioItem));
              infoTask = metadataTask;
              metadataTask.execute(new String[] { audioItem.uri });
            }
            else {
              showTrackInfo(audioItem, StreamMetadata.empty());
            }
            break;
          }
          // Other tracks read local metadata through one delegate: assets through an
          // AssetFileDescriptor, anything else by uri through FileMetadataTask.
          pendingAudioItem = audioItem;
          LocalInfoDelegate delegate = new LocalInfoDelegate(this, audioItem);
          if (audioItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(delegate);
            infoTask = assetTask;
            try {
              String fullPath = audioItem.uri;
              // Without a playlist no folder is prefixed. Example:
              // folder "audio" and uri "a.mp3" open the asset "audio/a.mp3".
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                fullPath = folder + "/" + fullPath;
              }
              // openFd throws IOException for a missing asset and for one stored compressed in the
              // package; the catch clears the task state and posts AssetOpenFailedRunnable.
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
            }
            catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingAudioItem = null;
              if (handler != null) {
                handler.post(new AssetOpenFailedRunnable(this, audioItem));
              }
            }
            break;
          }
          FileMetadataTask fileTask = new FileMetadataTask(delegate);
          infoTask = fileTask;
          fileTask.execute(new String[] { audioItem.uri });
        }
        else {
          // With no pending item there is nothing to fetch; MissingTrackInfoRunnable is posted and
          // the case is sent to analytics.
          if (handler != null) {
            handler.post(new MissingTrackInfoRunnable(this));
          }
          Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
      }
      break;
    }
  }

  // Handle return from the write settings screen
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // On return from the write-settings screen the permission is checked again: granted resumes
    // the saved action at the storage permission step, refused clears the pending state. super
    // runs for every request code.
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        // Retry saving audio file
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager =
        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void setAsRingtone(int index, int type) {
    // Requires mounted external storage, a playlist and a valid index. Live streams are refused,
    // and the ringtone type also needs telephony while notification and alarm sounds do not; the
    // item, playlist folder and type go to SetRingtoneService.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
          else {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    }
    else {
      String toastString = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
      Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
    }
  }

  private String getTypeName(int type) {
    String typeId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        typeId = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeId = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeId = getString(R.string.alarm_sound);
        break;
      default:
        // Only the three RingtoneManager types used by this class have names; any other value
        // throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeId;
  }

  /**
   * Builds title (album, artist, year) from the non-empty parts only, appends the uri after a
   * space for remote items, falls back to the bare uri without a title, and formats the result
   * into listening_to. Example: title T, artist A, year Y and no album give T (A, Y).
   */
  private String getNowPlayingText(AudioItem audioItem) {
    String shareString = "";
    if (audioItem != null) {
      String value = audioItem.title;
      if (value != null && value.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          shareString = value + " (";
          if (hasAlbum) {
            shareString += album;
            if (hasArtist) {
              shareString += ", " + artist;
            }
            if (hasYear) {
              shareString += ", " + year;
            }
          }
          else if (hasArtist) {
            shareString += artist;
            if (hasYear) {
              shareString += ", " + year;
            }
          }
          else if (hasYear) {
            shareString += year;
          }
          shareString += ")";
        }
        else {
          shareString = value;
        }
        if (audioItem.isRemote()) {
          if (shareString.length() > 0) {
            shareString += " ";
          }
          shareString += audioItem.uri;
        }
      }
      else {
        // Untitled items use the uri alone, with no remote check; a null item leaves the text
        // empty before formatting.
        if (audioItem.uri != null && audioItem.uri.length() > 0) {
          shareString += audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, shareString);
  }

  /**
   * Dispatches transport and indicator buttons by view id; play, pause and stop go to the service,
   * while previous and next move only the local cursor when the service is not on this list.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int resId = view.getId();
      if (resId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist); // Update service playlist
          audioService.startPosition = 0; // Don't resume from saved state
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Play starts at the playlist's current index, or 0 without a playlist, from the
          // beginning of the track.
          int index = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
          intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventPrefix();
          getString(R.string.Audio39476_activity_title);
          Analytics.trackEvent("Audio", "Play", "Audio39476");
        }
      }
      else if (resId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (resId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (resId == R.id.prev) {
        if (isPlayingPlaylist()) {
          // Send prev intent to service
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          // With the service on another list, previous and next only move this playlist's cursor
          // and redraw the rows; nothing starts playing.
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      }
      else if (resId == R.id.next) {
        if (isPlayingPlaylist()) {
          // Send next intent to service
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
          playlist.next(reason);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      }
      else if (resId == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          int stringId = R.string.audio_shuffle_is_on;
          setPlaylistMode(shuffleMode, getString(stringId));
        }
        else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          int stringId = R.string.audio_shuffle_is_off;
          setPlaylistMode(shuffleMode, getString(stringId));
        }
      }
      else if (resId == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
            mode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(mode, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            mode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(mode, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            mode = Playlist.RepeatMode.OFF;
            setRepeatMode(mode, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise records the request for
   * onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    }
    else {
      // Start once the menu item exists
      progressWhenReady = true;
    }
  }

  /**
   * Collapses the refresh action view if present and always drops any pending start request.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Looks up the seek bar each time, since onStop drops it. While the service plays this list it
   * sets duration, position, times and title, starts the one-second updater when playing and
   * attaches a seek listener; otherwise every control is reset and the rows redrawn.
   */
  private void updateControls() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // Update title from service if not set yet
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            // The title is taken from the service only when it was never set, was dropped in
            // onStop or still shows no_track, so a newer broadcast title is not overwritten.
            setTrackTitle(audioService.getNowPlayingText());
          }
          // A position or duration of -1 is shown as 0:00.
          int currentTime = audioService.getPosition();
          if (currentTime != -1) {
            seekBar.setProgress(currentTime);
            setCurrentTime(TimeFormatter.format(currentTime));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int totalTime = audioService.getDuration();
          if (totalTime != -1) {
            setTotalTime(TimeFormatter.format(totalTime));
          }
          else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // The listener seeks only for user drags and only while the service still plays this list;
        // the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {
          }
        });
        // The pause button shows while the service is playing this list, the play button
        // otherwise.
        setPlayButtonsVisible(audioService.isPlaying());
      }
      else {
        // Disable seek bar if not playing this playlist
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayButtonsVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * True only with a bound cache service and a non-empty name whose resolved path exists on disk.
   */
  private boolean cachedFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  // Hands the service the given playlist, keeping the current track if both describe the same list
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Hands newPlaylist to the service. If the service already holds a list that is neither equal
    // to the playlist field, which callers have already set to newPlaylist, nor the same list, the
    // method returns and the service keeps its own.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        if (!servicePlaylist.isEqualTo((Object)playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keeps the service's current track. Example: the service index is 5 but the item there
          // is not the playing one, and the playing item is found at 7 in the new list, so the new
          // list's index becomes 7; found neither by item nor by uri gives -1, which is not valid
          // and leaves the index unchanged.
          int trackIndex = servicePlaylist.getCurrentIndex();
          if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            // Match by item, then by URI
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              trackIndex = newPlaylist.indexOf(serviceItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
              }
            }
            else {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The new playlist inherits the service's playback state whenever the service already had
        // a playlist.
        newPlaylist.playerState = audioService.getState();
      }
      // startPosition 0 makes the next play start from the beginning of the track.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Mirrors service broadcasts into the controls, ignoring all of them unless the service holds
   * this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
        String value = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
        // Preparing shows the pause button and resets the time; Stopped resets and clears the
        // title; Playing refreshes all controls; Paused shows the play button and starts blinking.
        // The rows are redrawn after every state change.
        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayButtonsVisible(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            setPlayButtonsVisible(false);
            stopBlinking();
            // A stopped player clears the title to an empty string unless it already shows
            // no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateControls();
            setPlayButtonsVisible(true);
            stopBlinking();
            break;
          case Paused:
            setPlayButtonsVisible(false);
            if (blinkHelper != null) {
              blinkHelper.start();
            }
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are applied only while the seek bar is known; onStop drops it until
        // updateControls finds it again.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; non-empty text is blanked while the service is stopped and
        // the title is not no_track, keeping the title cleared by the Stopped state.
        if (text != null && text.length() != 0) {
          // Keep the title cleared while stopped
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      }
      else if (!"com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)
          && "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
        // Error broadcasts put their message in the title area; TRACK_CHANGED is received but has
        // no branch of its own.
        String errorMessage = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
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
        // Do nothing
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action)) {
        // Do nothing
      }
    }
  }

  // Updates the list when the playlist manager has loaded or expanded the playlist
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces this one with the
     * saved modes, is synced to the service and shown; a missing saved playlist triggers an
     * expansion; an expansion error stops the refresh animation.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean updateServicePlaylist;
      if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so it compares the service's list with
        // the old one: true when a service exists and holds no list or the same list. Example: no
        // service gives false, and a service playing another list gives false.
        updateServicePlaylist = !(audioService == null
            || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Audio39476_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateAdapter();
          updateShuffleIndicator(getPlaylistMode());
          updateRepeatIndicator(getRepeatMode());
          // A loaded playlist is written back to file right away; expanded ones are not, because
          // the expand request already asked the manager to save after expanding.
          savePlaylist();
          if (updateServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateControls();
          if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkHelper != null) {
              blinkHelper.start();
            }
          }
        }
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The manager could not load the saved file, so the track resources are expanded instead.
        expandPlaylist();
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        updateServicePlaylist = !(audioService == null
            || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist expandedPlaylist = Audio39476_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateAdapter();
          updateShuffleIndicator(getPlaylistMode());
          updateRepeatIndicator(getRepeatMode());
          if (updateServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The animation stops whether or not a playlist came back.
        stopRefreshAnimation();
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do here
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39476.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only an expansion error needs action here, since it would otherwise leave the refresh
        // animation running; PlaylistStatus.valueOf throws for a name it does not know.
        String value = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
        if (value != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(value);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * SEQUENTIAL resets the shuffle icon and dims it with the secondary tint; SHUFFLE keeps the
   * current icon and uses the full tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * OFF and unknown modes show the plain repeat icon with the secondary tint, ALL_TRACKS the same
   * icon with the full tint, and ONE_TRACK the repeat-one icon with the full tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (mode) {
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * One Toast is reused, so quick toggles replace its text instead of stacking new toasts.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * The time labels and title are looked up once and cached; of these, only the title view is
   * dropped in onStop.
   */
  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * statusText is updated even when the view cannot be found, so later comparisons and the saved
   * state still see the latest text.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = ((android.widget.TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  // Stop blinking timer if running
  private void stopBlinking() {
    // Leaves the current time label visible whichever phase the blink was in when stopped.
    if (blinkHelper != null && currentTimeView != null) {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Asks the manager to load Audio39476_playlist.json no older than maxAgeMillis; PLAYLIST_LOADED
   * or PLAYLIST_NOT_LOADED comes back through PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39476.PlaylistManager.action.LOAD",
        null, this, Audio39476_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39476_playlist.json");
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The playlist is placed in the manager's shared slot before the SAVE action starts, since the
   * intent names only the file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39476.PlaylistManager.action.SAVE",
        null, this, Audio39476_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39476_playlist.json");
    Audio39476_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * The argument means playing: pause shows and play hides only when it is true and the service
   * holds this list; in every other case play shows and pause hides.
   */
  private void setPlayButtonsVisible(boolean enabled) {
    boolean visible;
    if (enabled && isPlayingPlaylist()) {
      visible = true;
    }
    else {
      visible = false;
    }
    // Set play button visibility
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (visible) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    // Set pause button visibility
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (visible) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected void onUserLeaveHint() {
  }

  // Checks the cache state of every playlist item against the files and the player
  final class CacheSyncTask extends AsyncTask {
    /**
     * Activity whose playlist and services the task reads; doInBackground dereferences it, so it
     * must be set before the task executes.
     */
    Audio39476 activity;

    /**
     * Redraws the rows only when the background pass changed something and the task was not
     * cancelled.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the player;
     * runs off the main thread, reads the activity's fields directly and returns whether any
     * record changed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        // The cache and auto-download settings are read once per pass.
        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // The current item is the service's only while it plays this list; otherwise
          // AudioItem.empty() is compared with each row instead.
          AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // The loop checks isCancelled on every item, so the cancel in onStop ends the pass
          // early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if (activity.audioCacheService.containsItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // A record marked cached loses that mark when caching is disabled or its file is
                // gone; a DOWNLOADED record not yet marked becomes cached if its file exists and
                // otherwise falls back to NONE.
                if (cacheItem.cached) {
                  if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setSaved(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setSaved(uri, true);
                  } else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading when auto-download is on and the item is
                // downloadable and not live; a PLAYING or STREAMING record that is not the current
                // item of a list the service plays is set to STOPPED.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.downloadUrl(audioItem.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item takes its state from the player: STREAMING or PLAYING while
              // playing, PAUSED while paused; in any other player state the item is skipped
              // without marking a change.
              if (playingThis && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        } else {
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (activity.audioCacheService.containsItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setSaved(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setSaved(uri, true);
                  } else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      // Boxed so onPostExecute can cast it back to Boolean.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }
  }
}
