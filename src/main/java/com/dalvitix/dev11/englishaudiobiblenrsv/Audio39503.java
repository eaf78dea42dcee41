/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView and drives playback through a
 * bound AudioService, while an AudioCacheService keeps track of downloaded copies. A playlist made
 * directly from resource arrays is built in onCreate. An expandable playlist is requested from
 * Audio39503_PlaylistManager, whose load, expand and error broadcasts reach
 * PlaylistManagerReceiver and replace the playlist field. onStart binds both services and
 * registers three local receivers, and onStop saves, unbinds and unregisters them, so broadcasts
 * reach the screen only between those two calls. When the player connects, the activity and
 * service playlists are reconciled and any pending auto-play runs; after that AudioServiceReceiver
 * keeps the seek bar, times, title and play/pause buttons in step with the service.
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

public class Audio39503 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener
{
  /**
   * Set by cacheConnection when the cache service connects, and cleared on disconnect and in
   * onStop. onStart binds the cache service only while this is false.
   */
  private boolean cacheServiceBound;
  private static boolean firstLaunch = true;
  /**
   * True while the track-info dialog (id 2) should be showing. showTrackInfo sets it, and the
   * dialog's OK and cancel handlers clear it. It is saved in the bundle, and onCreate uses it to
   * ask for a playlist load with a max age of 0.
   */
  boolean showingTrackInfo;
  private String statusText;
  /**
   * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the dialog's scroll
   * view, and onPrepareDialog reapplies it after layout, so the description keeps its place across
   * recreation.
   */
  int trackInfoScrollY;
  /**
   * This field and the five below hold the text onPrepareDialog shows in the track-info dialog. A
   * null or empty value hides that section's heading, divider and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Uri of the live stream whose last metadata fetch returned null. hasNewInfoPage compares
   * against it, so asking again for the same stream shows empty metadata at once instead of
   * fetching again.
   */
  volatile String lastInvalidInfoPage;
  /**
   * Item whose info is being fetched for the progress dialog. It is non-null from the context-menu
   * choice until showTrackInfo runs. A non-null value in a saved bundle makes onCreate treat track
   * info as pending.
   */
  AudioItem gettingTrackItem;
  /**
   * Passed to AudioLabels.getLabel to build fallback share text when no other text is found; it
   * starts at -1.
   */
  int currentIndex = -1;
  /**
   * When set and no explicit auto-play index exists, onServiceConnected or refreshPlaylistView
   * plays track 0 and then clears it.
   */
  private boolean autoPlayPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
   */
  private boolean retainingInstance;
  /**
   * Refresh action item, found in onCreateOptionsMenu only when needRefreshAction holds. While it
   * is null, showRefreshAction records the request in startProgressWhenReady instead of expanding
   * the action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh-progress request made before the options menu existed. onCreateOptionsMenu
   * replays it once the refresh item is found, and it is kept in the saved bundle.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh item stays in the options menu. It is true for expandable
   * playlists and is saved in the bundle.
   */
  private boolean needRefreshAction;
  private AudioService audioService;
  private CacheUpdateTask cacheUpdateTask;
  /**
   * This field and the next carry a ringtone request across the permission dialogs and the system
   * settings screen. Here the type is the context-menu group (1, 2 or 3), and -1 means nothing is
   * pending.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showStatusToast, so quick taps on the mode buttons replace its text
   * instead of stacking toasts.
   */
  private Toast statusToast = null;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private int backgroundColor;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private AudioCacheService audioCacheService;
  /**
   * The player connection sets and clears serviceBound. bindRequested stops onStart from calling
   * bindService again between the request and the connection callback. onStop clears both after
   * unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * True when the track arrays must be expanded or loaded through the playlist manager service
   * instead of being built inline in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * These five flags decide which context-menu entries and options-menu share actions are offered;
   * their values are fixed here.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareContextEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Each receiver field is non-null only while that receiver is registered. onStart creates and
   * registers a receiver when its field is null, and onStop unregisters it and sets the field back
   * to null.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Visibility the blinker gives the current-time view on its next tick.
   */
  private boolean titleBlinkVisible = false;
  /**
   * While playback is paused on this playlist, each tick toggles the current-time label between
   * visible and invisible. stopTitleBlink stops it and makes the label visible again.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio39503.this.currentTimeView != null)
      {
        // The visibility is applied from the flag before the flag is flipped, so consecutive ticks
        // alternate. For example, false, then true, gives invisible, then visible.
        if (Audio39503.this.titleBlinkVisible)
          Audio39503.this.currentTimeView.setVisibility(View.VISIBLE);
        else
          Audio39503.this.currentTimeView.setVisibility(View.INVISIBLE);
        Audio39503.this.titleBlinkVisible = (!Audio39503.this.titleBlinkVisible);
      }
    }
  });
  /**
   * Posts dialog and toast work from the track-info callbacks to the thread that created the
   * activity.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate; -1 until a display is found.
   */
  private int displayRotation = -1;
  private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();
  /**
   * Refreshes the seek bar and current-time label from the service once per second. It reposts
   * itself only while the service reports playing, so a pause or stop ends the loop.
   * updateServiceState starts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // onStop sets seekBar to null, so a pending run ends here without rescheduling.
      if ((Audio39503.this.audioService == null) || (Audio39503.this.seekBar == null))
        return;
      int position = Audio39503.this.audioService.getPosition();
      // The service reports -1 when it has no position, and the label then shows 0:00 instead of a
      // formatted time.
      if (position != -1)
      {
        Audio39503.this.seekBar.setProgress(position);
        Audio39503.this.setCurrentTimeText(TimeFormatter.format(position));
      }
      else
      {
        Audio39503.this.seekBar.setProgress(position);
        Audio39503.this.setCurrentTimeText("0:00");
      }
      if (Audio39503.this.audioService.isPlaying())
        Audio39503.this.seekBar.postDelayed(Audio39503.this.progressUpdater, 1000L);
    }
  };
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Track index from the launch intent's AutoPlayTrack extra. Whichever of onServiceConnected or
   * refreshPlaylistView first has both a playlist and a service uses it, and then resets it to -1
   * so it plays at most once.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * The playlist this screen shows. It may be replaced by the service's own instance when both
   * describe the same playlist, so that both share one current index.
   */
  private Playlist playlist;
  private MetadataLoader pendingLoader;
  /**
   * Inflated by onCreateDialog for the info dialog. onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Metadata task running for the progress dialog. onDestroy or a cancelled progress dialog
   * cancels it, and showTrackInfo clears it when a result arrives.
   */
  TrackInfoTask trackInfoTask;
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder holds a reference to the service, and get() on it may return null. Every later
      // use in this callback checks audioService for null.
      Audio39503.this.audioService = ((AudioService)((ServiceBinder)binder).serviceRef.get());
      Audio39503.this.serviceBound = true;
      // Brings the seek bar, times, title and buttons up to date now that the service state can be
      // read.
      Audio39503.this.updateServiceState();
      // When the service is paused on this screen's playlist, the blinking current-time label
      // resumes.
      if ((Audio39503.this.audioService != null) && (Audio39503.this.isPlayingPlaylist()) && (Audio39503.this.audioService.getState() == AudioService.PlaybackState.Paused) &&
        (Audio39503.this.titleBlinker != null))
        Audio39503.this.titleBlinker.start();
      // Reconciles the two playlists. A service with no tracks receives this screen's playlist. A
      // service already playing the same playlist keeps its instance, which this screen and its
      // adapter then adopt. A different playlist on the service is left alone.
      if ((Audio39503.this.playlist != null) && (Audio39503.this.audioService != null))
      {
        Playlist servicePlaylist = Audio39503.this.audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          Audio39503.this.audioService.setPlaylist(Audio39503.this.playlist);
          Audio39503.this.audioService.startPosition = 0;
          Audio39503.this.audioService.setAutoResume(false);
        } else if (Audio39503.this.playlist.isSamePlaylist(servicePlaylist)) {
          Audio39503.this.playlist = servicePlaylist;
          Audio39503.this.audioService.startPosition = 0;
          Audio39503.this.audioService.setAutoResume(false);
          PlaylistAdapter adapter = (PlaylistAdapter)Audio39503.this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }
        // The requested track plays only if the service is stopped, or is paused on another
        // playlist. Playback already running on this playlist is not restarted. For example, index
        // 3 with the service playing this list leaves playback alone and just clears the request.
        if (Audio39503.this.autoPlayTrackIndex >= 0) {
          if ((Audio39503.this.audioService.isStopped()) || ((Audio39503.this.audioService.isPaused()) && (!Audio39503.this.playlist.isSamePlaylist(Audio39503.this.audioService.getPlaylist()))))
            Audio39503.this.playTrack(Audio39503.this.autoPlayTrackIndex);
          Audio39503.this.autoPlayTrackIndex = -1;
          Audio39503.this.autoPlayPending = false;
        } else if (Audio39503.this.autoPlayPending) {
          Audio39503.this.playTrack(0);
          Audio39503.this.autoPlayPending = false;
        }
      }
      // The indicators show the modes stored in preferences, not the service's modes.
      Audio39503.this.updateShuffleIndicator(Audio39503.this.getShuffleMode());
      Audio39503.this.updateRepeatIndicator(Audio39503.this.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared. audioService keeps its last reference, and the null checks
      // elsewhere still pass.
      Audio39503.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio39503.this.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceRef.get());
      Audio39503.this.cacheServiceBound = true;
      // Runs on every connection, so the merge of the shared cache file happens each time onStart
      // rebinds, before the service is pointed at this screen's own cache file.
      Audio39503.this.audioCacheService.mergeAndDelete("audio_cache.dat");
      Audio39503.this.audioCacheService.setCurrentFile("Audio39503_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio39503.this.cacheServiceBound = false;
      // A loader kept for the cache service is dropped when the connection is lost.
      Audio39503.this.pendingLoader = null;
    }
  };

  private static String getEventName()
  {
    // Lower-casing "Audio" and appending the suffix yields audio_event.
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected final boolean isAdEnabled()
  {
    // Whether ads are shown is decided by the shared helper for the key "none".
    return andromoHelper.isEnabled(this, "none");
  }

  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio39503_activity_title);
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    // Order matters: the controls are inflated and wired first, then the list, then saved state
    // and the launch intent are read, and only then is a playlist built or requested, because that
    // step reads the restored flags.
    super.onCreate(bundle);

    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio39503_activity_title);

    // Inflates the music controls into the stub. An inflated id of -1 (View.NO_ID) lets the
    // inflated view keep the id from its own layout.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null)
        stub.setVisibility(View.GONE);
    }
    // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles their
    // visibility on every state change. The other buttons only need their click listener.
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // Becomes true when the info dialog was showing or a track-info fetch was in progress when
    // state was saved.
    boolean trackInfoPending = false;
    if (bundle != null)
    {
      this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      trackInfoPending = this.showingTrackInfo;
      this.lastInvalidInfoPage = bundle.getString("LastBad7Html");
      this.gettingTrackItem = ((AudioItem)bundle.getParcelable("GettingTrackInfo"));
      if (this.gettingTrackItem != null)
        trackInfoPending = true;
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      // Restores the last title text immediately, without waiting for the service to connect.
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    // The auto-play index is read only on a fresh creation, so a screen recreated after rotation
    // does not start the track again.
    if ((intent != null) && (bundle == null))
    {
      this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // When the playlist manager is not already loading or expanding, this screen starts obtaining
    // a playlist. Otherwise it waits for the manager's broadcast.
    if (!Audio39503_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39503_track_types, R.array.Audio39503_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // 86400000 ms is 24 h (24 × 60 × 60 × 1000). It is sent as the load request's maximum age,
        // and is replaced by 0 when track info was pending.
        long maxAge = 86400000L;
        if ((this.showingTrackInfo) || (trackInfoPending))
          maxAge = 0L;
        loadPlaylist(maxAge);
      }
      else
      {
        // A non-expandable playlist is built synchronously from the resource arrays, with the
        // stored shuffle and repeat modes, and shown at once without a service round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio39503/playlist_342287_214224_39503";
        expander = expander.addTracks(this, R.array.Audio39503_track_files, R.array.Audio39503_track_titles, R.array.Audio39503_track_descriptions, R.array.Audio39503_track_types);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        this.playlist = expander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // On a fresh start while the manager is busy, the expandable flags are recomputed. On
      // recreation the bundle values are kept.
      if (bundle == null)
        this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39503_track_types, R.array.Audio39503_track_files));
      // While an expansion runs, the refresh progress is requested. It is deferred until the menu
      // exists when the item is not found yet.
      if (Audio39503_PlaylistManager.isExpanding(this))
        showRefreshAction();
    }
    setVolumeControlStream(3);

    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager)getSystemService("window");
    
    Display display = windowManager.getDefaultDisplay();
    
    if (display != null)
      this.displayRotation = display.getRotation();

    // -1 asks applyColorScheme to take the foreground colour from the toolbar theme.
    applyColorScheme(-1);
  }

  /**
   * Picks the primary and secondary colours and tints the controls with them. The transport
   * buttons, title and time labels get primaryColor; the shuffle and repeat indicators get
   * secondaryColor. updateShuffleIndicator and updateRepeatIndicator later retint those two by
   * mode.
   */
  private void applyColorScheme(int color)
  {
    // -1 means take the text colour of the toolbar theme. If the theme attribute is missing,
    // primaryColor keeps its previous value.
    if (color == -1)
    {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      
      if (themeId != 0)
      {
        this.primaryColor = ThemeUtils.getTextColor(
          ThemeUtils.getThemeColor(this, themeId));
      }
    }
    else
    {
      this.primaryColor = color;
    }
    // The secondary colour equals the primary unless the toolbar theme provides a colour to derive
    // it from.
    this.secondaryColor = this.primaryColor;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    
    if (themeId != 0)
    {
      this.secondaryColor = ThemeUtils.getSecondaryTextColor(
        ThemeUtils.getThemeColor(this, themeId), this.primaryColor);
    }
    ImageView playView = 
      (ImageView)findViewById(R.id.play);
    
    if (playView != null)
      playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = 
      (ImageView)findViewById(R.id.pause);
    
    if (pauseView != null)
      pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    TextView titleView = 
      (TextView)findViewById(R.id.track_title);
    
    if (titleView != null)
      titleView.setTextColor(this.primaryColor);
    TextView currentView = 
      (TextView)findViewById(R.id.time_current);
    
    if (currentView != null)
      currentView.setTextColor(this.primaryColor);
    ImageView prevView = 
      (ImageView)findViewById(R.id.prev);
    
    if (prevView != null)
      prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView nextView = 
      (ImageView)findViewById(R.id.next);
    
    if (nextView != null)
      nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleView = 
      (ImageView)findViewById(R.id.indicator_shuffle);
    
    if (shuffleView != null)
      shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatView = 
      (ImageView)findViewById(R.id.indicator_repeat);
    
    if (repeatView != null)
      repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    TextView totalView = 
      (TextView)findViewById(R.id.time_total);
    
    if (totalView != null)
      totalView.setTextColor(this.primaryColor);
  }

  @Override
  public final void reloadAds()
  {
    super.reloadAds();

    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * A background of -1 leaves the controls' background unchanged. The foreground goes straight to
   * applyColorScheme, where -1 again means use the theme.
   */
  @Override
  protected final void applyThemeColors(int background, int foreground)
  {
    if (background != -1)
    {
      this.backgroundColor = background;

      LinearLayout controlsLayout = 
        (LinearLayout)findViewById(R.id.music_controls);
      
      if (controlsLayout != null)
      {
        controlsLayout.setBackgroundColor(this.backgroundColor);
      }
    }
    applyColorScheme(foreground);
  }

  @Override
  protected void onStart()
  {
    // Binds both services, registers the receivers and refreshes the controls. Each step is
    // guarded by its own field, so repeated starts do not bind or register twice.
    super.onStart();

    this.playerType = PodcastPreferences.getPlayerType(this);

    if ((!this.serviceBound) && (!this.bindRequested))
    {
      this.bindRequested = true;
      // The START action and player type 0 go with the bind intent. Flag 1 (BIND_AUTO_CREATE)
      // creates the service if it is not running.
      Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playerConnection, 1);
    }
    if (!this.cacheServiceBound)
    {
      // The cache service is bound on each start until its connection callback sets
      // cacheServiceBound.
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
    }
    if (this.audioServiceReceiver == null)
    {
      // Receivers go through LocalBroadcastManager, so they hear only broadcasts sent inside this
      // process with these actions.
      IntentFilter audioFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39503.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39503.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39503.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
    }
    // Called even before the player connects. With no service the controls show the idle no-track
    // state until onServiceConnected calls this again.
    updateServiceState();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // For expandable playlists the manager's status decides what happens. EXPANDED expands again,
    // SAVED reloads the saved file with a 24 h maximum age, and any other status changes nothing.
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio39503_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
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
    super.onPause();
    
    // Saves the list scroll position, player state and current track each time the screen leaves
    // the foreground.
    savePlaybackPosition();

    this.retainingInstance = false;
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // The playlist is saved only when the manager is not already saving or expanding.
    if ((this.playlistExpandable) && (!Audio39503_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheUpdateTask != null)
    {
      this.cacheUpdateTask.cancel(true);
      this.cacheUpdateTask = null;
    }
    // Unbinding clears both flags so the next onStart binds again.
    if (this.serviceBound)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.cacheServiceBound)
    {
      unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // The blinker is started again by the player connection when a paused service reconnects.
    if (this.titleBlinker != null)
      this.titleBlinker.stop();
    if (this.currentTimeView != null)
      this.currentTimeView.setVisibility(View.VISIBLE);
    // Dropping these views makes the next updateServiceState look them up again. With seekBar
    // null, any pending progressUpdater run ends without rescheduling.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onDestroy()
  {
    // Cancels an in-flight info fetch so its result does not arrive for a destroyed screen.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.gettingTrackItem = null;

    this.audioService = null;
   
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);

    // These keys mirror the ones onCreate reads. The pending item is stored only when one exists.
    if (this.gettingTrackItem != null)
      bundle.putParcelable("GettingTrackInfo", this.gettingTrackItem);
    bundle.putString("LastBad7Html", this.lastInvalidInfoPage);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read only while the info dialog is showing and inflated; otherwise the
    // previous value is not written.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  /**
   * Asks the playlist manager to expand the track arrays into a playlist. It first sets a playlist
   * with only a path, modes and owner as the manager's current playlist, then sends the array
   * resource ids and the file name, asking for a save afterwards. The result comes back as a
   * PLAYLIST_EXPANDED or ERROR broadcast, which hides the refresh progress shown here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39503.PlaylistManager.action.EXPAND", 
      null, 
      getApplicationContext(), 
      Audio39503_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio39503/playlist_342287_214224_39503";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio39503_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39503_track_files);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39503_track_titles);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39503_track_descriptions);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39503_track_types);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39503_playlist.json");
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(intent);
    showRefreshAction();
  }

  /**
   * Creates the adapter the first time and later only swaps in the current playlist. Then it
   * scrolls to the saved first visible row and uses any pending auto-play request, which needs
   * both a playlist and a service.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio39503);
      this.recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      // listIndex is written by savePlaybackPosition, so the list reopens at the row that was
      // first fully visible; it defaults to 0.
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrackIndex >= 0)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Same rule as in onServiceConnected: start only when the service is stopped, or is paused
        // on another playlist.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(this.autoPlayTrackIndex);
        this.autoPlayTrackIndex = -1;
      }
      else
      {
        // With no index and no pending flag the method returns here, so autoPlayPending is left
        // untouched.
        if (!this.autoPlayPending) {
          return;
        }
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(0);
      }
      this.autoPlayPending = false;
    }
  }

  @Override
  public final void onTrackClick(int index)
  {
    // Negative indexes are ignored, so neither playback nor the analytics event happens.
    if (index < 0)
      return;
    playTrack(index);
    getEventName();
    getString(R.string.Audio39503_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio39503");
  }

  /**
   * Sets the index on this screen's playlist first, so the service receives a playlist already
   * pointing at the chosen track. Playback starts only when the adapter has an item at that index
   * and the service is connected. Otherwise only the index changes.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setAutoResume(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
      // startService sends the play command, and the service runs on its own instead of only while
      // bound.
      startService(intent);
      // Clearing the view reference makes updateServiceState treat the title view as missing and
      // set the new now-playing text.
      this.trackTitleView = null;
      // If the player is not bound yet, it is bound with the same intent, and onServiceConnected
      // refreshes the controls.
      if (!this.serviceBound)
      {
        this.bindRequested = true;
        bindService(intent, this.playerConnection, 1);
      }
      else
      {
        updateServiceState();
      }
    }
  }

  private SharedPreferences getAudioPreferences()
  {
    // A private preferences file used here for shuffle and repeat modes, separate from the
    // activity's own getPreferences file that holds the list position.
    return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies the repeat mode to the service, this screen's playlist and the indicator, then stores
   * it with commit, which writes synchronously. The toast appears only for a non-empty message, so
   * menu choices that pass null change the mode silently.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(repeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showStatusToast(message);
  }

  /**
   * Shuffles this screen's playlist, then the service's playlist, which may be a different object.
   * The service's playlist is reshuffled only when hasSameOrder reports that it differs from this
   * screen's, so a shared or already matching order is not shuffled twice. The mode is then stored
   * and shown.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    Playlist targetPlaylist = this.playlist;
    if (targetPlaylist != null)
    {
      targetPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        targetPlaylist.shuffle();
    }
    targetPlaylist = this.audioService != null ? 
      this.audioService.getPlaylist() : null;
    if (targetPlaylist != null)
    {
      targetPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        if (this.playlist != null ? !targetPlaylist.hasSameOrder(this.playlist) : true)
          targetPlaylist.shuffle();
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showStatusToast(message);
  }

  /**
   * Reads the stored repeat mode, defaulting to OFF. An unknown stored name makes valueOf throw
   * IllegalArgumentException. The playlist, service and OFF fallbacks apply only when no
   * preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
	    
    SharedPreferences preferences = getAudioPreferences();
    
    if (preferences != null)
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", 
        Playlist.RepeatMode.OFF.name()));
    
    if (repeatMode == null)
    {
      if (this.playlist != null)
        repeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        repeatMode = this.audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Reads the stored shuffle mode, defaulting to SEQUENTIAL, with the same fallback chain and the
   * same valueOf failure for an unknown name as getRepeatMode.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    
    SharedPreferences preferences = getAudioPreferences();
    
    if (preferences != null)
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", 
        Playlist.ShuffleMode.SEQUENTIAL.name()));
    
    if (shuffleMode == null)
    {
      if (this.playlist != null)
        shuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        shuffleMode = this.audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Stores the first completely visible row under listIndex. -1, when no row is fully visible such
   * as in an empty list, becomes 0. The playlist's player state and current index are stored too,
   * and only when a playlist exists.
   */
  private void savePlaybackPosition()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
        position = 0;
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Shows share as an always-visible action or removes it, and keeps the refresh item only when
   * needRefreshAction holds. A progress request recorded before the menu existed is replayed once
   * the item is found.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuEnabled)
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
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
        showRefreshAction();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(menuInflater, menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the menu entries that match the stored modes each time the menu opens. Any shuffle
    // mode other than SEQUENTIAL checks the "on" entry.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId;
        // ONE_TRACK and ALL_TRACKS map to their own entries; OFF and any other value check the
        // "off" entry.
        switch (repeatMode)
        {
        case ONE_TRACK:
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          itemId = R.id.repeat_mode_all;
          break;

        case OFF:
        default:
          itemId = R.id.repeat_mode_off;
        }

        MenuItem checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    // Items that leave handled false also reach the base class. The shuffle cases apply their mode
    // and then still fall through to super.
    boolean handled = false;
  
    switch (menuItem.getItemId())
    {

    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // The scroll position is saved before expanding, so the list can return to the same row once
      // the new playlist is shown.
      savePlaybackPosition();
      expandPlaylist();
      getEventName();
      getString(R.string.Audio39503_activity_title);
      Analytics.trackEvent("Audio", "Refresh", "Audio39503");
      Analytics.trackEvent("Audio", "Refresh", null);
      handled = true;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    case R.id.share:
    {
      // Share text comes from, in order: the service's now-playing text (ignored when it equals
      // the no-track string) plus the uri of a remote item, then this screen's current item, then
      // a fallback label. For example, now-playing "Psalm 1" with a remote item gives the
      // listening text for "Psalm 1", a space, then the item's uri.
      String shareText = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
          shareText = getString(R.string.listening_to, nowPlaying);
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (shareText.length() > 0)
            shareText = shareText + " ";
          shareText = shareText + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        shareText = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      if (shareText.length() == 0)
        shareText = getString(R.string.listening_to, 
          com.dalvitix.dev11.englishaudiobiblenrsv.AudioLabels.getLabel(this, this.currentIndex));
      // A plain-text ACTION_SEND intent started directly, without a chooser.
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    }
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.repeat_mode_off:
      // The repeat entries apply only with a loaded playlist. Without one, handled stays false and
      // the base class gets the item.
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    }
    if (handled)
      return handled;
    return super.onOptionsItemSelected(menuItem);
  }

  private boolean isPlayingPlaylist()
  {
    // True only when the service is connected and playing a playlist that isSamePlaylist matches
    // with this screen's. Service broadcasts, transport buttons and the seek bar all use this
    // check.
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index)
  {
    // Without a playlist or a valid index no entries are added, and the menu stays empty.
    if ((this.playlist == null) || (!this.playlist.isValidIndex(index)))
      return;
    AudioItem item = this.playlist.getItem(index);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      // The group id names the action and the item id carries the track index;
      // onContextItemSelected decodes both. Track info needs an existing item, and the ringtone
      // entry also needs phone service.
      menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if ((this.ringtoneEnabled) && (hasPhoneService()))
      menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    if (this.notificationEnabled)
      menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    if (this.alarmEnabled)
      menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    if (this.shareContextEnabled)
      menu.add(4, index, 0, R.string.audio_context_menu_share);
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    // An item id of -1 carries no track index, so it goes straight to the base class.
    if (itemId != -1)
    {
      switch (menuItem.getGroupId())
      {
      // Groups 1 to 3 set a ringtone, a notification sound or an alarm sound. When settings are
      // writable the flow goes straight to the storage-permission step. Otherwise it asks for the
      // write-settings permission first, and onActivityResult resumes the chain.
      case 1:
        if (this.ringtoneEnabled)
          if (canWriteSettings())
            ensureStoragePermission(1, itemId);
          else
            ensureWriteSettingsPermission(1, itemId);
        break; 
      case 2:
        if (this.notificationEnabled)
          if (canWriteSettings())
            ensureStoragePermission(2, itemId);
          else
            ensureWriteSettingsPermission(2, itemId);
        break; 
      case 3:
        if (this.alarmEnabled)
          if (canWriteSettings())
            ensureStoragePermission(3, itemId);
          else
            ensureWriteSettingsPermission(3, itemId);
        break; 
      case 4:
        if (this.shareContextEnabled)
        {
          Intent shareIntent = null;
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null)
            {
              // Sharing a single track uses buildNowPlayingText for that item, falling back to the
              // label text when the result is empty.
              String shareText = buildNowPlayingText(item);
              if (shareText.length() == 0)
                shareText = getString(R.string.listening_to, 
                  com.dalvitix.dev11.englishaudiobiblenrsv.AudioLabels.getLabel(this, this.currentIndex));
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else
            {
              Toast.makeText(this, 
                R.string.error_could_not_get_selected_item, 
                Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, 
              R.string.error_no_playlist, 
              Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null)
            startActivity(shareIntent);
        }
        break;
      case 6:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null)
          {
            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts
            // the matching metadata task.
            item.type.isLiveStream();
            this.gettingTrackItem = item;
            showDialog(3);
          }
        }
        break;
      // Downloads the item without playing it. It calls the cache service directly when bound,
      // otherwise sends a DOWNLOAD intent with autoplay false. Live streams and non-downloadable
      // items are skipped.
      case 12:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(itemId);
          if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.downloadUrl(item.uri);
            }
            else
            {
              Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      case 11:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(itemId);
          if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
          {
            // Download-then-play: the play command, with track index, playlist id, manager prefix
            // and title, is wrapped in a PendingIntent that the cache service can send after the
            // download. Separate request codes from IdGenerator keep this PendingIntent and the
            // playlist-load one from matching each other.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = this.playlist;
            String title = item.title;
            Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
              playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", currentPlaylist.id);
            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39503_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty()))
              playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
            // The load intent names the saved playlist file and is passed as its own PendingIntent
            // extra inside the play command.
            Intent loadIntent = Audio39503_PlaylistManager.createLoadIntent(this, "Audio39503_playlist.json");
            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", 
              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pendingPlay != null)
            {
              if (this.audioCacheService != null)
              {
                this.audioCacheService.download(item.uri, false, true, pendingPlay);
              }
              else
              {
                Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", pendingPlay);
                startService(downloadIntent);
              }
              getEventName();
              getString(R.string.Audio39503_activity_title);
              Analytics.trackEvent("Audio", "Play", "Audio39503");
            }
            else
            {
              Toast.makeText(this, 
                R.string.error_unable_to_start_audio_service, 
                Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Cancelling a download requires a bound cache service; otherwise nothing happens, and true
      // is still returned.
      case 13:
        if ((this.playlist != null) && 
          (this.audioCacheService != null))
        {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null)
            this.audioCacheService.cancelDownload(item.uri);
        }
        break;
      // Groups 14 and 15 both play the chosen track and record the same analytics event.
      case 14:
        playTrack(itemId);
        getEventName();
        getString(R.string.Audio39503_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39503");
        break;
      case 15:
        playTrack(itemId);
        getEventName();
        getString(R.string.Audio39503_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39503");
        break;
      case 16:
        if (this.audioService != null)
        {
          // Pause is sent only when the chosen track is the current one in the playlist the
          // service is playing; other tracks are ignored.
          boolean isCurrent = this.playlist != null ? 
            (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)) : false;
          if (isCurrent)
          {
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          }
        }
        break;
      case 17:
        if (this.audioService != null)
        {
          // Stop follows the same rule as pause: it acts only on the service's current track in
          // this playlist.
          boolean isCurrent = this.playlist != null ? 
            (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)) : false;
          if (isCurrent)
          {
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          }
        }
        break;
      case 18:
        if ((this.audioService != null) && (this.playlist != null))
        {
          // Resets a track's saved progress. For the playing track it also seeks the service to 0.
          // For any other track only the cache's stored progress is cleared, which requires a
          // bound cache service. The list is redrawn only when something was reset.
          boolean reset = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId));
          if (reset)
          {
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null)
              this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
            reset = true;
          }
          else if (this.audioCacheService != null)
          {
            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
            reset = true;
          }
          if (reset)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      case 19:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null)
          {
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // the cache service is not bound.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.deleteCached(item.uri);
            }
            else
            {
              Intent deleteIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        // Unknown groups go to the base class. Every group handled above returns true, even when
        // its enabled flag is off.
        return super.onContextItemSelected(menuItem);
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Second step of the ringtone chain. It records the request, then acts on external-storage write
   * permission. If granted, it sets the sound now, mapping menu group 1, 2 or 3 to sound type 1, 2
   * or 4. If not, it requests the permission, with a rationale dialog first when the platform
   * suggests one, using the group as request code so onRequestPermissionsResult can map it back.
   */
  private void ensureStoragePermission(int ringtoneType, int trackIndex)
  {
    this.pendingRingtoneType = ringtoneType;
    this.pendingTrackIndex = trackIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, 
          new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
              // -1 is the positive (OK) button and -2 the negative one. Any button other than OK
              // drops the pending request.
              case -1:
                ActivityCompat.requestPermissions(Audio39503.this, 
                  new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 
                  Audio39503.this.pendingRingtoneType);
                break;
              case -2:
              default:
                Audio39503.this.pendingRingtoneType = -1;
                Audio39503.this.pendingTrackIndex = -1;
              }
            }
          }, 
          new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              Audio39503.this.pendingRingtoneType = -1;
              Audio39503.this.pendingTrackIndex = -1;
            }
          });
      }
      else
      {
        ActivityCompat.requestPermissions(this, 
          new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 
          ringtoneType);
      }
    }
    else
    {
      switch (ringtoneType)
      {
      case 1:
        setRingtone(trackIndex, 1);
        break;
      case 2:
        setRingtone(trackIndex, 2);
        break;
      case 3:
        // Group 3 maps to sound type 4, the value getSoundTypeLabel and setRingtone treat as the
        // alarm sound.
        setRingtone(trackIndex, 4);
      }

      // The request is finished here, so the pending fields go back to -1.
      this.pendingRingtoneType = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by the button value. Back or a
   * touch outside calls only the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The request code is the menu group from ensureStoragePermission. A result of 0
    // (PERMISSION_GRANTED) sets the sound, again mapping group 3 to type 4. The pending fields are
    // cleared in every case, including a denial or an unrelated code.
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtone(this.pendingTrackIndex, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtone(this.pendingTrackIndex, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtone(this.pendingTrackIndex, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.pendingRingtoneType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * First step of the ringtone chain when system settings are not writable. It explains the need,
   * and OK opens the system write-settings screen for this package with request code 50.
   * onActivityResult then checks the result and continues with ensureStoragePermission.
   */
  private void ensureWriteSettingsPermission(int ringtoneType, int trackIndex)
  {
    this.pendingRingtoneType = ringtoneType;
    this.pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
          Audio39503.this.startActivityForResult(intent, 50);
          break;

        case -2:
        default:
          Audio39503.this.pendingRingtoneType = -1;
          Audio39503.this.pendingTrackIndex = -1;
        }

      }
    }, 
    new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio39503.this.pendingRingtoneType = -1;
        Audio39503.this.pendingTrackIndex = -1;
      }
    });
  }

  private boolean canWriteSettings()
  {
    // Before API 23 there is no per-app write-settings check, so writing is treated as allowed.
    if (Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    return true;
  }

  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
  {
    // Clears the task and the pending item right away. The dialog work is posted to the handler,
    // so it runs on the activity's thread after the callback returns, removes the progress dialog
    // and shows the info dialog.
    this.trackInfoTask = null;
    this.gettingTrackItem = null;
    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio39503.this.removeDialog(3);
          if ((metadata != null) && (metadata != StreamMetadata.empty()))
          {
            String separator = System.getProperty("line.separator");
            // With a song title the dialog title is the item title, a blank line, then the song.
            // For example "Stream A", then an empty line, then "Song B".
            if (metadata.getSongTitle().length() > 0)
              Audio39503.this.trackInfoTitle = (item.title + separator + separator + metadata.getSongTitle());
            else
              Audio39503.this.trackInfoTitle = item.title;
            // A non-zero status reads as online. The following lines add listener counts and
            // bitrate, separated by the platform line separator.
            Audio39503.this.trackInfoShoutcast = Audio39503.this.getString(metadata.status != 0 ? 
              R.string.metadata_status_online : R.string.metadata_status_offline) + separator + Audio39503.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) }) + separator + Audio39503.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.peakListeners) }) + separator + Audio39503.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.maxListeners) }) + separator + Audio39503.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.bitrate) });
          }
          else
          {
            Audio39503.this.trackInfoTitle = item.title;
            Audio39503.this.trackInfoShoutcast = "";
          }
          // Artist, album and year are always cleared here, so those dialog sections stay hidden
          // for every track shown this way.
          Audio39503.this.trackInfoArtist = "";
          Audio39503.this.trackInfoAlbum = "";
          Audio39503.this.trackInfoYear = "";
          Audio39503.this.trackInfoDescription = item.description;
          Audio39503.this.trackInfoScrollY = 0;
          Audio39503.this.showingTrackInfo = true;
          Audio39503.this.showDialog(2);
          // For a stream whose fetch returned null, the listener has already stored its uri as the
          // last failed page, so this logs the invalid label for it.
          if (Audio39503.this.hasNewInfoPage(item.uri))
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
          else
            Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
        }
      });
  }

  private boolean hasNewInfoPage(String url)
  {
    // False for a null url or for the url whose last fetch failed; true for anything else.
    return (url != null) && (!url.equals(this.lastInvalidInfoPage));
  }

  @Override
  protected Dialog onCreateDialog(int dialogId)
  {
    // Managed dialogs: 2 is the track-info view, inflated each time it is created and kept in
    // trackInfoView; 3 is an indeterminate progress dialog shown while metadata loads.
    switch (dialogId)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Closing the info dialog by OK or cancel clears the flag, so a later save records it
            // as closed.
            Audio39503.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio39503.this.showingTrackInfo = false;
          }
        }).create();
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling the progress dialog cancels a running task and removes the dialog, so it is
          // built anew next time.
          if (Audio39503.this.trackInfoTask != null)
          {
            Audio39503.this.trackInfoTask.cancel(true);
            Audio39503.this.trackInfoTask = null;
            Audio39503.this.gettingTrackItem = null;
            Audio39503.this.removeDialog(3);
          }
        }
      });
      return progressDialog;

    }
    return super.onCreateDialog(dialogId);
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog)
  {
    // Runs each time a managed dialog is about to show. For id 2 it fills the sections from the
    // stored fields; for id 3 it starts the metadata fetch.
    super.onPrepareDialog(dialogId, dialog);
    if (dialogId == 2)
    {
      // Sections are filled only while showingTrackInfo holds and the view exists; otherwise the
      // dialog keeps its previous content.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        // An empty or null title shows the track-has-no-title text instead.
        if (titleText != null)
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
            titleText.setText(this.trackInfoTitle);
          else
            titleText.setText(getString(R.string.track_has_no_title));
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // The scroll is posted so it runs after the dialog lays out its text; before layout
              // the scroll view has no content height to move through.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio39503.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (dialogId == 3) {
      // Chooses the fetch by item type. Live streams use a network metadata task, unless their uri
      // last failed, in which case empty metadata is shown. Assets are opened from the app's
      // assets. Any other item uses a file metadata task. Each path ends in showTrackInfo.
      final AudioItem item = this.gettingTrackItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          if (hasNewInfoPage(item.uri))
          {
            this.gettingTrackItem = item;
            TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener()
            {
              @Override
              public final void onTrackInfo(StreamMetadata metadata)
              {
                // A null result records this uri as failed, so asking again for this stream skips
                // the fetch.
                if (metadata == null) Audio39503.this.lastInvalidInfoPage = item.uri;
                Audio39503.this.showTrackInfo(item, metadata);
              }
            };
            MetadataFetchTask fetchTask = new MetadataFetchTask(streamCallback);
            this.trackInfoTask = fetchTask;
            fetchTask.execute(new String[] { item.uri });
          }
          else
          {
            // StreamMetadata.empty() takes the branch in showTrackInfo that shows only the item
            // title.
            showTrackInfo(item, StreamMetadata.empty());
          }
        }
        else
        {
          this.gettingTrackItem = item;
          TrackInfoTask.Listener fileCallback = new TrackInfoTask.Listener()
          {
            @Override
            public final void onTrackInfo(StreamMetadata metadata)
            {
              Audio39503.this.showTrackInfo(item, metadata);
            }
          };
          if (item.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
            this.trackInfoTask = assetTask;
            try
            {
              String uri = item.uri;
              // Without a loaded playlist no folder is used. For example, folder "audio" and uri
              // "a.mp3" open "audio/a.mp3", while a null or empty folder opens "a.mp3".
              String folder = this.playlist != null ? this.playlist.folder : null;
              String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the task and item are cleared and the dialog still
              // appears, with title and description only.
              e.printStackTrace();
              this.trackInfoTask = null;
              this.gettingTrackItem = null;
              if (this.handler != null)
                this.handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    Audio39503.this.showTrackInfo(item, null);
                  }
                });
            }
          }
          else
          {
            FileMetadataTask fileTask = new FileMetadataTask(fileCallback);
            this.trackInfoTask = fileTask;
            fileTask.execute(new String[] { item.uri });
          }
        }
      }
      else
      {
        // With no item to look up, the progress dialog is removed and an error toast shown, both
        // posted to the handler.
        if (this.handler != null)
          this.handler.post(new Runnable()
          {
            @Override
            public final void run()
            {
              Audio39503.this.removeDialog(3);
              Toast.makeText(Audio39503.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          });
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request 50 is the write-settings screen opened by ensureWriteSettingsPermission. If writing
    // is now allowed and a request is pending, the chain continues to the storage step; if not,
    // the pending request is dropped. The result always reaches the base class.
    if (requestCode == 50)
      if (canWriteSettings())
      {
        if ((this.pendingRingtoneType != -1) && (this.pendingTrackIndex != -1))
          ensureStoragePermission(this.pendingRingtoneType, this.pendingTrackIndex);
      }
      else
      {
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
      }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = 
      (TelephonyManager)getSystemService("phone");
    // A missing telephony manager counts as having phone service. Otherwise any phone type other
    // than 0 (PHONE_TYPE_NONE) does.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  private void setRingtone(int trackIndex, int ringtoneType)
  {
    // Requires external storage in the "mounted" state, then a playlist, a valid index and an item
    // that is not a live stream. Type 1 also needs phone service. Each failure shows a toast
    // instead of starting the ringtone service.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item = null;
        if (this.playlist.isValidIndex(trackIndex))
          item = this.playlist.getItem(trackIndex);
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            String message = getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeLabel(ringtoneType) });
            
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else if ((!hasPhoneService()) && (ringtoneType == 1))
          {
            Toast.makeText(this, 
              R.string.unable_to_set_ringtone_on_wifi, 
              Toast.LENGTH_LONG).show();
          }
          else
          {
            // The ringtone service gets the item, the playlist folder and the sound type. Its
            // result broadcasts reach SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, 
            R.string.error_could_not_get_selected_item, 
            Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, 
          R.string.error_no_playlist, 
          Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      String message = getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeLabel(ringtoneType) });
      
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  private String getSoundTypeLabel(int ringtoneType)
  {
    // Labels sound types 1, 2 and 4. Any other value throws IllegalArgumentException, so callers
    // must map menu group 3 to 4 first.
    switch (ringtoneType)
    {
    case 1:
      return getString(R.string.ringtone);
    case 2:
      return getString(R.string.notification_sound);
    case 4:
      return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
  }

  /**
   * Builds the share text for one item. A title is followed by artist, album and year in
   * parentheses when any of them is present, joined by commas. A remote item adds a space and its
   * uri. Without a title the uri alone is used. For example, title T, artist A, no album, year Y
   * gives "T (A, Y)". The text is then placed in the listening-to string; a null item gives it
   * empty text.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        text = title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          text = text + " (";
          if (hasArtist)
          {
            text = text + artist;
            if (hasAlbum)
              text = text + ", " + album;
            if (hasYear)
              text = text + ", " + year;
          }
          else if (hasAlbum)
          {
            text = text + album;
            if (hasYear)
              text = text + ", " + year;
          }
          else if (hasYear)
          {
            text = text + year;
          }
          text = text + ")";
        }
        if (item.isRemote())
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + item.uri;
        }
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          text = item.uri;
      }
    }
    return getString(R.string.listening_to, new Object[] { text });
  }

  @Override
  public void onClick(View view)
  {
    // A null view is ignored; buttons are identified by id.
    if (view == null)
      return;
    int id = view.getId();
    if (id == R.id.play)
    {
      if (this.audioService == null) {
        return;
      }
      // Play hands the service this screen's playlist and asks for its current index, or index 0
      // when there is no playlist, with player type 0.
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
      startService(intent);
      getEventName();
      getString(R.string.Audio39503_activity_title);
      Analytics.trackEvent("Audio", "Play", "Audio39503");
      
    }
    else if (id == R.id.pause)
    {
      if (this.audioService == null) {
        return;
      }
      startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      
    } else if (id == R.id.stop) {
      if (this.audioService == null) {
        return;
      }
      startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      
    } else if (id == R.id.prev) {
      // When the service is playing this playlist, previous goes to the service. Otherwise only
      // this screen's selection moves back, and the list is redrawn without starting playback.
      if (isPlayingPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    }
    else if (id == R.id.next) {
      // Next follows the same rule as previous, moving the local selection with a MANUAL advance
      // reason when the service is not on this playlist.
      if (isPlayingPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      } else if (this.playlist != null) {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // The shuffle button toggles between the two modes from the stored value and shows a toast
      // naming the new state.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
          getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
          getString(R.string.audio_shuffle_is_off));
      }

    }
    else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
      // each step.
      switch (repeatMode) {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
          getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
          getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
      }

    }
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Expands the refresh item's action view when the menu has it. Otherwise it records the request
   * so onCreateOptionsMenu can replay it.
   */
  private void showRefreshAction()
  {
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.startProgressWhenReady = false;
    }
    else
    {
      this.startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction()
  {
    // Collapses the action view if the item exists, and always drops any deferred progress
    // request.
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * Looks up the seek bar again on each call, because onStop clears it. If the service is playing
   * this playlist, the bar, times, title and buttons are filled from it. Otherwise everything is
   * reset to the idle no-track state. Nothing changes when the layout has no seek bar.
   */
  private void updateServiceState()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingPlaylist()))
      {
        this.seekBar.setEnabled(true);

        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is refreshed from the service when the view was dropped, no text is stored,
          // or the text is the no-track string. A title set by another path, such as an error
          // message, is kept otherwise.
          if ((this.trackTitleView == null) || (this.statusText == null) || 
            (this.statusText.equals(getString(R.string.no_track))))
            setTrackTitle(this.audioService.getNowPlayingText());
          int position = this.audioService.getPosition();
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = this.audioService.getDuration();
          if (duration != -1)
            setTotalTimeText(TimeFormatter.format(duration));
          else
            setTotalTimeText("0:00");
          // Starts the once-per-second progress loop only while the service is playing.
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only while the service still plays this playlist. The time
            // label follows the drag in either case.
            if ((fromUser) && (Audio39503.this.audioService != null))
            {
              if (Audio39503.this.isPlayingPlaylist())
                Audio39503.this.audioService.seekTo(progress);
              Audio39503.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else
      {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        // In the idle state the list is redrawn so rows stop showing a playing track.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist file, sending the maximum age. The answer
   * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the
   * arrays instead.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39503.PlaylistManager.action.LOAD", 
      null, this, Audio39503_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39503_playlist.json");
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39503.PlaylistManager.action.SAVE", 
      null, this, Audio39503_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39503_playlist.json");
    // The save intent carries only the file name; the playlist itself is set as the manager's
    // current playlist before the request starts.
    Audio39503_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // Exactly one of the two buttons is shown. Pause appears only when playback is on and the
    // service is playing this playlist.
    boolean showPause = (playing) && (isPlayingPlaylist());
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        this.pauseButton.setVisibility(View.GONE);
      }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      switch (shuffleMode)
      {
      case SHUFFLE:
        shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case SEQUENTIAL:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      switch (repeatMode)
      {
      case OFF:
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        repeatView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
  }

  private void showStatusToast(String message)
  {
    // Null or empty messages show nothing. Otherwise the one cached toast gets the new text and is
    // shown again.
    if ((message == null) || (message.length() <= 0))
      return;
    if (this.statusToast == null)
      this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    if (this.statusToast != null)
    {
      this.statusToast.setText(message);
      this.statusToast.show();
    }
  }

  private void setTotalTimeText(String text)
  {
    // The view is looked up lazily and cached; the text is dropped if the layout has no such view.
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(text);
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  private void setTrackTitle(String text)
  {
    // The text is stored even when no title view exists, because the save logic and the no-track
    // comparisons read statusText.
    this.statusText = text;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(text);
  }

  private void stopTitleBlink()
  {
    // Does nothing without a blinker or a time view; otherwise it leaves the label visible.
    if ((this.titleBlinker == null) || (this.currentTimeView == null))
      return;
    this.titleBlinker.stop();
    this.currentTimeView.setVisibility(View.VISIBLE);
  }

  private boolean cachedFileExists(String fileName)
  {
    // True only with a bound cache service, a non-empty name and a file at the path the service
    // gives for it.
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getFilePath(fileName)).exists());
  }

  // Hands the given playlist to the service, keeping the service's current track selected in it.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      // Without a service playlist the new playlist is handed over directly. If isEqualTo matches
      // the service's playlist with this screen's, the index search is skipped.
      if (servicePlaylist != null)
      {
        Playlist.checkState();
        if (!servicePlaylist.isEqualTo((Object)this.playlist))
        {
          // A service playing a different playlist is left alone, and nothing is handed over.
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
            return;
          int index = servicePlaylist.getCurrentIndex();
          // The service playlist's own index is used when it points at the item the service is
          // playing. Otherwise the playing item is searched for in the new playlist, first as an
          // item and then by uri. -1 leaves the new playlist's index unchanged.
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // Copies the service's playback state into the new playlist before the service takes it.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Broadcasts are ignored unless the service is playing this playlist, so another screen's
      // playback never changes these controls.
      String action = intent.getAction();
      if (!Audio39503.this.isPlayingPlaylist())
        return;
      if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
       
        // A missing or unknown state string makes valueOf throw, and the broadcast is not handled.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows the new title and the pause button, stops the blink and resets the bar
        // and time to the start.
        case Preparing:
          if (Audio39503.this.audioService != null)
            Audio39503.this.setTrackTitle(Audio39503.this.audioService.getNowPlayingText());
          Audio39503.this.updatePlayPauseButtons(true);
          Audio39503.this.stopTitleBlink();
          if (Audio39503.this.seekBar != null)
            Audio39503.this.seekBar.setProgress(0);
          Audio39503.this.setCurrentTimeText("0:00");
          break;
        case Stopped:
          if (Audio39503.this.seekBar == null)
            Audio39503.this.seekBar = (SeekBar)Audio39503.this.findViewById(R.id.seekbar);
          if (Audio39503.this.seekBar != null)
            Audio39503.this.seekBar.setProgress(0);
          Audio39503.this.setCurrentTimeText("0:00");
          Audio39503.this.updatePlayPauseButtons(false);
          Audio39503.this.stopTitleBlink();
          
          // After a stop, the title is cleared to empty unless it already shows the no-track text.
          if ((Audio39503.this.statusText != null) && (!Audio39503.this.statusText.equals(Audio39503.this.getString(R.string.no_track))))
            Audio39503.this.setTrackTitle("");
          break;
        case Playing:
          // Playing runs a full refresh, which also restarts the progress loop.
          Audio39503.this.updateServiceState();
          Audio39503.this.updatePlayPauseButtons(true);
          Audio39503.this.stopTitleBlink();
          break;
        case Paused:
          // Paused shows play and starts the blinking time label.
          Audio39503.this.updatePlayPauseButtons(false);
          if (Audio39503.this.titleBlinker != null)
            Audio39503.this.titleBlinker.start();
          break; 
        default:
          break;
        }

        // Every state change redraws the list so each row's state indicator matches the service.
        RecyclerView.Adapter adapter = 
          Audio39503.this.recyclerView.getAdapter();
        
        if (adapter != null)
          adapter.notifyDataSetChanged();

      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio39503.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 
            0);
          Audio39503.this.seekBar.setProgress(position);
          Audio39503.this.setCurrentTimeText(TimeFormatter.format(position));
        }

      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = 
          intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
        // An empty now-playing text becomes the no-track string. While the service is stopped, any
        // other text is replaced by an empty title, unless the title already shows no-track. For
        // example, "Track 2" arriving after a stop leaves the title blank.
        if ((nowPlaying == null) || (nowPlaying.length() == 0))
        {
          nowPlaying = Audio39503.this.getString(R.string.no_track);
        }
        else if ((Audio39503.this.audioService != null) && 
          (Audio39503.this.audioService.getState() == AudioService.PlaybackState.Stopped) && 
          (Audio39503.this.statusText != null) && 
          (!Audio39503.this.statusText.equals(Audio39503.this.getString(R.string.no_track))))
          nowPlaying = "";
        Audio39503.this.setTrackTitle(nowPlaying);
        
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
        // A playback error message replaces the title until the next title update.
        if (errorMessage != null)
          Audio39503.this.setTrackTitle(errorMessage);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Handles the playlist manager's results. A loaded or expanded playlist replaces this
      // screen's, takes the stored modes, is synced with the service and shown. A missing saved
      // file triggers expansion. An expansion error hides the refresh progress.
      String action = intent.getAction();
      boolean attachToService;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the playlist field is replaced: true when the service is connected and
        // has no playlist, or has one matching the previous playlist. For example, a service
        // playing another screen's list gives false, and its playlist is kept.
        attachToService = !((Audio39503.this.audioService == null) || 
          ((Audio39503.this.audioService.getPlaylist() != null) && 
          (!Audio39503.this.audioService.getPlaylist().isSamePlaylist(Audio39503.this.playlist))));
        repeatMode = Audio39503.this.getRepeatMode();
        shuffleMode = Audio39503.this.getShuffleMode();
        Playlist loadedPlaylist = Audio39503_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio39503.this.playlist = loadedPlaylist;
          Audio39503.this.playlist.repeatMode = repeatMode;
          Audio39503.this.playlist.shuffleMode = shuffleMode;
          Audio39503.this.syncServicePlaylist(Audio39503.this.playlist);
          Audio39503.this.refreshPlaylistView();
          Audio39503.this.updateShuffleIndicator(Audio39503.this.getShuffleMode());
          Audio39503.this.updateRepeatIndicator(Audio39503.this.getRepeatMode());
          // The loaded playlist is written back through the manager right after it is adopted.
          Audio39503.this.savePlaylist();
          if (attachToService)
          {
            Audio39503.this.audioService.setPlaylist(Audio39503.this.playlist);
            Audio39503.this.audioService.startPosition = 0;
          }
          Audio39503.this.updateServiceState();
          // Restarts the blinking label when the service is paused on the newly adopted playlist.
          if ((Audio39503.this.audioService != null) && (Audio39503.this.isPlayingPlaylist()) && 
            (Audio39503.this.audioService.getState() == AudioService.PlaybackState.Paused) && 
            (Audio39503.this.titleBlinker != null))
            Audio39503.this.titleBlinker.start();
        }

      }
      else
      {
        if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
          Audio39503.this.expandPlaylist();
          return;
        }
        if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
          attachToService = !((Audio39503.this.audioService == null) || 
            ((Audio39503.this.audioService.getPlaylist() != null) && 
            (!Audio39503.this.audioService.getPlaylist().isSamePlaylist(Audio39503.this.playlist))));
          repeatMode = Audio39503.this.getRepeatMode();
          shuffleMode = Audio39503.this.getShuffleMode();
          Playlist expandedPlaylist = Audio39503_PlaylistManager.getCurrentPlaylist();
          if (expandedPlaylist != null)
          {
            Audio39503.this.playlist = expandedPlaylist;
            Audio39503.this.playlist.repeatMode = repeatMode;
            Audio39503.this.playlist.shuffleMode = shuffleMode;
            Audio39503.this.syncServicePlaylist(Audio39503.this.playlist);
            Audio39503.this.refreshPlaylistView();
            Audio39503.this.updateShuffleIndicator(Audio39503.this.getShuffleMode());
            Audio39503.this.updateRepeatIndicator(Audio39503.this.getRepeatMode());
            if (attachToService)
            {
              Audio39503.this.audioService.setPlaylist(Audio39503.this.playlist);
              Audio39503.this.audioService.startPosition = 0;
            }
          }
          // The refresh progress is hidden even when the manager returned no playlist.
          Audio39503.this.hideRefreshAction();

        }
        else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39503.PlaylistManager.broadcast.ERROR".equals(action))
        {
          String status = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
          if (status != null)
          {
            // Save and load errors end handling with no visible change; only an expansion error
            // hides the refresh progress.
            switch (PlaylistStatus.valueOf(status))
            {
            case ERROR_SAVING:
              return;
            case ERROR_LOADING:
              return;
            case ERROR_EXPANDING:
              Audio39503.this.hideRefreshAction();
              break;
            default:
              break;
            }
          }

        }

      }
      
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action));
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action));
    }
  }

  /**
   * Reconciles each playlist item's cache entry with the files on disk and with the player's
   * state, in the background. It returns whether any entry changed so onPostExecute can redraw the
   * list. All data is read through the activity field, which must be set before execute.
   */
  final class CacheUpdateTask extends AsyncTask
  {
    Audio39503 activity;

    CacheUpdateTask()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // The background pass always returns a Boolean, so the cast value is not null. Redrawing is
      // skipped after cancellation or when nothing changed.
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed.booleanValue()) && 
        (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;
      Playlist currentPlaylist = this.activity.playlist;
      if ((currentPlaylist != null) && (this.activity.audioCacheService != null))
      {
        boolean cachingEnabled = CacheSettings.isCacheEnabled();
        
        boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          // When the service is not playing this playlist, items are compared with
          // AudioItem.empty() instead of the service's current item.
          boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          AudioItem currentItem = playingThisPlaylist ? 
            this.activity.audioService.getCurrentItem() : 
            AudioItem.empty();
          int count = this.activity.playlist.size();
          // The loop checks isCancelled on each pass, so cancelling in onStop ends it between
          // items.
          for (int j = 0; (j < count) && (!isCancelled()); j++)
          {
            AudioItem item = this.activity.playlist.getItem(j);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (this.activity.audioCacheService.containsItem(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                // An entry marked saved whose file is gone, or with caching turned off, is
                // unmarked. A DOWNLOADED entry that is not yet marked is marked saved when its
                // file exists and caching is on, and is reset to NONE otherwise.
                if (cacheItem.cached)
                {
                  if (!((cachingEnabled) && (this.activity.cachedFileExists(cacheItem.fileName))))
                  {
                    this.activity.audioCacheService.setSaved(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((cachingEnabled) && (this.activity.cachedFileExists(cacheItem.fileName)))
                  {
                    this.activity.audioCacheService.setSaved(uri, true);
                  }
                  else
                  {
                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items are downloaded when auto-download is on, unless they are live
                // streams or not downloadable. A PLAYING or STREAMING state left on any item that
                // is not currently playing becomes STOPPED.
                if ((autoDownloadEnabled) && (state == CacheItem.CacheState.QUEUED))
                {       
                  if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                    this.activity.audioCacheService.downloadUrl(item.uri);
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && 
                  ((!playingThisPlaylist) || (!isCurrent)))
                {
                  this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item gets its live state: STREAMING or PLAYING while the service
              // plays, PAUSED while it is paused.
              if ((playingThisPlaylist) && (isCurrent))
              {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                  else
                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                  changed = true;
                }
                else if (this.activity.audioService.isPaused())
                {
                  this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a connected player only the file reconciliation runs. The continue statements
          // skip items that need no change, so changed is set only for entries that were updated.
          int count = this.activity.playlist.size();
          for (int j = 0; (j < count) && (!isCancelled()); j++)
          {
            AudioItem item = this.activity.playlist.getItem(j);
            if (item != null)
            {
              String uri = item.uri;
              if (this.activity.audioCacheService.containsItem(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached)
                {
                  if ((cachingEnabled) && (this.activity.cachedFileExists(cacheItem.fileName)))
                    continue;
                  this.activity.audioCacheService.setSaved(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if ((cachingEnabled) && (this.activity.cachedFileExists(cacheItem.fileName)))
                  {
                    this.activity.audioCacheService.setSaved(uri, true);
                  }
                  else
                  {
                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService cacheService = this.activity.audioCacheService;
      }
      
      // Wraps the result for onPostExecute.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }
  }
}
