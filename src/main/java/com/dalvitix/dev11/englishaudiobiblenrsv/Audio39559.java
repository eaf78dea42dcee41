/*
 * Shows one fixed audio playlist as a list with play, pause, seek, previous, next, shuffle and
 * repeat controls. Playback is handed to a bound AudioService, per-track cache state to a bound
 * AudioCacheService, and loading, expanding and saving the playlist to Audio39559_PlaylistManager,
 * whose results come back as local broadcasts. onStart binds both services and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them. currentPlaylist is the
 * shared state: it is built from resource arrays or adopted from the manager, then given to the
 * adapter and kept in step with the service's playlist. The track context menu adds track info,
 * sharing, cache actions and setting a track as a system sound, each behind permission flows that
 * keep the chosen track pending across dialogs and results.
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

import com.dalvitix.dev11.englishaudiobiblenrsv.AudioService.PlaybackState;
import com.dalvitix.dev11.englishaudiobiblenrsv.CacheItem.CacheState;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.AdvanceReason;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.LoadMode;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.RepeatMode;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Playlist activity for the Audio39559 tracks
 */
public class Audio39559 extends AndromoActivity implements View.OnClickListener,
                                            PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {

  /**
   * These codes do three jobs. They are context menu group ids (1, 2 and 3 match the cases in
   * onContextItemSelected), runtime permission request codes that onRequestPermissionsResult
   * switches on, and pendingRequestCode values. WRITE_SETTINGS_REQUEST is the separate
   * activity-result code for the system write-settings screen.
   */
  private final static int RINGTONE_REQUEST = 1;
  private final static int NOTIFICATION_REQUEST = 2;
  private final static int ALARM_REQUEST = 3;
  private final static int WRITE_SETTINGS_REQUEST = 50;

  private static boolean firstRun = true;

  /**
   * Static, so one helper instance serves every instance of this activity; isAdEnabled asks it
   * whether ads are on.
   */
  private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

  /**
   * The selected background color for the bottom music controls
   */
  private int controlsColor;

  /**
   * Permission request code and number of the track to use after getting permission
   */
  private int pendingRequestCode = -1;
  /**
   * A value of -1 in both fields means no request is pending. The two are always set together
   * before a dialog or permission request and cleared together on every exit path, so
   * onActivityResult and onRequestPermissionsResult can find out which track and which sound type
   * to apply.
   */
  private int pendingTrackIndex = -1;

  /**
   * Refreshed from PodcastPreferences at the start of every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * For showing toasts without flooding toasts if the user presses buttons rapidly
   */
  private Toast toast = null;

  /**
   * Both colors start out equal; applyToolbarColor recomputes them from the toolbar theme.
   * activeColor tints the transport buttons, the time texts and the title, and also the shuffle
   * and repeat icons while those modes are on. inactiveColor tints the shuffle and repeat icons
   * while the modes are off.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;

  /**
   * The receiver for messages from the AudioService about state changes
   */
  private AudioServiceReceiver audioReceiver;

  /**
   * The receiver for messages from the playlist manager about results of loading, expanding or saving a playlist
   */
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * The receiver for messages from SetRingtoneService
   */
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * Obtained in onCreate, before onStart registers receivers with it. The broadcasts stay within
   * the app process, so only in-process senders reach these receivers.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * The current playlist
   */
  private Playlist currentPlaylist;

  /**
   * Found in onCreate. playTrack, updateControls and the receivers call recyclerView.getAdapter()
   * without a null check, so they depend on the layout providing R.id.recycler.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The playback service
   */
  private AudioService audioService;

  /**
   * True if the service has been bound
   */
  private boolean serviceBound = false;

  /**
   * True after calling bindService() but before the connection callback has been called.
   */
  private boolean serviceBinding = false;

  private boolean canRingtone = false;
  private boolean canNotification = false;
  private boolean canAlarm = false;
  private boolean canShare = true;
  private boolean showShareAction = true;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;

  /**
   * Passed to AudioLabels.getLabel to build the fallback share text when no track description is
   * available.
   */
  int currentIndex = -1;

  /**
   * The connection to the playback service
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    // Runs once binding completes. In order it stores the service, refreshes the controls,
    // restarts blinking if paused, reconciles the activity's playlist with the service's, consumes
    // any pending auto-play request, and redraws the mode icons. The order matters because
    // playTrack and the auto-play checks need audioService to be set.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      // Show correct playback controls for current state
      updateControls();
      isVerbose();

      // Blink current time display while paused
      if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
        if (blinkTimer != null) blinkTimer.start();
      }

      if (currentPlaylist != null && audioService != null) {
        Playlist playlist = audioService.getPlaylist();
        if (playlist != null && playlist.size() != 0) {
          // When the service already holds the same playlist, the activity adopts the service's
          // instance rather than its own copy. The adapter then shows the service's current index
          // and state, and later changes made here reach the object the service plays.
          if (currentPlaylist.isSamePlaylist(playlist)) {
            currentPlaylist = playlist;
            audioService.startPosition = 0;
            // isCachingSupported returns false, so auto-resume is switched off here.
            audioService.setAutoResume(isCachingSupported());
            isCachingSupported();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlist);
            }
          }
        } else {
          // Service has no playlist, give it ours
          audioService.setPlaylist(currentPlaylist);
          audioService.startPosition = 0;
          audioService.setAutoResume(isCachingSupported());
        }
        isCachingSupported();
        // autoPlayTrack comes from the launch intent's AutoPlayTrack extra. Because && binds
        // tighter than ||, the test reads: stopped, or paused on a different playlist. For
        // example, a service paused on this same playlist does not restart. Either way the request
        // is reset to -1, so a later reconnect will not replay it.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          playFirstPending = false;
        } else if (playFirstPending) {
          playTrack(0);
          playFirstPending = false;
        }
      }
      // The icons are redrawn from the stored modes. A playlist adopted from the service above may
      // carry modes that were set elsewhere.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Android calls this when the connection is lost, not after unbindService. Only the bound
      // flag is cleared here.
      serviceBound = false;
    }
  };

  private AudioCacheService cacheService;
  private boolean cacheBound;
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      // Before this activity's own cache data file is selected, the shared file name is handed to
      // mergeAndDelete. setCurrentFile then points cache bookkeeping at the file specific to this
      // activity.
      cacheService.mergeAndDelete("audio_cache.dat");
      cacheService.setCurrentFile("Audio39559_cache.dat");
      isCachingSupported();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // On loss of the cache service the metadata loader is dropped along with the bound flag.
      metadataLoader = null;
      isCachingSupported();
    }
  };

  /**
   * Held so that onStop can cancel a pass that is still running and clear the reference.
   */
  private CacheUpdateTask cacheUpdateTask;
  /**
   * Background pass that brings every track's cache entry into line with the files on disk and,
   * when bound, with the playback service's current track. It returns whether any entry changed,
   * so onPostExecute redraws rows only when needed. The activity field must be set before execute,
   * since doInBackground dereferences it at once.
   */
  final class CacheUpdateTask extends AsyncTask {
    Audio39559 activity;

    @Override
    protected final void onPostExecute(Object changed) {
      // The result is the boxed flag from doInBackground. Rows are redrawn only when the task was
      // not cancelled and at least one entry changed, which avoids a full rebind of the list after
      // every pass.
      if (!isCancelled() && (Boolean) changed && activity.recyclerView != null) {
        // Update visible track rows
        RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
        if (recyclerAdapter != null) {
          recyclerAdapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.currentPlaylist;
      boolean changed = false;
      if (playlist != null && activity.cacheService != null) {
        // Both settings are read once per pass. With caching disabled, cacheFileExists is never
        // consulted and every file counts as missing.
        boolean cachingEnabled = CacheSettings.isCacheEnabled();
        boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // When the service plays some other playlist, playingItem is AudioItem.empty(), so no
          // track in this list can match as the one playing.
          boolean isPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem playingItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int totalTracks = activity.currentPlaylist.size();
          changed = false;
          // isCancelled is checked on every iteration, so cancel(true) from onStop ends a long
          // playlist scan at the next track.
          for (int wi = 0; wi < totalTracks && !isCancelled(); wi++) {
            AudioItem item = activity.currentPlaylist.getItem(wi);
            if (item != null) {
              String fileUrl = item.uri;
              boolean thisItemIsPlaying = item.isSameAs(playingItem);

              // Update cache state of track
              if (activity.cacheService.containsItem(fileUrl)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(fileUrl);
                // Reconciliation runs both ways. A saved entry whose file is gone is marked
                // unsaved. A DOWNLOADED entry becomes saved if its file exists and is reset to
                // NONE if it does not. Example: with caching disabled, every saved entry flips to
                // unsaved and every DOWNLOADED entry becomes NONE, and each of those sets changed.
                if (cacheItem.cached) {
                  boolean fileExists = cachingEnabled && activity.cacheFileExists(cacheItem.fileName);
                  if (!fileExists) {
                    activity.cacheService.setSaved(fileUrl, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  boolean fileExists = cachingEnabled && activity.cacheFileExists(cacheItem.fileName);
                  if (fileExists) {
                    activity.cacheService.setSaved(fileUrl, true);
                  } else {
                    activity.cacheService.setState(fileUrl, CacheState.NONE);
                  }
                  changed = true;
                }
                // Queued entries start downloading only when auto-download is on, and never for
                // items that are not downloadable or are live streams. An entry still marked
                // PLAYING or STREAMING is set to STOPPED once it is no longer the service's
                // current item on this playlist.
                CacheState cacheState = cacheItem.state;
                if (downloadQueued && cacheState == CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.downloadUrl(item.uri);
                  }
                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                  && (!isPlaylist || !thisItemIsPlaying)) {
                  // Clear state if it is no longer playing
                  activity.cacheService.setState(fileUrl, CacheState.STOPPED);
                  changed = true;
                }
              }

              // Update currently playing indicator
              if (isPlaylist && thisItemIsPlaying) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setState(fileUrl, CacheState.STREAMING);
                  } else {
                    activity.cacheService.setState(fileUrl, CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setState(fileUrl, CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }

        // Only check if current cache files still exist
        else {
          int totalTracks = activity.currentPlaylist.size();
          changed = false;
          for (int wi = 0; wi < totalTracks && !isCancelled(); wi++) {
            AudioItem item = activity.currentPlaylist.getItem(wi);
            if (item != null) {
              String fileUrl = item.uri;
              if (activity.cacheService.containsItem(fileUrl)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(fileUrl);
                if (cacheItem.cached) {
                  boolean fileExists = cachingEnabled && activity.cacheFileExists(cacheItem.fileName);
                  if (!fileExists) {
                    activity.cacheService.setSaved(fileUrl, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  boolean fileExists = cachingEnabled && activity.cacheFileExists(cacheItem.fileName);
                  if (fileExists) {
                    activity.cacheService.setSaved(fileUrl, true);
                  } else {
                    activity.cacheService.setState(fileUrl, CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (activity.currentPlaylist != null) {
        AudioCacheService service = activity.cacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }
  }

  private MetadataLoader metadataLoader;

  /**
   * Toggles the current time display on and off while paused
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Runnable for updating SeekBar progress
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int progress = audioService.getPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(progress);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
          return;
        }
        isVerbose();
      }
    }
  };

  @Override
  protected final boolean isAdEnabled() {
    // Whether ads show is decided by the shared helper, keyed with the string passed here.
    return helper.isEnabled(this, "none");
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio39559_activity_title);
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Local broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio39559_activity_title);

    // Inflate music_controls ViewStub
    ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
    if (vs != null) {
      int layoutResource = R.layout.music_controls;
      vs.setLayoutResource(layoutResource);
      vs.setInflatedId(-1);
      if (vs.inflate() == null) {
        vs.setVisibility(View.GONE);
      }
    }

    // The buttons are cached in fields so that updatePlayButtons can toggle them. Every control
    // routes its clicks to onClick in this activity.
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

    // Set up RecyclerView
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Row changes do not alter the RecyclerView's own size, which lets it skip relayout of itself
    // when the adapter changes.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // True while track info is shown or being fetched
    boolean trackInfoActive;
    // These keys mirror onSaveInstanceState. A restored pendingItem means a track info fetch was
    // in progress, so it counts as active even when the dialog itself was not showing.
    if (savedInstanceState != null) {
      trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoActive;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        trackInfoActive = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // The last status or title text is shown again at once, before any service connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoActive = false;
    }

    Intent intent = getIntent();
    // The auto-play extra is read only on a fresh launch, so recreation after rotation does not
    // start the track a second time.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    playFirstPending = false;

    // If the manager is already loading or expanding, for example across a rotation, no new
    // request is sent; the activity waits for the manager's broadcast instead.
    if (!Audio39559_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio39559_track_types, R.array.Audio39559_track_files);
      if (playlistExpandable) {
        // Load stored playlist; a day old playlist is reloaded unless track info is active
        needRefreshAction = true;
        // trackInfoActive also covers a restored pendingItem, so a fetch in progress counts as
        // well. In that case 0 is passed as the maximum age instead of 86,400,000 ms.
        loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
      } else {
        // Static playlist based on multiple resource ids
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio39559/playlist_342287_214224_39559";
        Playlist.PlaylistExpander tracks = expander.addTracks(this,
          R.array.Audio39559_track_files, R.array.Audio39559_track_titles,
          R.array.Audio39559_track_descriptions, R.array.Audio39559_track_types);
        // The stored shuffle and repeat modes are copied onto the new playlist, so it starts out
        // in the user's last chosen modes.
        tracks.loadMode = LoadMode.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClassName = getClass().getName();
        currentPlaylist = tracks.build();
        bindAdapter();
      }
    } else {
      // Use current playlist in PlaylistManager
      if (savedInstanceState == null) {
        // A chained assignment gives both flags the same isExpandable result. This happens only on
        // a fresh launch; after recreation both flags were already restored from the bundle.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio39559_track_types, R.array.Audio39559_track_files);
      }
      if (Audio39559_PlaylistManager.isExpanding(this)) {
        // While an expansion is in flight, refresh progress is shown. If the menu does not exist
        // yet, startRefresh records the request for onCreateOptionsMenu.
        startRefresh();
      }
    }

    // Hardware volume keys adjust the music stream while this activity is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Ads
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // This value matches the sentinel that applyToolbarColor treats as "take the color from the
    // toolbar theme".
    applyToolbarColor(0xffffffff);
  }

  /**
   * Color the music controls; -1 takes the color from the toolbar theme
   */
  private void applyToolbarColor(int toolbarColor) {
    // As an int, 0xffffffff equals -1, the sentinel described above. When the theme has no toolbar
    // theme, activeColor keeps its previous value.
    if (toolbarColor == 0xffffffff) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        int textColor = ThemeUtils.getThemeColor(this, toolbarTheme);
        int fade = ThemeUtils.getTextColor(textColor);
        activeColor = fade;
      }
    } else {
      activeColor = toolbarColor;
    }
    // inactiveColor defaults to the active color. With a toolbar theme it becomes a secondary
    // shade derived from the theme's text color and activeColor.
    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      int textColor = ThemeUtils.getThemeColor(this, toolbarTheme);
      int fade = ThemeUtils.getSecondaryTextColor(textColor, activeColor);
      inactiveColor = fade;
    }

    // Views are looked up fresh instead of through the cached fields, so this also works before
    // those fields are set. Shuffle and repeat start in the inactive tint; updateShuffleIcon and
    // updateRepeatIcon later switch them for the current modes.
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setTextColor(activeColor);
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) timeCurrent.setTextColor(activeColor);
    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) timeTotal.setTextColor(activeColor);
  }

  @Override
  protected final void applyThemeColors(int colorControls, int colorContent) {
    // -1 means no controls color was supplied, and the background is then left unchanged. The
    // content color is always passed on to applyToolbarColor.
    if (colorControls != -1) {
      controlsColor = colorControls;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) musicControls.setBackgroundColor(controlsColor);
    }
    applyToolbarColor(colorContent);
  }

  private static String eventKey() {
    // Yields "audio_event": the lower-cased activity type followed by "_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Start communication with music services.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Connect to playback service
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this,
        AudioService.class);
      // The PLAYER_TYPE extra is always 0 on this bind intent.
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // Binding with BIND_AUTO_CREATE creates the cache service if it is not running. Its connection
    // callback then merges and selects the cache data files.
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Subscribe to playback service broadcasts
    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, audioFilter);
      }
    }

    // Subscribe to SetRingtoneService broadcasts
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    // Subscribe to playlist manager broadcasts
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39559.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39559.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39559.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    // Update playback controls
    updateControls();
  }

  /**
   * Reload or expand an expandable playlist on restart
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are refreshed on restart. Status EXPANDED triggers a new
    // expansion, SAVED triggers a load of the saved file (accepted if under a day old), and any
    // other status does nothing.
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus playlistStatus = Audio39559_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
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

    // Save position
    savePosition();

    retaining = false;
  }

  @Override
  public final void reloadAds() {
    super.reloadAds();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Unsubscribe from broadcasts and unbind the playback service
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Save playlist
    if (playlistExpandable && !Audio39559_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancel cache update task
    if (cacheUpdateTask != null) {
      // cancel(true) makes the background loop stop at its next isCancelled check, and
      // onPostExecute will not redraw rows.
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }

    // Unbinding only happens when a connection exists. Both binding flags are cleared together, so
    // the next onStart binds again.
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Unregister local broadcast receivers
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped so the next setTrackTitle and updateControls look them up again.
    trackTitleView = null;
    seekBar = null;

    // Stop refreshing the action
    stopRefresh();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.audio_list_options_menu, menu);

    // Put a share action on the Action Bar if requested
    if (showShareAction) {
      // The share action is placed on the action bar when room allows and gets its share icon.
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for playlists that can be refreshed. If startRefresh ran
    // before the menu existed, startProgress is set, and the progress starts now that the item is
    // available.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgress) {
        startRefresh();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Menu creation finishes in the base class's createOptionsMenu, which receives the same
    // inflater and menu.
    return super.createOptionsMenu(mi, menu);
  }

  /**
   * Check the current shuffle and repeat modes when the menu is opened
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
      if (shuffleSubMenu != null) {
        MenuItem selectedShuffleItem;
        ShuffleMode shuffleMode = getShuffleMode();
        // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
          selectedShuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
        } else {
          selectedShuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
        }
        if (selectedShuffleItem != null) {
          selectedShuffleItem.setChecked(true);
        }
      }
    }

    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
      if (repeatSubMenu != null) {
        MenuItem selectedRepeatItem;
        RepeatMode repeatMode = getRepeatMode();
        // The two repeating modes map to their own entries; any other mode checks "off".
        switch (repeatMode) {
          case ALL_TRACKS:
            selectedRepeatItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
            break;
          case ONE_TRACK:
            selectedRepeatItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
            break;
          default:
            selectedRepeatItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
        }
        if (selectedRepeatItem != null) {
          selectedRepeatItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handle options menu selection
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handled items set result to true. Shuffle entries leave it false, so those items are also
    // passed to the base class.
    boolean result = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      case R.id.refresh:
        // The list's scroll position is stored before re-expansion, so bindAdapter can restore it
        // when the new playlist arrives.
        savePosition();
        expandPlaylist();
        eventKey();
        getString(R.string.Audio39559_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio39559");
        Analytics.trackEvent("Audio", "Refresh", null);
        result = true;
        break;
      case R.id.share: {
        // Share text is chosen in priority order. First comes the service's now-playing text, plus
        // the URI for a remote track. Next comes a description of the playlist's current item.
        // Last comes a label from AudioLabels. Example: now-playing "Track A" on a remote item
        // with URI u gives the listening_to text for "Track A", a space, then u.
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          // The "no track" placeholder is never shared as a title.
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem track = audioService.getCurrentItem();
          if (track != null && track.isRemote()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += track.uri;
          }
        } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
          shareText = describeTrack(currentPlaylist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to,
                  AudioLabels.getLabel(this, currentIndex));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        result = true;
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          // Stopping goes through a service intent built from the service's own stop action, not
          // through a direct call.
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        result = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        // Repeat changes need a playlist. With none, result stays false and the base class handles
        // the item.
        if (currentPlaylist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (currentPlaylist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (currentPlaylist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
    }
    return result || super.onOptionsItemSelected(item);
  }

  /**
   * Fill the context menu for a track
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // A position outside the playlist adds nothing, so no menu is shown for that row.
    if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) {
      return;
    }
    AudioItem track = currentPlaylist.getItem(position);
    if (track != null) {
      menu.setHeaderTitle(track.title);
      // Each entry's item id carries the row position and its group id carries the action.
      // onContextItemSelected reads both.
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // With the fields as declared, canRingtone, canNotification and canAlarm are false and
    // canShare is true, so rows get only Track info and Share. A ringtone entry also needs
    // telephony.
    if (canRingtone && hasTelephony()) {
      menu.add(RINGTONE_REQUEST, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (canNotification) {
      menu.add(NOTIFICATION_REQUEST, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (canAlarm) {
      menu.add(ALARM_REQUEST, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (canShare) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the row position; -1 marks an item that belongs to the base class.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case 1:
        if (canRingtone) {
          // Changing a system sound needs write-settings access first. Without it,
          // requestWriteSettings asks for it, and onActivityResult resumes at setSoundChecked with
          // the stored position.
          if (canWriteSettings()) {
            setSoundChecked(RINGTONE_REQUEST, position);
          } else {
            requestWriteSettings(RINGTONE_REQUEST, position);
          }
        }
        break;
      case 2:
        if (canNotification) {
          if (canWriteSettings()) {
            setSoundChecked(NOTIFICATION_REQUEST, position);
          } else {
            requestWriteSettings(NOTIFICATION_REQUEST, position);
          }
        }
        break;
      case 3:
        if (canAlarm) {
          if (canWriteSettings()) {
            setSoundChecked(ALARM_REQUEST, position);
          } else {
            requestWriteSettings(ALARM_REQUEST, position);
          }
        }
        break;
      case 4:
        // Share item
        if (canShare) {
          // shareIntent stays null when there is no playlist or no track at the position. A toast
          // explains which case applies and no chooser opens.
          Intent shareIntent = null;
          if (currentPlaylist != null) {
            AudioItem track = currentPlaylist.getItem(position);
            if (track != null) {
              String trackDescription = describeTrack(track);
              String shareText;
              if (trackDescription.length() == 0) {
                shareText = getString(R.string.listening_to, AudioLabels.getLabel(this, currentIndex));
              } else {
                shareText = trackDescription;
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      case 6:
        // Track info
        if (currentPlaylist != null) {
          AudioItem item2 = currentPlaylist.getItem(position);
          if (item2 != null) {
            item2.type.isLiveStream();
            // The chosen item is stored before showDialog(3). Preparing that progress dialog in
            // onPrepareDialog is what starts the metadata fetch for it.
            pendingItem = item2;
            showDialog(3);
          }
        }
        break;
      case 11:
        if (currentPlaylist != null) {
          AudioItem track = currentPlaylist.getItem(position);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            // Each PendingIntent gets a fresh request code from IdGenerator. PendingIntents that
            // differ only in extras count as the same, so a shared code would make a later
            // download reuse an earlier track's play intent.
            final int requestCode = IdGenerator.next();
            Playlist playlist = currentPlaylist;

            // PLAY intent to start once the track is available
            String trackTitle = track.title;
            // The PLAY intent names the track index, the playlist id and the manager's action
            // prefix, so the service can start this exact track once the download finishes.
            Intent playAudioIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
              null, this, AudioService.class);
            playAudioIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
            playAudioIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playAudioIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", playlist.id);
            }
            playAudioIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
              Audio39559_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              playAudioIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", trackTitle);
            }
            // A second pending intent asks the manager to load this activity's saved playlist
            // file, and travels inside the play request.
            Intent loadPlaylistIntent = Audio39559_PlaylistManager.createLoadIntent(this, "Audio39559_playlist.json");
            playAudioIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

            PendingIntent playIntent = PendingIntent.getService(this, requestCode, playAudioIntent, 0);
            if (playIntent != null) {
              // With the cache service bound, the download is requested directly. Otherwise a
              // DOWNLOAD intent starts the service with the source URI, autoplay set and the
              // pending play intent.
              if (cacheService != null) {
                cacheService.download(track.uri, false, true, playIntent);
              } else {
                Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", track.uri);
                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", playIntent);
                startService(downloadIntent);
              }

              eventKey();
              getString(R.string.Audio39559_activity_title);
              Analytics.trackEvent("Audio", "Play", "Audio39559");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12:
        if (currentPlaylist != null) {
          AudioItem track = currentPlaylist.getItem(position);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            // Download without playing, under the same limits as above: no live streams and no
            // items that are not downloadable. The service is called directly when bound and
            // started by intent otherwise.
            if (cacheService != null) {
              cacheService.downloadUrl(track.uri);
            } else {
              Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", track.uri);
              downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      case 13:
        // Cancelling needs a bound cache service; otherwise the item is ignored.
        if (currentPlaylist != null && cacheService != null) {
          AudioItem track = currentPlaylist.getItem(position);
          if (track != null) {
            cacheService.cancelDownload(track.uri);
          }
        }
        break;
      case 14:
        // Groups 14 and 15 both play the row's track and log the same analytics event.
        playTrack(position);
        eventKey();
        getString(R.string.Audio39559_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39559");
        break;
      case 15:
        playTrack(position);
        eventKey();
        getString(R.string.Audio39559_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39559");
        break;
      case 16:
        // Pause acts only when the row is the service's current track on this same playlist;
        // pausing any other row does nothing.
        if (audioService != null && currentPlaylist != null
          && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          // Pause
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if (audioService != null && currentPlaylist != null
          && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          // Stop playback
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // The playing row seeks to 0 and has its stored progress reset. Any other row has only its
      // stored progress reset, and only with a bound cache service. Rows are redrawn only when
      // something changed.
      case 18:
        // Rewind the track to its start
        if (audioService != null && currentPlaylist != null) {
          boolean notifyAdapter = false;
          if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(currentPlaylist.getUri(position), 0);
            }
            notifyAdapter = true;
          } else if (cacheService != null) {
            cacheService.setProgress(currentPlaylist.getUri(position), 0);
            notifyAdapter = true;
          }
          if (notifyAdapter) {
            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
            if (recyclerAdapter != null) {
              recyclerAdapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deleting a cached file goes through the bound service, or through a DELETE intent when it
      // is not bound.
      case 19:
        if (currentPlaylist != null) {
          AudioItem track = currentPlaylist.getItem(position);
          if (track != null) {
            if (cacheService != null) {
              cacheService.deleteCached(track.uri);
            } else {
              Intent deleteIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", track.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Every handled group reports the item as consumed.
    return true;
  }

  private void setSoundChecked(int requestCode, int position) {
    // The request and track are stored before any dialog or permission request, so the
    // asynchronous callbacks can finish the job later.
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = position;

    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // If the user declined before, a rationale dialog appears first. OK requests the permission
      // using the stored code, while Cancel or a dismissal clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio39559.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          });
        return;
      }
      // Otherwise the permission is requested directly. The result arrives in
      // onRequestPermissionsResult with requestCode, which then applies the stored track index.
      ActivityCompat.requestPermissions(this,
        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        requestCode);
      return;
    }

    // Permission is already granted
    switch (requestCode) {
      // Permission is granted, so the sound is set at once. An unknown code sets nothing, and the
      // pending state is cleared in every case.
      case RINGTONE_REQUEST:
        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case NOTIFICATION_REQUEST:
        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case ALARM_REQUEST:
        setAsSound(position, RingtoneManager.TYPE_ALARM);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Convenience method for permission dialogs
   */
  private void showPermissionDialog(String msg,
                                    DialogInterface.OnClickListener onOkClicked,
                                    DialogInterface.OnCancelListener onCancel) {
    // Both buttons share the onOkClicked listener, which tells them apart by its which argument.
    // Back or an outside tap goes to onCancel instead.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onOkClicked).setNegativeButton(android.R.string.cancel, onOkClicked).setOnCancelListener(onCancel).create().show();
  }

  /**
   * Handle results of permission requests for ringtones, notifications and alarms
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case RINGTONE_REQUEST:
        // grantResults can be empty when the request is interrupted, so the length check comes
        // before the grant check.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Clear pending request
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Ask the user to allow writing system settings
   */
  private void requestWriteSettings(int requestCode, int position) {
    // The track is stored because the write-settings screen reports back only through
    // onActivityResult, which has no position of its own.
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = position;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The system write-settings screen expects the package: URI form to open on this
              // app's own entry.
              intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
              startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
              break;
            }
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  private boolean canWriteSettings() {
    // Before API 23 the write-settings permission is granted at install time, and
    // Settings.System.canWrite does not exist there, so true is returned.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * A live stream whose URL equals this value skips the metadata fetch in onPrepareDialog and
   * shows empty info. volatile makes a write from one thread visible to reads on another. It is
   * saved and restored with instance state.
   */
  volatile String lastBadHtml;
  private View trackInfoView;
  /**
   * True while the track info dialog is up; it is cleared by the dialog's OK button or by
   * cancelling.
   */
  boolean showingTrackInfo;

  /**
   * Read from the dialog's ScrollView in onSaveInstanceState and re-applied in onPrepareDialog, so
   * a rotation keeps the reader's place in a long description.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Non-null while a fetch is in progress. It is parcelled into saved state so that onCreate can
   * tell a fetch was interrupted.
   */
  AudioItem pendingItem;
  /**
   * The running fetch, kept so the progress dialog's cancel handler and onDestroy can cancel it.
   */
  TrackInfoTask infoTask;

  /**
   * Fill the track info fields and show the track info dialog
   */
  private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
    // The fetch is over, so the task and pending item are cleared right away. The UI work is
    // posted to the handler, so the dialogs are touched on the main thread whatever thread
    // delivered the result.
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // Order matters. The progress dialog is removed, the fields are filled, the scroll is
          // reset to the top, and only then is the info dialog shown, because onPrepareDialog
          // reads these fields.
          removeDialog(3);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          if (isValidHtml(item.uri)) {
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
            return;
          }
          Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
        }
      });
    }
  }

  private boolean isValidHtml(String url) {
    // With lastBadHtml null, every non-null URL counts as valid.
    return url != null && !url.equals(lastBadHtml);
  }

  private void setTrackInfo(AudioItem item, StreamMetadata info) {
    // The empty metadata is recognised by reference comparison with StreamMetadata.empty(). Given
    // real metadata, the title gets the song title after a blank line: "Genesis 1" with song
    // "Chapter One" becomes "Genesis 1", two line separators, then "Chapter One".
    if (info != null && info != StreamMetadata.empty()) {
      String property = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + property + property + info.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // The listener block has five lines: online or offline depending on whether status is
      // non-zero, current and unique listeners, peak, maximum, and bitrate, separated by the
      // platform line separator.
      trackInfoShoutcast = new StringBuilder()
        .append(getString(info.status != 0
          ? R.string.metadata_status_online
          : R.string.metadata_status_offline)).append(property)
        .append(getString(R.string.metadata_current_listeners,
          Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
        .append(getString(R.string.metadata_peak_listeners,
          Integer.valueOf(info.peakListeners))).append(property)
        .append(getString(R.string.metadata_max_listeners,
          Integer.valueOf(info.maxListeners))).append(property)
        .append(getString(R.string.metadata_bitrate,
          Integer.valueOf(info.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are always emptied here, so onPrepareDialog hides those sections for
    // any freshly fetched info.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        // The view is kept in a field so that onPrepareDialog can fill it and onSaveInstanceState
        // can read its scroll position. OK and cancel both mark the dialog as no longer showing.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
              showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
              showingTrackInfo = false;
            }
          }).create();
        break;
      case 3: {
        // An indeterminate progress dialog. Cancelling it stops the fetch, clears the pending item
        // and removes the dialog, so the next showDialog(3) builds a fresh one. If no task is
        // running, cancelling only dismisses it.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (infoTask != null) {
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
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Each section appears only when its text is non-empty; otherwise its heading, divider and
      // text are all hidden, so empty fields leave no gaps.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleView.setText(trackInfoTitle);
          } else {
            // An empty title shows a placeholder instead of a blank line.
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistText != null) artistText.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) albumHeading.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (albumText != null) albumText.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (yearText != null) yearText.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Restore the scroll position of the info dialog
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted, so it runs after layout; scrolling before the content is
              // measured would have no effect.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null) descriptionText.setVisibility(View.GONE);
        }
        return;
      }
    } else if (id == 3) {
      // Preparing dialog 3 is what starts the fetch. A live stream whose URL is not the last known
      // bad one gets a MetadataFetchTask, and other live streams get empty info. Assets get an
      // AssetInfoTask on an opened file descriptor, and everything else gets a FileMetadataTask.
      final AudioItem item = this.pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isValidHtml(item.uri)) {
            this.pendingItem = item;
            MetadataFetchTask shoutcastTask = new MetadataFetchTask(new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(StreamMetadata info) {
                showTrackInfo(item, info);
              }
            });
            infoTask = shoutcastTask;
            // The stream URI is the task's only parameter; its result reaches showTrackInfo
            // through the listener.
            shoutcastTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, StreamMetadata.empty());
          return;
        }
        this.pendingItem = item;
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
          @Override
          public void onTrackInfo(StreamMetadata info) {
            showTrackInfo(item, info);
          }
        };
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          infoTask = assetTask;
          try {
            String url = item.uri;
            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
            // Asset paths are relative to the playlist folder when it has one. Example: folder
            // "music" with URI "a.mp3" opens "music/a.mp3", while a null or empty folder opens
            // "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            // openFd throws an IOException when the asset is missing or stored compressed, which
            // leads to the catch below.
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            // On failure the fetch state is cleared and the dialog still appears, with empty info,
            // through the same handler path used for success.
            infoTask = null;
            this.pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  showTrackInfo(item, StreamMetadata.empty());
                }
              });
            }
            return;
          }
        }
        // Items that are neither live streams nor assets are read by a FileMetadataTask from their
        // URI.
        FileMetadataTask urlTask = new FileMetadataTask(listener);
        infoTask = urlTask;
        urlTask.execute(new String[]{item.uri});
        return;
      }
      // With no item to fetch, the progress dialog is removed in a posted runnable, which runs
      // after showDialog has returned.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
          }
        });
      }
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // On return from the settings screen, write access is checked again. If it is granted and a
    // request is stored, setSoundChecked resumes, and that step may still ask for storage
    // permission. Otherwise the pending request is dropped.
    if (requestCode == WRITE_SETTINGS_REQUEST) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setSoundChecked(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony. Only a device that reports
    // PHONE_TYPE_NONE returns false.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Ask SetRingtoneService to use a track as ringtone, notification or alarm sound
   */
  private void setAsSound(int position, int ringtoneType) {
    // Checks run in order: external storage mounted, a playlist present, a valid position, not a
    // live stream, and telephony for ringtones. Each failure shows its own long toast and stops.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (currentPlaylist != null) {
        AudioItem track;
        if (currentPlaylist.isValidIndex(position)) {
          track = currentPlaylist.getItem(position);
        } else {
          track = null;
        }
        if (track != null) {
          if (track.type.isLiveStream()) {
            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The work is handed to SetRingtoneService along with the track, the playlist folder for
          // resolving assets, and the RingtoneManager type.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", track);
          intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER",
            currentPlaylist.folder);
          intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this,
      getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
      Toast.LENGTH_LONG).show();
  }

  private String getSoundTypeName(int ringtoneType) {
    // Alarm is handled outside the switch. Ringtone and notification map to their labels, and any
    // other type throws IllegalArgumentException.
    if (ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
          return getString(R.string.notification_sound);
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return getString(R.string.alarm_sound);
  }

  /**
   * Text to share for a track: title with optional details and URL
   */
  private String describeTrack(AudioItem track) {
    String text = "";
    if (track != null) {
      String title = track.title;
      if (title != null && title.length() > 0) {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Details in parentheses list the available artist, album and year, joined by commas in
        // that order. Example: title "John 3", artist "A", no album, year "2001" gives "John 3 (A,
        // 2001)".
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            String withArtist = details + artist;
            details = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasAlbum) {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasYear) {
            details = details + year;
          }
          title = details + ")";
        }
        // The title is non-empty on this path, so a remote track gives title, a space, then its
        // URI, and a local track gives the title alone.
        text = track.isRemote() ? (title.length() > 0 ? title + " " : title) + track.uri : title;
      } else {
        // Without a title, the URI alone is used, and an empty text results when there is no URI
        // either. The result is always wrapped in the listening_to format.
        String url = track.uri;
        if (url != null && url.length() > 0) {
          text = track.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Called during teardown for a configuration change; the flag stays set until the next
    // onPause.
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Save activity state in case of rotation or rebuild after destruction
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // pendingItem is stored only when a fetch is running, so onCreate gets null for the key
    // otherwise.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read live from the dialog's ScrollView, and only while the dialog is
    // showing; otherwise the key is absent and onCreate falls back to 0.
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
    outState.putBoolean("StartProgressWhenActionReady", startProgress);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onDestroy() {
    // The running fetch is cancelled and references are dropped before super.onDestroy, so a late
    // result finds no pending item. The blink timer is stopped so it no longer changes visibility
    // on the dead view.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    blinkTimer.stop();
    super.onDestroy();
  }

  /**
   * Ask the playlist manager to expand the playlist from the track resources and save it
   */
  private void expandPlaylist() {
    Intent playlistManagerIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39559.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio39559_PlaylistManager.class);
    // The expander gets the path and modes but no tracks, and its playlist becomes the manager's
    // current playlist. The manager receives the four resource array ids and the file name in the
    // extras.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio39559/playlist_342287_214224_39559";
    expander.loadMode = LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio39559_PlaylistManager.setCurrentPlaylist(expander.build());

    playlistManagerIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio39559_track_files);
    playlistManagerIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio39559_track_titles);
    playlistManagerIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio39559_track_descriptions);
    playlistManagerIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio39559_track_types);
    playlistManagerIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
      "Audio39559_playlist.json");
    // SAVE_AFTER_EXPANDING asks the manager to write the expanded playlist to the file. The
    // outcome arrives as PLAYLIST_EXPANDED or as an ERROR broadcast.
    playlistManagerIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistManagerIntent);

    // Show refreshing when changing playlist
    startRefresh();
  }

  /**
   * Show the current playlist in the RecyclerView and start any pending auto-play
   */
  private void bindAdapter() {
    // The adapter is created once and afterwards only handed the new playlist, so the list keeps
    // its adapter across reloads.
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio39559));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(currentPlaylist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // The row index saved by savePosition is restored, defaulting to the top.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (currentPlaylist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so the test reads: stopped, or paused on a different playlist.
        // The auto-play request is consumed either way.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // With no play-first request pending, the method returns without touching the flag.
        if (!playFirstPending) {
          return;
        }
        boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      playFirstPending = false;
    }
  }

  @Override
  public final void onTrackClick(int position) {
    // Negative positions are ignored, since the adapter may report -1 for a row that is no longer
    // bound.
    if (position < 0) return;
    playTrack(position);

    eventKey();
    getString(R.string.Audio39559_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio39559");
  }

  /**
   * Send the playback service an intent to play the selected track
   */
  private void playTrack(int index) {
    if (currentPlaylist != null) {
      // The activity's playlist cursor moves even when no intent can be sent, so the highlighted
      // row follows the tap.
      currentPlaylist.setCurrentIndex(index);
    }
    PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The intent is sent only when the adapter has an item at the index and the service is bound.
    // The service is first handed this playlist, so the index refers to it.
    if ((listAdapter != null ? (AudioItem) listAdapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(currentPlaylist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
      this.startService(intent);
      // Clearing the cached title view makes updateControls fetch the now-playing text again for
      // the new track.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        // If the service is not bound, it is bound with the same PLAY intent; onServiceConnected
        // then refreshes the controls.
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateControls();
    }
  }

  /**
   * Cleared in onCreate. It is consumed by onServiceConnected or bindAdapter, whichever first sees
   * both the playlist and the service.
   */
  private boolean playFirstPending;

  private SharedPreferences getPrefs() {
    // Shuffle and repeat modes live in this named preferences file, not in getPreferences, which
    // Android keys by activity class and which holds this activity's scroll row.
    return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Set the repeat mode both here and in service; show optional toast
   * @param repeatMode
   * @param toastText set to null to avoid toast
   */
  private void setRepeatMode(RepeatMode repeatMode, String toastText) {
    // The service, the playlist and the icon are updated before the mode is stored. commit writes
    // synchronously, so getRepeatMode sees the new value at once.
    if (audioService != null) audioService.setRepeatMode(repeatMode);
    if (currentPlaylist != null) currentPlaylist.repeatMode = repeatMode;
    updateRepeatIcon(repeatMode);
    // Store repeat setting in app preferences so that it isn't lost if Playlist is replaced
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_KEY, repeatMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * PLAYLIST_MODE_KEY is the preference key that stores the shuffle mode.
   */
  private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
  private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

  /**
   * Set the shuffle mode both here and in service; show optional toast
   * @param shuffleMode
   * @param toastText set to null to avoid toast
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = shuffleMode;
      // The activity's playlist is reshuffled each time SHUFFLE is chosen. Choosing SEQUENTIAL
      // only changes the mode and does not restore the original order here.
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        currentPlaylist.shuffle();
      }
    }
    Playlist servingPlaylist;
    if (audioService != null) {
      servingPlaylist = audioService.getPlaylist();
    } else {
      servingPlaylist = null;
    }
    if (servingPlaylist != null) {
      servingPlaylist.shuffleMode = shuffleMode;
      // The service's playlist is shuffled too, but only when there is no activity playlist or
      // hasSameOrder reports an order different from the activity's. That avoids shuffling twice
      // when both already share one order.
      if (shuffleMode == ShuffleMode.SHUFFLE && (currentPlaylist != null ? !servingPlaylist.hasSameOrder(currentPlaylist) : true)) {
        servingPlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    // Store shuffle setting in app preferences so that it isn't lost if Playlist is replaced
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Return the repeat mode from saved preferences, else from the playlist or service
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // An absent key yields OFF. valueOf throws IllegalArgumentException for a stored name that
      // is not a RepeatMode. The playlist and service fallbacks are reached only when getPrefs
      // returns null.
      String repeatModeStr = prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name());
      repeatMode = RepeatMode.valueOf(repeatModeStr);
    } else {
      repeatMode = null;
    }
    if (repeatMode == null) {
      if (currentPlaylist != null) {
        repeatMode = currentPlaylist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Return the shuffle mode from saved preferences, else from the playlist or service
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // An absent key yields SEQUENTIAL. valueOf throws for an unknown stored name, and the
      // fallbacks apply only when preferences are unavailable.
      String shuffleModeStr = prefs.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name());
      shuffleMode = ShuffleMode.valueOf(shuffleModeStr);
    } else {
      shuffleMode = null;
    }
    if (shuffleMode == null) {
      if (currentPlaylist != null) {
        shuffleMode = currentPlaylist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Receives state updates from the playback service
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about any other playlist are dropped, so another activity's playback never
      // moves these controls.
      if (!isPlayingPlaylist()) {
        // Ignore update messages about another playlist
        return;
      }
      if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws for a null or unknown state name.
        final PlaybackState state = PlaybackState.valueOf(stateStr);
        switch (state) {
          // When a track starts preparing, its title is shown, the pause button appears early,
          // blinking stops, and progress resets to the start.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            resetBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            // onStop nulls seekBar, so it is looked up again before being reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayButtons(false);
            resetBlink();
            // A stopped player clears the title, unless the "no track" placeholder is showing, in
            // which case it stays.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // Playing goes through updateControls, which reads the duration and restarts the
            // once-a-second progress polling.
            controlsUpdateEnabled();
            updateControls();
            updatePlayButtons(true);
            resetBlink();
            break;
          case Paused:
            updatePlayButtons(false);
            // Blink current time display while paused
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          default:
            break;
        }
        // Every state change redraws the rows so the playing, paused or stopped indicator follows
        // the service.
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        if (recyclerAdapter != null) {
          recyclerAdapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The SeekBar and the time text jump to the broadcast position. Nothing happens while
          // seekBar is null, such as after onStop.
          int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
          return;
        }
        isVerbose();
        return;
      }
      if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        showsNowPlayingText();
        String nowText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the "no track" placeholder. A non-empty text while stopped is
        // blanked, unless the placeholder is already showing.
        if (nowText == null || nowText.length() == 0) {
          nowText = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == PlaybackState.Stopped
          && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          nowText = "";
        }
        setTrackTitle(nowText);
        return;
      }
      if (!"com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)
        && "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
        // ERROR broadcasts show their message in the title line; TRACK_CHANGED takes no action
        // here.
        String message = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receives results of loading, expanding and saving the playlist
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether the service follows this playlist is decided before currentPlaylist is replaced:
        // either the service has no playlist or it holds the same one as the old instance.
        boolean sameAudioPlaylist = false;
        if (audioService != null) {
          Playlist audioServiceList = audioService.getPlaylist();
          if (audioServiceList == null || audioServiceList.isSamePlaylist(currentPlaylist)) {
            sameAudioPlaylist = true;
          }
        }
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio39559_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // The manager's playlist is adopted with the stored modes imposed, then synced with the
          // service and bound to the list. The list therefore shows the user's modes, not those
          // saved in the file.
          currentPlaylist = loadedPlaylist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;
          syncServicePlaylist(currentPlaylist);
          bindAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Save playlist
          savePlaylist();

          // A service that was playing this playlist, or had none, is switched to the newly loaded
          // instance.
          if (sameAudioPlaylist) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
          controlsUpdateEnabled();
          updateControls();
          isVerbose();

          // Blink current time display while paused
          if (audioService != null && isPlayingPlaylist()
            && audioService.getState() == PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
          isCachingSupported();
        }
      } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand playlist if it could not be loaded
        expandPlaylist();
      } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean sameAudioPlaylist = false;
        if (audioService != null) {
          Playlist audioServiceList = audioService.getPlaylist();
          // Same pre-replacement check as for a loaded playlist; the expanded result is adopted
          // the same way but not saved here, since the expansion request already asked the manager
          // to save.
          if (audioServiceList == null || audioServiceList.isSamePlaylist(currentPlaylist)) {
            sameAudioPlaylist = true;
          }
        }
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio39559_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          currentPlaylist = loadedPlaylist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;
          syncServicePlaylist(currentPlaylist);
          bindAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (sameAudioPlaylist) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
          isCachingSupported();
        }
        // Refresh progress stops whether or not the manager produced a playlist.
        stopRefresh();
      } else if (!"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39559.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Only ERROR_EXPANDING stops the refresh progress; load and save errors leave the UI as
          // it is. valueOf throws for an unknown status name.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
              return;
            case ERROR_LOADING:
              return;
            case ERROR_EXPANDING:
              stopRefresh();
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
      isCachingSupported();
    }
  }

  /**
   * Give the playback service the new playlist, keeping its current track if it plays the same list
   */
  private void syncServicePlaylist(Playlist playlist) {
    // Nothing happens without both a service and a new playlist. A service with no playlist simply
    // gets the new one.
    if (audioService != null && playlist != null) {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        Playlist.checkState();
        if (!oldPlaylist.isEqualTo(currentPlaylist)) {
          // When the service's list differs and belongs to another playlist, it is left in place.
          if (!oldPlaylist.isSamePlaylist(playlist)) {
            // Don't replace playlist
            return;
          }
          int oldTrackIndex = oldPlaylist.getCurrentIndex();
          // The current track is carried over by item, not by index. Example: if the service plays
          // an item that was at index 4 but now sits at 6 in the reloaded list, indexOf finds 6,
          // or indexOfUri does when only the URI still matches.
          if (oldTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              oldTrackIndex = playlist.indexOf(currentItem);
              if (oldTrackIndex == -1) {
                // Try matching by URL
                oldTrackIndex = playlist.indexOfUri(currentItem.uri);
              }
            } else {
              oldTrackIndex = -1;
            }
          }
          // Only a valid index is applied; -1 leaves the new playlist's own current index.
          if (playlist.isValidIndex(oldTrackIndex)) {
            playlist.setCurrentIndex(oldTrackIndex);
          }
        }
        // The playlist takes the service's playback state before being handed over, so rows show
        // the right indicator.
        playlist.playerState = audioService.getState();
      }
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
    }
  }

  private boolean cacheFileExists(String filename) {
    // Returns false with no cache service or an empty name; otherwise it checks the path that the
    // cache service resolves for the name.
    return cacheService != null && filename != null && filename.length() > 0
      && new File(cacheService.getFilePath(filename)).exists();
  }

  private static boolean controlsUpdateEnabled() {
    return true;
  }

  private static boolean isVerbose() {
    return false;
  }

  private static boolean showsNowPlayingText() {
    return true;
  }

  /**
   * Returns false, so every setAutoResume(isCachingSupported()) call turns auto-resume off.
   */
  private static boolean isCachingSupported() {
    return false;
  }

  /**
   * True when the audio service plays the playlist of this activity
   */
  private boolean isPlayingPlaylist() {
    // The common guard for the receiver, the SeekBar listener, the play/pause toggle and
    // previous/next: the service must hold this activity's playlist.
    return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Handle playback control clicks
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int id = v.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // Play hands the service this playlist and asks for its current index, or 0 when there is
        // no playlist.
        audioService.setPlaylist(currentPlaylist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
          currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
        this.startService(intent);

        eventKey();
        getString(R.string.Audio39559_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39559");
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // When the service plays this playlist, previous and next go to the service. Otherwise only
      // the local cursor moves and rows are redrawn, so the highlight shifts without starting
      // playback.
      if (isPlayingPlaylist()) {
        this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else if (currentPlaylist != null) {
        currentPlaylist.previous();
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        if (recyclerAdapter != null) {
          recyclerAdapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (currentPlaylist != null) {
        currentPlaylist.next(AdvanceReason.MANUAL);
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        if (recyclerAdapter != null) {
          recyclerAdapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Toggles between the two shuffle modes and shows a short confirmation toast.
      if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      RepeatMode repeatMode = getRepeatMode();
      // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
      // each step.
      switch (repeatMode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * refreshItem is null before the menu exists or when the refresh entry was removed.
   * startProgress remembers a progress request made in that window. All three flags after
   * refreshItem survive recreation through the saved state.
   */
  private MenuItem refreshItem;
  private boolean startProgress;
  private boolean needRefreshAction;
  private boolean playlistExpandable;

  /**
   * Show refresh progress, or remember to start it once the menu is created
   */
  private void startRefresh() {
    // With a menu item, progress is shown by expanding its action view. Without one, the request
    // is remembered for onCreateOptionsMenu.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgress = false;
    } else {
      startProgress = true;
    }
  }

  /**
   * Stop refresh progress
   */
  private void stopRefresh() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    // The pending request is cleared too, so a menu created later does not start progress.
    startProgress = false;
  }

  private void updateControls() {
    // The SeekBar is looked up on every call, because onStop nulls it. If the layout has none, the
    // method does nothing.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        // The SeekBar's range is the track duration and its value the position, in the same units,
        // so a drag position can go straight to seekTo.
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is refreshed from the service when there is no cached view, no status text,
          // or only the "no track" placeholder.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int progress = audioService.getPosition();
          // An unknown position (-1) shows as 0 and 0:00, and an unknown duration shows 0:00.
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int total = audioService.getDuration();
          if (total != -1) {
            setTotalTime(TimeFormatter.format(total));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // The listener is installed again on each call. Only user drags seek, and only while the
        // service still plays this playlist; the time text follows the drag regardless.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayButtons(audioService.isPlaying());
        return;
      }
      // A service that is absent or plays another playlist leaves the controls disabled and
      // zeroed, showing the placeholder title and redrawn rows.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetBlink();
      RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
      if (recyclerAdapter != null) {
        recyclerAdapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Ask the playlist manager to load the saved playlist if it is not older than maxAgeMillis
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39559.PlaylistManager.action.LOAD",
      null, this, Audio39559_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
      "Audio39559_playlist.json");
    // The manager applies the maximum age to the saved file and replies with PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED.
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Ask the playlist manager to save the current playlist
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39559.PlaylistManager.action.SAVE",
      null, this, Audio39559_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
      "Audio39559_playlist.json");
    // The manager's current playlist is set before the service starts, so the service writes this
    // instance to the named file.
    Audio39559_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(intent);
  }

  /**
   * Store the current RecyclerView row index and player state in preferences
   */
  private void savePosition() {
    if (layoutManager != null) {
      // Returns -1 when no row is fully visible, for example in an empty list. The top row is
      // stored then, and bindAdapter scrolls there later.
      int visibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (visibleRow == -1) {
        // There is no completely visible item, use top row
        visibleRow = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", visibleRow);
          if (currentPlaylist != null) {
            editor.putString("playerState", currentPlaylist.playerState.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void updatePlayButtons(boolean playing) {
    boolean activeAudio = false;
    // Exactly one of play and pause is visible. Pause shows only when playing is true and the
    // service plays this playlist. Example: while another activity's playlist plays, this screen
    // shows play.
    if (playing && isPlayingPlaylist()) {
      activeAudio = true;
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (activeAudio) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (activeAudio) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Set the shuffle icon for the current shuffle mode
   */
  private void updateShuffleIcon(ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      // SHUFFLE keeps the current drawable and only switches to the active tint. Any other mode
      // sets the shuffle drawable with the inactive tint.
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Set the repeat icon for the current repeat mode
   */
  private void updateRepeatIcon(RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      // ONE_TRACK uses its own drawable. OFF and ALL_TRACKS share the repeat drawable, and only
      // the tint tells them apart.
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Show a toast, reusing the current one so rapid presses don't queue up toasts
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // A single Toast is reused and its text replaced, so rapid presses update one message
      // instead of queueing many.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private TextView totalTimeView;

  /**
   * The view is looked up lazily and cached; if it is missing, the text is dropped.
   */
  private void setTotalTime(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Also read by the blink timer and resetBlink, which do nothing until a setCurrentTime call has
   * looked it up.
   */
  private TextView currentTimeView;

  private void setCurrentTime(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private TextView trackTitleView;
  /**
   * Holds the last text shown in the title line even when no view was found. It is saved with
   * instance state and compared with the "no track" placeholder by updateControls and the
   * receivers.
   */
  private String statusText;

  /**
   * Show a track title or status text in the controls
   */
  private void setTrackTitle(String titleText) {
    // statusText is updated before the view lookup, so the text survives even when the controls
    // are not inflated.
    statusText = titleText;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(titleText);
    }
  }

  /**
   * Stop blinking and show the current time
   */
  private void resetBlink() {
    // Stops the blink and forces the time visible, so a stop during an invisible phase does not
    // leave the time hidden.
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean blinkOn = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it run on the UI thread.
   */
  private final Handler handler = new Handler();

  @Override
  protected void onUserLeaveHint() {
  }

  private int rotation = -1;
  /**
   * -1 means no auto-play request; onCreate sets it from the launch intent, and onServiceConnected
   * and bindAdapter consume it.
   */
  private int autoPlayTrack = -1;
  private boolean retaining;
}
