/*
 * Runs an audio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * and hands playback to AudioService and downloads to AudioCacheService, reaching both through
 * bound connections and through startService intents. onCreate chooses between a fixed playlist
 * built from resource arrays and an expandable one that Audio39557_PlaylistManager loads, expands
 * and saves in the background, reporting back through local broadcasts that
 * PlaylistManagerReceiver applies. onStart binds both services and registers three local
 * receivers, and onStop releases them, so the receivers and the bound-service flags are live only
 * between those two calls. Player state comes back through AudioServiceReceiver and a one-second
 * poll into the seek bar, time labels and play/pause buttons, while shuffle and repeat modes are
 * stored in shared preferences.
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
 * The activity is its own click listener for the control buttons, and also the track click and
 * context-menu listener that PlaylistAdapter calls back.
 */
@SuppressWarnings({ "JavaDoc", "UnusedParameters" })
public class Audio39557 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener
{
  private static boolean initialized = true;

  // Static, so one helper is shared by every instance of this activity and outlives any single
  // one.
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  @Override protected final boolean isAdEnabled()
  {
    return activityHelper.isEnabled(this, "none");
  }

  @Override public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

  @Override protected final String getActivityTitle() { return getString(R.string.Audio39557_activity_title); }

  @Override protected final void setContentLayout() { setContentView(R.layout.audio_main); }

  // The last main theme color given to the controls bar; it stays 0 until applyThemeColors
  // receives a color other than -1.
  private int controlsBackground;

  @Override
  protected final void applyThemeColors(int mainColor, int accentColor)
  {
    // A mainColor of -1 means no color was supplied, so the controls bar keeps its layout
    // background and only the accent step below runs.
    if (mainColor != -1)
    {
      controlsBackground = mainColor;
      LinearLayout controls = findViewById(R.id.music_controls);
      if (controls != null) controls.setBackgroundColor(controlsBackground);
    }
    // applyColors treats -1 as a request to derive the colors from the toolbar theme, so an accent
    // of -1 recomputes the colors instead of painting with that value.
    applyColors(accentColor);
  }

  // 0xDFFFFFFF until a toolbar color is applied
  private int activeColor = -536870913, inactiveColor = -536870913;

  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }

  private LocalBroadcastManager localBroadcast;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The manager must exist before onStart, which registers the three receivers through it, and
    // onStop, which unregisters them.
    localBroadcast = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio39557_activity_title);

    //
    // Inflate Music Controls layout
    //
    ViewStub stubView = findViewById(R.id.music_controls);
    if (stubView != null)
    {
      // -1 as the inflated id leaves the inflated root with whatever id its own layout gives it,
      // because ViewStub only replaces the id when it is not -1. When inflate returns null, the
      // stub is hidden instead.
      final int INFLATED_VIEW_ID = -1;
      stubView.setLayoutResource(R.layout.music_controls);
      stubView.setInflatedId(INFLATED_VIEW_ID);
      if (stubView.inflate() == null)
      {
        stubView.setVisibility(View.GONE);
      }
    }

    // Set button listeners
    if (playButton == null) playButton = findViewById(R.id.play);
    // The play and pause views are kept in fields because updatePlayButtons toggles their
    // visibility later; the other buttons need only their listener.
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    ImageButton btnPrev = findViewById(R.id.prev);
    if (btnPrev != null) btnPrev.setOnClickListener(this);
    ImageButton btnNext = findViewById(R.id.next);
    if (btnNext != null) btnNext.setOnClickListener(this);
    ImageButton btnShuffle = findViewById(R.id.indicator_shuffle);
    if (btnShuffle != null) btnShuffle.setOnClickListener(this);
    ImageButton btnRepeat = findViewById(R.id.indicator_repeat);
    if (btnRepeat != null) btnRepeat.setOnClickListener(this);

    // recyclerView must be assigned here: playTrack, the state receiver and several menu handlers
    // call recyclerView.getAdapter() without checking for null, while updateAdapter and
    // savePreferences return early when it or layoutManager is missing.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Set when the activity is recreated with the track info dialog open or a track info request
    // pending; it then forces a load with a max age of 0 instead of accepting a day-old saved
    // playlist.
    boolean showResumeBuffer = false;

    // Each key read here is written by onSaveInstanceState under the same name, so a rename must
    // change both methods.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showResumeBuffer = showingTrackInfo;
      // The key name differs from the field name; onSaveInstanceState writes the same key, so the
      // two must stay in step.
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) showResumeBuffer = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restores the title label at once; setTrackTitle also writes the text back into statusText.
      if (statusText != null) setTrackTitle(statusText);
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Handle intent extras
    Intent intent = getIntent();
    // Only a fresh launch reads the AutoPlayTrack extra. After recreation autoPlayTrack keeps its
    // default of -1, so a configuration change does not start the requested track again.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // Cleared on every creation; updateAdapter and onServiceConnected clear it again once they act
    // on an auto-play request.
    autoPlayPending = false;

    // If the manager is already loading or expanding, no new request is made here; its result
    // still reaches PlaylistManagerReceiver once onStart has registered it.
    if (!Audio39557_PlaylistManager.isLoadingOrExpanding(this))
    {
      //
      // Get bundled playlist
      //
      playlistExpandable = Playlist.isExpandable(this,R.array.Audio39557_track_types,R.array.Audio39557_track_files);
      // An expandable playlist arrives asynchronously from the manager service, so the list stays
      // without an adapter until PLAYLIST_LOADED or PLAYLIST_EXPANDED is handled.
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, is passed as the maximum age of the saved
        // playlist file; 0 is passed instead when the activity is being restored with track info
        // showing or pending.
        loadPlaylist(showingTrackInfo || showResumeBuffer ? 0L : 24 * 60 * 60 * 1000L);
      }
      else
      {
        // The fixed playlist is built synchronously from the four resource arrays, so it is ready
        // before the services connect.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio39557/playlist_342287_214224_39557";
        Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio39557_track_files
                                                                   , R.array.Audio39557_track_titles
                                                                   , R.array.Audio39557_track_descriptions
                                                                   , R.array.Audio39557_track_types);
        // The modes come from the values that setShuffleMode and setRepeatMode stored in
        // preferences, so a rebuilt playlist keeps the user's choice.
        tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClassName = getClass().getName();
        currentPlaylist = tracks.build();

        // audioService is still null in onCreate, because binding starts in onStart. This call
        // therefore only attaches the adapter and restores the scroll position, and auto-play
        // waits for onServiceConnected.
        updateAdapter();
      }
    }
    else
    {
      // Set refresh mode
      if (savedInstanceState == null)
      {
        // On recreation these flags came from the bundle. On a fresh launch they are recomputed so
        // that the refresh menu item is offered for an expandable playlist.
        playlistExpandable = Playlist.isExpandable(this,R.array.Audio39557_track_types,R.array.Audio39557_track_files);
        needRefreshAction = playlistExpandable;
      }
      // The options menu does not exist yet, so startRefreshing only records refreshPending here,
      // and onCreateOptionsMenu starts the spinner when it builds the refresh item.
      if (Audio39557_PlaylistManager.isExpanding(this))
      {
        startRefreshing();
      }
    }

    // Hardware volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      rotation = display.getRotation();
    }

    // -1 makes applyColors derive the text colors from the toolbar theme before any theme color
    // callback arrives.
    applyColors(-1);
  }

  // Computes activeColor and inactiveColor and tints the control icons and text. With -1,
  // activeColor becomes the text color of the toolbar theme, and is left unchanged when that theme
  // attribute resolves to 0. inactiveColor starts equal to activeColor and, when a toolbar theme
  // exists, becomes the secondary text color derived from it. Shuffle and repeat receive
  // inactiveColor here; updateShuffleIndicator and updateRepeatIndicator switch them to
  // activeColor when a mode is on.
  private void applyColors(int textColor)
  {
    if (textColor == -1)
    {
      int theme = ThemeUtils.getThemeResId(this,R.attr.toolbar_theme);
      if (theme != 0)
        activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, theme));
    }
    else activeColor = textColor;

    inactiveColor = activeColor;
    int theme = ThemeUtils.getThemeResId(this,R.attr.toolbar_theme);
    if (theme != 0)
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, theme), activeColor);

    ImageView ibtnPlay = findViewById(R.id.play);
    if (ibtnPlay != null) ibtnPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView ibtnPause = findViewById(R.id.pause);
    if (ibtnPause != null) ibtnPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    TextView tvTrackTitle = findViewById(R.id.track_title);
    if (tvTrackTitle != null) tvTrackTitle.setTextColor(activeColor);
    TextView tvCurrentTime = findViewById(R.id.time_current);
    if (tvCurrentTime != null) tvCurrentTime.setTextColor(activeColor);
    ImageView ibtnPrev = findViewById(R.id.prev);
    if (ibtnPrev != null) ibtnPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView ibtnNext = findViewById(R.id.next);
    if (ibtnNext != null) ibtnNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView ibtnShuffle = findViewById(R.id.indicator_shuffle);
    if (ibtnShuffle != null) ibtnShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    ImageView ibtnRepeat = findViewById(R.id.indicator_repeat);
    if (ibtnRepeat != null) ibtnRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    TextView tvTotalTime = findViewById(R.id.time_total);
    if (tvTotalTime != null) tvTotalTime.setTextColor(activeColor);
  }

  // Lower-cases "Audio" and appends "_event", giving "audio_event".
  private static String eventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  // Passed to AudioLabels.getLabel for the fallback share text; it keeps its initial -1 throughout
  // this class.
  int labelIndex = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  // Binds the two services and registers the receivers that onStop releases, then syncs the
  // controls.
  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // bindRequested blocks a second bind while one is in flight: it is set before bindService and
    // cleared only in onStop, whereas serviceBound becomes true only when onServiceConnected runs.
    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;
      Intent startIntent;

      startIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound)
    {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created only when its field is null, and onStop unregisters and nulls it,
    // so repeated onStart calls never register one receiver twice.
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
      filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
      filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
      filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) localBroadcast.registerReceiver(audioReceiver, filter);
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
      filter.addAction(     "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) localBroadcast.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39557.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39557.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39557.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) localBroadcast.registerReceiver(playlistReceiver, filter);
    }

    // Before the connection arrives audioService is null, so this shows the disabled no-track
    // state until onServiceConnected calls updateControls again.
    updateControls();
  }

  @Override
  protected void onRestart()
  {
    // When the screen returns from the stopped state, an expandable playlist is refreshed
    // according to the manager's last status: a finished expansion is run again, and a saved file
    // is reloaded with a one-day maximum age. Other statuses leave the list as it is.
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio39557_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(24 * 60 * 60 * 1000L);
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

    // Stores the scroll position and the current track each time the activity leaves the
    // foreground; updateAdapter scrolls back to the stored row.
    savePreferences();

    retainingInstance = false;
  }

  @Override
  public final void reloadAds()
  {
    super.reloadAds();

    AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // The playlist is saved unless the manager is already saving or expanding; an expansion
    // started by expandPlaylist saves its own result because it asks for SAVE_AFTER_EXPANDING.
    if (playlistExpandable)
    {
      if (!Audio39557_PlaylistManager.isSavingOrExpanding(this))
        savePlaylistFile();
    }

    // cancel(true) interrupts the background pass, which also checks isCancelled on each item, and
    // AsyncTask then runs onCancelled in place of onPostExecute, so the list is not redrawn.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // bindRequested is cleared together with serviceBound so that the next onStart binds again.
    if (serviceBound)
    {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioReceiver != null)
    {
      localBroadcast.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      localBroadcast.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      localBroadcast.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping the cached views makes setTrackTitle and updateControls look them up again after a
    // restart. A null seekBar also ends the progressUpdater chain, which checks it before
    // reposting.
    titleView = null;
    seekBar = null;

    stopRefreshing();
  }

  @Override
  protected void onDestroy()
  {
    // Releases the track info request and the service reference before the base class tears down;
    // blinkTimer is stopped so it no longer toggles the time label.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;

    blinkTimer.stop();
    super.onDestroy();
  }

  private boolean retainingInstance;

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  // Writes the keys that onCreate reads back. The dialog scroll offset is written only while the
  // track info dialog is showing and its view exists; otherwise the key is absent and onCreate
  // falls back to 0.
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // pendingItem is set between choosing Track Info and receiving the result. Saving it lets
    // onPrepareDialog, which runs again for the restored progress dialog, start the fetch afresh.
    if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

    savedInstanceState.putString("LastBad7Html", lastBadUrl);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo)
    {
      if (trackInfoView != null)
      {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null)
        {
          trackInfoScrollY = scrollView.getScrollY();
          savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  // True when the resource arrays describe tracks that the manager must expand. It selects the
  // asynchronous manager path over the fixed playlist, and it gates the onRestart reload and the
  // onStop save.
  private boolean playlistExpandable;
  private boolean autoPlayPending;

  // Asks Audio39557_PlaylistManager to rebuild the playlist from the four resource arrays, write
  // it to the JSON file and broadcast PLAYLIST_EXPANDED. A playlist holder with the same path,
  // owner and current modes, with no tracks added, is set as the manager's current playlist before
  // the service starts. The refresh spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING stops
  // it.
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39557.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39557_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio39557/playlist_342287_214224_39557";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio39557_PlaylistManager.setCurrentPlaylist(expander.build());

    expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",              R.array.Audio39557_track_files);
    expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",             R.array.Audio39557_track_titles);
    expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",       R.array.Audio39557_track_descriptions);
    expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",        R.array.Audio39557_track_types);
    expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39557_playlist.json");
    expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);

    startRefreshing();
  }

  // Attaches or refreshes the adapter for currentPlaylist, scrolls to the saved row, then handles
  // auto-play at most once. The adapter is created once per RecyclerView; later calls hand the new
  // playlist to the existing adapter.
  private void updateAdapter()
  {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio39557));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(currentPlaylist);
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      // listIndex is the row that savePreferences recorded, or 0 if nothing was ever saved.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
    }

    // Process (one-time) auto-play track
    if (currentPlaylist != null && audioService != null)
    {
      // Auto-play needs both the playlist and the service, so it waits for whichever comes second,
      // this call or onServiceConnected. Example: AutoPlayTrack 3 with the service stopped plays
      // track 3, and autoPlayTrack is then set to -1 so later calls skip it.
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        // Auto-play starts only if the service is stopped, or paused on a different playlist. A
        // pause on this same playlist is not overridden.
        if (      audioService.isStopped() ||
            (     audioService.isPaused() && !samePlaylist))
        {
          playTrack(autoPlayTrack);
        }
        // Cleared even when nothing was started, so a paused session on this same playlist is not
        // overridden on a later call.
        autoPlayTrack = -1;
      }
      else if (!autoPlayPending)
      {
        // With no auto-play request pending, the method ends here and autoPlayPending keeps its
        // value.
        return;
      }
      else
      {
        boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        if (      audioService.isStopped() ||
                  (     audioService.isPaused() && !samePlaylist))
        {
          playTrack(0);
        }
      }

      autoPlayPending = false;
    }
  }

  // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer bound,
  // are ignored.
  @Override
  public final void onTrackClick(int position)
  {
    if (position < 0) return;

    playTrack(position);

    eventName();
    getString(R.string.Audio39557_activity_title);
    Analytics.trackEvent("Audio","Play","Audio39557");
  }

  // Marks position as current in currentPlaylist, hands the whole playlist to the service and
  // starts playback with the index in TRACK_INDEX. Nothing is sent when the adapter has no item at
  // that position or the service is not connected, though the playlist's current index still
  // moves. If the binding has dropped while audioService is still set, it binds again and returns,
  // leaving the control update to onServiceConnected.
  private void playTrack(int position)
  {
    if (currentPlaylist != null)
    {
      currentPlaylist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

    if (item != null && audioService != null)
    {
      audioService.setPlaylist(currentPlaylist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
      startService(playIntent);

      // Clearing titleView makes updateControls replace the title with the service's now-playing
      // text for the new track.
      titleView = null;

      if (!serviceBound)
      {
        bindRequested = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      updateControls();
    }
  }

  // A shared file holding the shuffle and repeat modes, separate from the per-activity
  // getPreferences file that holds the list position and player state.
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
  }

  // Applies mode to the service and to the local playlist, repaints the indicator, and stores the
  // mode name under REPEAT_MODE with a synchronous commit. A null or empty toast shows no message;
  // the menu passes null and the repeat button passes text.
  private void setRepeatMode(Playlist.RepeatMode mode, String toast)
  {
    if (audioService != null) audioService.setRepeatMode(mode);
    if (currentPlaylist != null) currentPlaylist.repeatMode = mode;
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) showToast(toast);
  }

  // The local playlist and the service's playlist can be separate objects. currentPlaylist is
  // shuffled first; the service's playlist is shuffled only when its order does not already match,
  // so a shared object or one already in the same order is not shuffled twice.
  private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
  {
    if (currentPlaylist != null)
    {
      currentPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) currentPlaylist.shuffle();
    }
    Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist == null || !playlist.hasSameOrder(currentPlaylist)))
      {
        playlist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) showToast(toast);
  }

  // Maps the stored name back with valueOf, defaulting to OFF when nothing is stored; for example
  // a stored "ALL_TRACKS" yields ALL_TRACKS. valueOf never returns null, so the fallback line is
  // reached only when prefs itself is null.
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode result = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    if (result == null) result = currentPlaylist != null ? currentPlaylist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
    return result;
  }

  // Same scheme as getRepeatMode, under PLAYLIST_MODE, defaulting to SEQUENTIAL.
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode result = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (result == null) result = currentPlaylist != null ? currentPlaylist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
    return result;
  }

  // Records the first fully visible row, or 0 when none is fully visible and
  // findFirstCompletelyVisibleItemPosition returns -1, plus the playlist's player state name and
  // current index. Nothing is saved while layoutManager is null.
  private void savePreferences()
  {
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) listIndex = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (currentPlaylist != null)
          {
            editor.putString("playerState", currentPlaylist.playerState.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  //region Options menu

  private MenuItem refreshItem;
  // Remembers a refresh that started before the menu item existed; onCreateOptionsMenu starts the
  // spinner when it finds this set.
  private boolean refreshPending;
  // Whether the refresh item stays in the menu; onCreate sets it only for an expandable playlist.
  private boolean needRefreshAction;
  private boolean showShareAction = true;

  // refreshItem is kept only when the refresh action is wanted, so startRefreshing and
  // stopRefreshing touch its action view only when the item exists. The share item is forced to
  // show as an action with its icon, or removed when sharing is off.
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction)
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
      if (refreshPending) startRefreshing();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  // Checks the submenu entries that match the stored modes each time the menu opens. Shuffle has
  // two entries: SEQUENTIAL maps to off and any other mode to on. Repeat maps ONE_TRACK and
  // ALL_TRACKS to their entries and every other mode to off.
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
      if (shuffleSubMenu != null)
      {
        Playlist.ShuffleMode mode = getShuffleMode();
        MenuItem item = shuffleSubMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) item.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatSubMenu = repeatItem.getSubMenu();
      if (repeatSubMenu != null)
      {
        final Playlist.RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (mode)
        {
          case ONE_TRACK:   id = R.id.repeat_mode_single; break;
          case ALL_TRACKS:  id = R.id.repeat_mode_all;    break;
          case OFF:
          default:                                        break;
        }
        MenuItem item = repeatSubMenu.findItem(id);
        if (item != null) item.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Called when an options menu item is selected.
   * @param item The menu item selected.
   * @return True if handled.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Unhandled items go to the base class. Repeat entries count as handled only when a playlist
    // is loaded; shuffle entries apply the mode even without a playlist but never set handled, so
    // they also reach super.
    boolean handled = false;

    switch (item.getItemId())
    {
      // The list position is saved first so that updateAdapter can scroll back to it when the
      // expanded playlist arrives.
      case R.id.refresh:
      {
        savePreferences();
        expandPlaylist();
        eventName();
        getString(R.string.Audio39557_activity_title);
        Analytics.trackEvent("Audio","Refresh","Audio39557");
        Analytics.trackEvent("Audio","Refresh",null);
        handled = true; break;
      }
      case R.id.share:
      {
        // Message priority: the service's now-playing text, plus the URI when its current item is
        // remote; otherwise a description of the playlist's current item; otherwise the generic
        // listening_to label. Example: now-playing text "Song" on a remote item with URI u gives
        // listening_to("Song") followed by a space and u.
        String msg = "";
        if (audioService != null && audioService.hasTrack())
        {
          String title = audioService.getNowPlayingText();
          if (title != null &&
              title.length() > 0 &&
              !title.equals(getString(R.string.no_track)))
          {
            msg = getString(R.string.listening_to, title);
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.isRemote())
          {
            if (msg.length() > 0) msg += " ";
            msg += current.uri;
          }
        }
        else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
        {
          msg = describeItem(currentPlaylist.getCurrentItem());
        }
        if (msg.length() == 0) msg = getString(R.string.listening_to, AudioLabels.getLabel(this,labelIndex));
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(sendIntent);

        handled = true; break;
      }
      case R.id.stop:
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        handled = true; break;
      }
      // This entry only shows the no-current-track toast.
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        handled = true; break;
      }

      // Repeat entries apply only with a playlist loaded; shuffle entries below run without that
      // check.
      case R.id.repeat_mode_off:    if (currentPlaylist != null) { setRepeatMode(Playlist.RepeatMode.OFF, null);          handled = true; } break;
      case R.id.repeat_mode_single: if (currentPlaylist != null) { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);   handled = true; } break;
      case R.id.repeat_mode_all:    if (currentPlaylist != null) { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);  handled = true; } break;
      case R.id.shuffle_mode_off:   setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); break;
      case R.id.shuffle_mode_on:    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);    break;

      default:                                        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  // True when the service is connected and holds the same playlist as this screen, compared with
  // isSamePlaylist rather than by reference. Most updates driven by the service check this, so
  // broadcasts about another playlist leave the screen alone.
  private boolean isPlayingCurrentPlaylist()
  {
    return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
  }

  //endregion

  //region Context menu

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    // Each added item stores the track position as its item id and the action as its group id,
    // which onContextItemSelected decodes. Track Info needs a non-null item; the ringtone,
    // notification and alarm entries need their flags, and the ringtone entry also needs phone
    // service. With the flags as initialised here, only Track Info and Share are offered.
    if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
    {
      AudioItem item = currentPlaylist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info); // context menu item group id 6
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (canSetRingtone && hasPhoneService())   menu.add(1, position, 0, R.string.audio_context_menu_ringtone);           // context menu item group id 1
      if (canSetNotification)                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); // context menu item group id 2
      if (canSetAlarm)                           menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);        // context menu item group id 3
      if (canShare)                              menu.add(4, position, 0, R.string.audio_context_menu_share);              // context menu item group id 4
    }
  }

  // Carry the requested sound type (1 ringtone, 2 notification, 3 alarm) and the track position
  // across the permission dialogs and the system settings screen; -1 means nothing is pending.
  // Each path that finishes or declines a request resets both.
  private int pendingType = -1, pendingTrack = -1;

  /**
   * Called when a context menu item is selected.
   * @param item The menu item selected.
   * @return True if handled.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the track position set in onCreateTrackContextMenu, and -1 marks items that
    // are not track entries, which go to the base class.
    final int position = item.getItemId();
    if (position == -1) { return super.onContextItemSelected(item); }

    int groupId = item.getGroupId();
    switch(groupId)
    {
      // Stores the chosen item and shows the progress dialog; onPrepareDialog for that dialog
      // starts the metadata task, whose result replaces it with the track info dialog.
      case 6: // Track Info
      {
        if (currentPlaylist == null) break;
        AudioItem item_ = currentPlaylist.getItem(position);
        if (item_ == null) break;

        item_.type.isLiveStream();

        pendingItem = item_;

        showDialog(3);
        break;
      }
      case 1:  // Set as ringtone
      {
        if (!canSetRingtone) break;

        // Write access to system settings is checked first. Without it the user is sent to the
        // system settings screen, and onActivityResult with request 50 continues to the storage
        // permission.
        if (canWriteSettings())  requestSoundPermission(1, position);
        else
          requestWriteSettings(1, position);
        break;
      }
      case 2:  // Set as notification
      {
        if (!canSetNotification) break;

        if (canWriteSettings())  requestSoundPermission(2, position);
        else
          requestWriteSettings(2, position);
        break;
      }
      case 3:  // Set as alarm
      {
        if (!canSetAlarm) break;

        if (canWriteSettings())  requestSoundPermission(3, position);
        else
          requestWriteSettings(3, position);
        break;
      }
      case 4: // Send to other
      {
        if (!canShare)
          break;

        // The message is the item description or, if that is empty, the generic label. A missing
        // item or playlist shows a toast instead of sharing.
        Intent sendIntent = null;
        if (currentPlaylist != null)
        {
          AudioItem item_ = currentPlaylist.getItem(position);
          if (item_ != null)
          {
            String message = describeItem(item_);
            if (message.length() == 0) message = getString(R.string.listening_to, AudioLabels.getLabel(this,labelIndex));
            sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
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
        if (sendIntent != null) startActivity(sendIntent);
        break;
      }
      // Builds a play intent for the service, wraps it in a PendingIntent and asks the cache
      // service to download the file and then send it. The play intent carries the playlist id,
      // the manager's action prefix, the title and a second PendingIntent that reloads the saved
      // playlist file. Live streams and items that are not downloadable are skipped.
      case 11: // Cache, then play
      {
        if (currentPlaylist == null) break;
        AudioItem item_ = currentPlaylist.getItem(position);
        if (item_ == null || !item_.isDownloadable() || item_.type.isLiveStream()) break;

        // Separate request codes keep the two PendingIntents from matching each other or earlier
        // ones, since PendingIntents that differ only in their extras are otherwise treated as the
        // same.
        int requestCode = IdGenerator.next();
        Playlist playlist = currentPlaylist;
        String title = item_.title;

        Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
        if (playlist != null)
        {
          playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39557_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
        {
          playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
        }
        Intent loadIntent = Audio39557_PlaylistManager.createLoadIntent(this, "Audio39557_playlist.json");
        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT"
            , PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

        PendingIntent pendingResult = PendingIntent.getService(this, requestCode, playIntent, 0);

        if (pendingResult != null)
        {
          // A bound service gets a direct call; without a binding the same request goes out as a
          // DOWNLOAD intent carrying the pending play intent.
          if (cacheService != null)
          {
            cacheService.download(item_.uri, false, true, pendingResult);
          }
          else
          {
            // The cache service downloads the file, then sends the pending play intent
            Intent fileIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            fileIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item_.uri);
            fileIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
            fileIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", pendingResult);
            startService(fileIntent);
          }

          eventName();
          getString(R.string.Audio39557_activity_title);
          Analytics.trackEvent("Audio","Play","Audio39557");
        }
        else
        {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
        break;
      }
      // Downloads without auto-play, by a direct call when bound or by a DOWNLOAD intent with
      // AUTOPLAY false otherwise.
      case 12: // Download
      {
        if (currentPlaylist == null) break;
        AudioItem item_ = currentPlaylist.getItem(position);
        if (item_ == null || !item_.isDownloadable() || item_.type.isLiveStream()) break;
        if (cacheService != null)
        {
          cacheService.downloadUrl(item_.uri);
        }
        else
        {
          Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item_.uri);
          intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
          startService(intent);
        }
        break;
      }
      // Cancelling needs the bound cache service; with none bound this group does nothing.
      case 13: // Cancel download
      {
        if (currentPlaylist != null && cacheService != null)
        {
          AudioItem item_ = currentPlaylist.getItem(position);
          if (item_ != null) cacheService.cancelDownload(item_.uri);
        }
        break;
      }
      case 14: {
        // Play
        playTrack(position);
        eventName();
        getString(R.string.Audio39557_activity_title);
        Analytics.trackEvent("Audio","Play","Audio39557");
        break;
      }
      case 15: {
        playTrack(position);
        eventName();
        getString(R.string.Audio39557_activity_title);
        Analytics.trackEvent("Audio","Play","Audio39557");
        break;
      }
      // Pause and stop act only when the service holds this playlist and position is its current
      // index, so the menu of another row cannot pause or stop the track that is actually playing.
      case 16: {
        // Pause (of current item)
        if (audioService != null && currentPlaylist != null
            && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
        {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);

          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      }
      case 17: // Stop (of current item)
      {
        if (audioService != null && currentPlaylist != null
            && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
        {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);

          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      }
      // For the playing track the service seeks to 0 and the stored progress is zeroed; for any
      // other track only the stored progress is zeroed, which needs the cache service. The list is
      // redrawn when either happened.
      case 18: // Reset
      {
        if (audioService != null && currentPlaylist != null)
        {
          boolean reset = false;
          if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
          {
            // Reset means re-prepare
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Now seek 0
            audioService.seekTo(0);
            if (cacheService != null) cacheService.setProgress(currentPlaylist.getUri(position), 0);
            reset = true;
          }
          else if (cacheService != null)
          {
            cacheService.setProgress(currentPlaylist.getUri(position), 0);
            reset = true;
          }
          if (reset)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      // Deletes through the bound cache service, or through a DELETE intent when the service is
      // not bound.
      case 19:
      {
        // Delete file
        if (currentPlaylist == null) break;

        AudioItem item_ = currentPlaylist.getItem(position);
        if (item_ == null) break;

        if (cacheService != null)
        {
          cacheService.deleteCached(item_.uri);
        }
        else
        {
          Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null
              , getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item_.uri);
          startService(intent);
        }

        break;
      }
      default: { return super.onContextItemSelected(item); }
    }

    // Every recognised group is reported as handled, even when its checks made it do nothing.
    return true;
  }

  // The last step before setAsSound, which needs WRITE_EXTERNAL_STORAGE. If the permission is
  // already granted the sound is set at once; if the platform asks for a rationale, a dialog
  // explains first and OK makes the request; otherwise the request is made directly. The request
  // code equals the sound type, so onRequestPermissionsResult maps 1, 2 and 3 back to ringtone,
  // notification and alarm.
  private void requestSoundPermission(int ringtoneSetType, int position)
  {
    // Remember where we are
    pendingType = ringtoneSetType;
    pendingTrack = position;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Explain first; the request is made when the user accepts
        showPermissionDialog(getString(R.string.file_save_permission_request)
          , new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              switch(which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                  // pendingType still holds the type stored above when OK is pressed, so it serves
                  // as the request code.
                  ActivityCompat.requestPermissions(Audio39557.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default: pendingType = -1; pendingTrack = -1; break;
              }
            }
          }
          , new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                pendingType = -1; pendingTrack = -1;
              }
            }
        );
      }
      else
      {
        // The request code is the ringtone set type
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            ringtoneSetType);
      }
    }
    else
    {
      // Permission has already been granted
      switch (ringtoneSetType)
      {
        case 1:   setAsSound(position, RingtoneManager.TYPE_RINGTONE);         break;
        case 2:   setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);     break;
        case 3:   setAsSound(position, RingtoneManager.TYPE_ALARM);            break;
        default:                                                               break;
      }
      pendingType = -1; pendingTrack = -1;
    }
  }

  // Both buttons share clickListener, which tells them apart by the which argument; a back press
  // or a tap outside goes to cancelListener instead.
  private void showPermissionDialog(String msg
    , DialogInterface.OnClickListener clickListener
    , DialogInterface.OnCancelListener cancelListener
  )
  {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

    alertDialogBuilder.setMessage(msg);
    alertDialogBuilder.setPositiveButton(android.R.string.ok, clickListener);
    alertDialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);
    alertDialogBuilder.setOnCancelListener(cancelListener);

    Dialog alertDialog = alertDialogBuilder.create();

    alertDialog.show();
  }

  // Request codes 1 to 3 are the sound types from requestSoundPermission. pendingTrack supplies
  // the track, and both pending values are cleared afterwards for every code, including codes
  // passed to the base class.
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2:
      {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingType = -1;
    pendingTrack = -1;
  }

  // Sends the user to the system write-settings page for this package. The result returns to
  // onActivityResult under request code 50, which continues with the storage permission if access
  // was granted.
  private void requestWriteSettings(final int ringtoneSetType, final int position)
  {
    // Remember where we are
    pendingType = ringtoneSetType;
    pendingTrack = position;

    showPermissionDialog(getString(R.string.write_settings_permission_request)
      , new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI opens the settings page for this app rather than the general
                // list.
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default: pendingType = -1; pendingTrack = -1; break;
            }
          }
        }
      , new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingType = -1; pendingTrack = -1;
          }
        }
    );
  }

  // Before API 23 (M) this access is granted at install, so true is assumed; from M on,
  // Settings.System.canWrite decides.
  private boolean canWriteSettings()
  {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  //endregion

  //region Ringtone

  private boolean canSetRingtone = false;
  private boolean canSetNotification = false;
  private boolean canSetAlarm = false;
  private boolean canShare = true;

  // A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE,
  // as on a device without a cellular radio, returns false.
  private boolean hasPhoneService()
  {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  // Passes the item, its playlist folder and the RingtoneManager type to SetRingtoneService, whose
  // outcome SetRingtoneReceiver listens for. It refuses with a toast when external storage is not
  // mounted, there is no playlist, the position is invalid, the item is a live stream, or a
  // ringtone is requested on a device without phone service.
  private void setAsSound(int position, final int soundType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (currentPlaylist != null)
      {
        AudioItem item = currentPlaylist.isValidIndex(position)
          ? currentPlaylist.getItem(position)
          : null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          }
          else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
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
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  // Only the three RingtoneManager types are accepted; every setAsSound call in this class passes
  // one of them.
  private String getSoundTypeName(int soundType)
  {
    switch (soundType)
    {
      case RingtoneManager.TYPE_RINGTONE:         return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:     return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:            return getString(R.string.alarm_sound);
      default: throw new IllegalArgumentException("Invalid type: " + soundType);
    }
  }

  // Builds the share text. With a title it is the title, then the non-empty album, artist and year
  // in parentheses joined by ", ", then the URI for a remote item. Example: title "T", no album,
  // artist "A" and year "Y" give "T (A, Y)". Without a title the URI alone is used, and a null
  // item gives an empty argument; the result is always wrapped in the listening_to string.
  private String describeItem(AudioItem item)
  {
    String result = "";

    if (item != null)
    {
      String  itemTitle  = item.title;
      if (itemTitle != null && itemTitle.length() > 0) {
        String itemAlbum  = item.album;
        String itemArtist = item.artist;
        String itemYear   = item.year;

        boolean  hasAlbum  = itemAlbum != null && itemAlbum.length() > 0, hasArtist = itemArtist != null && itemArtist.length() > 0, hasYear = itemYear != null && itemYear.length() > 0;

        String msg = itemTitle;
        if (hasAlbum || hasArtist || hasYear) {
          msg += " (";
          if (hasAlbum) {
            msg += itemAlbum;
            if (hasArtist) msg += ", " + itemArtist;
            if (hasYear) msg += ", " + itemYear;
          } else if (hasArtist) {
            msg += itemArtist;
            if (hasYear) msg += ", " + itemYear;
          } else if (hasYear) {
            msg += itemYear;
          }
          msg += ")";
        }
        if (item.isRemote()) {
          if (msg.length() > 0) msg += " ";
          msg += item.uri;
        }
        result = msg;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) result = item.uri;
      }
    }

    return getString(R.string.listening_to, result);
  }

  //endregion

  //region Broadcast receivers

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

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  // Applies the manager's results. LOADED and EXPANDED both adopt the manager's current playlist,
  // reapply the stored modes, sync it with the service and refresh the list; LOADED then saves it
  // back to the file and updates the controls. NOT_LOADED falls back to expanding, and EXPANDED
  // and ERROR_EXPANDING stop the refresh spinner.
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // replacePlayer is computed before currentPlaylist is replaced: the service gets the new
        // playlist only when it has none or holds the playlist this screen was showing, so
        // playback of another playlist is left alone.
        boolean replacePlayer = audioService == null || audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist);
        // The modes are read from preferences before the manager's playlist is adopted, so the
        // user's stored choice replaces whatever modes that playlist carries.
        Playlist.RepeatMode repeatTmp = getRepeatMode();
        Playlist.ShuffleMode shuffleTmp = getShuffleMode();

        Playlist playlist = Audio39557_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          currentPlaylist = playlist;
          currentPlaylist.repeatMode = repeatTmp;
          currentPlaylist.shuffleMode = shuffleTmp;

          applyLoadedPlaylist(currentPlaylist);

          updateAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Writes the loaded playlist, with the modes just applied, back to the same JSON file.
          savePlaylistFile();

          if (replacePlayer && audioService != null)
          {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }

          updateControls();

          // If the service is paused on this playlist, the time label blinks, just as after a
          // fresh connection.
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startBlink();
          }
        }
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Without a usable saved file the playlist is rebuilt from resources, and that expansion
        // also saves it.
        expandPlaylist();
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean replacePlayer = audioService == null || audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist);
        Playlist.RepeatMode repeatTmp = getRepeatMode();
        Playlist.ShuffleMode shuffleTmp = getShuffleMode();

        Playlist playlist = Audio39557_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          currentPlaylist = playlist;
          currentPlaylist.repeatMode = repeatTmp;
          currentPlaylist.shuffleMode = shuffleTmp;

          applyLoadedPlaylist(currentPlaylist);

          updateAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (replacePlayer && audioService != null)
          {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
        }

        stopRefreshing();
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39557.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // STATUS carries a PlaylistStatus name; only ERROR_EXPANDING changes the screen, by
        // stopping the spinner.
        String codeString = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
        if (codeString == null) return;
        PlaylistStatus code = PlaylistStatus.valueOf(codeString);
        switch(code)
        {
          case ERROR_LOADING:
          {
            break;
          }
          case ERROR_SAVING:
          {
            break;
          }
          case ERROR_EXPANDING:
          {
            stopRefreshing();
            break;
          }
        }
      }
    }
  }

  //endregion

  //region Audio service connection

  /**
   * Defines callbacks for service binding, passed to bindService().
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // serviceRef.get() may return null, so every block below checks audioService before using
      // it.
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;

      updateControls();

      // A paused session of this playlist blinks the time label.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        startBlink();
      }

      if (currentPlaylist != null && audioService != null)
      {
        // See if playlist in audio service is set
        Playlist playlist = audioService.getPlaylist();
        // A service that already holds this same playlist keeps its instance, and the screen
        // adopts that object so both share the current index and state. When the service has no
        // playlist or an empty one, it gets this screen's playlist. A different, non-empty
        // playlist in the service is left untouched.
        if (playlist != null && playlist.size() != 0)
        {
          if (currentPlaylist.isSamePlaylist(playlist))
          {
            currentPlaylist = playlist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(playlist);
          }
        }
        else
        {
          audioService.setPlaylist(currentPlaylist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        // A requested auto-play track is handled once, with the same state check as
        // updateAdapter, and then cleared, so a later reconnect does not restart it.
        if (autoPlayTrack >= 0)
        {
          if (      audioService.isStopped() ||
              (     audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist())))
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    // Only the flag is cleared. audioService keeps its last reference until onDestroy, and
    // playTrack uses the false flag to bind again.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  //endregion

  //region Cache service connection

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override public void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      // cacheBound lets onStop unbind only a connection that actually arrived, and stops onStart
      // from binding again while it holds.
      cacheBound = true;

      cacheService.mergeAndDelete("audio_cache.dat");
      cacheService.setCurrentFile( "Audio39557_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      metadataLoader = null;
    }
  };

  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  //endregion

  //region Metadata Loader

  private void showTrackInfo(final AudioItem item, final StreamMetadata result)
  {
    // The task and pending item are cleared first, so a later cancel of the progress dialog does
    // nothing and saved state will not restart the fetch. The dialog swap is posted to handler,
    // which the activity created on the main thread, so it runs there whichever thread called the
    // listener.
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) handler.post(new Runnable() {
      @Override
      public void run()
      {
        removeDialog(3);
        applyTrackInfo(item, result);
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
        // The analytics label depends on whether the URI differs from lastBadUrl; the dialog is
        // shown in either case.
        if (isNewUrl(item.uri))
        {
          Analytics.trackEvent("Audio","Show Track Info","Valid 7.html");
          return;
        }
        Analytics.trackEvent("Audio","Show Track Info","Invalid 7.html");
      }
    });
  }

  private void applyTrackInfo(AudioItem item, StreamMetadata result)
  {
    // StreamMetadata.empty() is compared by reference. Either way only the title and the listener
    // block differ between the two branches.
    if (result != null && result != StreamMetadata.empty())
    {
      String label = System.getProperty("line.separator");
      // With a song title, the item title is followed by two line separators and the song title,
      // for example "Track", a blank line, then "Now playing".
      if (result.getSongTitle().length() > 0)
      {
        trackInfoTitle = item.title + label + label + result.getSongTitle();
      }
      else
      {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + label
            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + label
            + getString(R.string.metadata_peak_listeners, result.peakListeners) + label
            + getString(R.string.metadata_max_listeners, result.maxListeners) + label
            + getString(R.string.metadata_bitrate, result.bitrate)
          ;
    }
    else
    {
      trackInfoTitle = item.title;
      trackInfoShoutcast =  "";
    }
    // Artist, album and year are always emptied, so onPrepareDialog hides those rows for every
    // item.
    trackInfoArtist =  "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  // False for a null url or one equal to lastBadUrl. For a live stream that is not new, no fetch
  // is made and empty metadata is shown at once.
  private boolean isNewUrl(String url)
  {
    return url != null && !url.equals(lastBadUrl);
  }

  private MetadataLoader metadataLoader;

  private boolean cacheBound;
  private AudioCacheService cacheService;

  // The running metadata task; it is set only between starting a fetch and its result, its
  // cancellation or a failed asset open.
  TrackInfoTask trackInfoTask;
  volatile String lastBadUrl;

  //endregion

  //region Motion

  private int rotation = -1;

  @Override
  protected void onUserLeaveHint()
  {
  }

  //endregion

  //region Dialogs

  private View trackInfoView;

  // Scroll offset of the track info dialog, saved with the trackInfo strings so the dialog can be
  // rebuilt after recreation; showTrackInfo resets it to 0 for each new result.
  int trackInfoScrollY;
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

  // The item whose info is being fetched; onPrepareDialog reads it to decide which fetch to start.
  AudioItem pendingItem;

  // Dialog 2 is the track info view, inflated when the dialog is built and filled in
  // onPrepareDialog; closing it with OK or cancel clears showingTrackInfo so it is not saved as
  // open. Dialog 3 is an indeterminate progress dialog whose cancel stops the task and removes
  // itself, so the next showDialog(3) builds and prepares it afresh.
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog result = null;

    switch (id)
    {
      case 2:
      {
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        result = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which)
            {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      }
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Only a running task is cancelled; after a result arrives, showTrackInfo has already
            // cleared the task and removed this dialog.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        result = progressDialog;
        break;
      }
      default: result = super.onCreateDialog(id); break;
    }

    return result;
  }

  // Runs on every showDialog call, including the restoration of managed dialogs after recreation.
  // For dialog 2, each optional section (artist, album, year, status block, description) shows its
  // heading, rule and text only when its string is non-empty, and otherwise all three are GONE.
  // For dialog 3 it starts the fetch that suits the item.
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case 2:
      {
        // Filling is skipped when the dialog is restored after being closed, or before its view
        // has been inflated.
        if (!showingTrackInfo || trackInfoView == null)
        {
          break;
        }
        TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null)
        {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            titleTextView.setText(trackInfoTitle);
          else
            titleTextView.setText(getString(R.string.track_has_no_title));
        }

        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading),
            artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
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

        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading),
            albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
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

        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading),
            yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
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

        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading),
            shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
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

        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading),
            descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
          if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
          if (descriptionTextView != null)
          {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            // The stored offset is applied in a posted runnable because before layout the content
            // has no height to scroll into.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        break;
      }
      case 3:
      {
        // Without an item there is nothing to fetch, so the removal is posted rather than done
        // inside this prepare call, and the error is logged to analytics.
        if (pendingItem == null)
        {
          if (handler != null)
          {
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                removeDialog(3);
              }
            });
          }
          Analytics.trackEvent("Audio","Show Track Info","Error (AudioItem null)");
          break;
        }

        final AudioItem item = pendingItem;
        // A live stream fetches stream metadata unless its URL equals lastBadUrl, in which case
        // empty metadata is shown at once. Other items go to AssetInfoTask through an asset file
        // descriptor, or to FileMetadataTask with the URI.
        if (item.type.isLiveStream())
        {
          if (isNewUrl(item.uri))
          {
            pendingItem = item;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
            {
              @Override
              public void onTrackInfo(StreamMetadata result)
              {
                showTrackInfo(item, result);
              }
            };
            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
            trackInfoTask = fetchTask;
            fetchTask.execute(new String[]{item.uri});
          }
          else
          {
            showTrackInfo(item, StreamMetadata.empty());
          }
        }
        else
        {
          pendingItem = item;

          TrackInfoTask.Listener listener =  new TrackInfoTask.Listener()
          {
            @Override
            public void onTrackInfo(StreamMetadata result)
            {
              showTrackInfo(item, result);
            }
          };

          if (item.isAsset())
          {
            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
            trackInfoTask = assetInfoTask;
            try
            {
              // Assets are opened relative to the playlist folder when one is set; for example
              // folder "audio" and URI "a.mp3" open "audio/a.mp3". Otherwise the URI itself is the
              // asset path.
              String uri = item.uri, assetFilePath = currentPlaylist != null && currentPlaylist.folder != null && !"".equals(currentPlaylist.folder)
                  ? currentPlaylist.folder + "/" + uri
                  : uri;
              // openFd works only for assets stored uncompressed in the package; any IOException
              // clears the request and removes the progress dialog.
              AssetFileDescriptor afd = getAssets().openFd(assetFilePath);
              assetInfoTask.execute(new AssetFileDescriptor[]{afd});
            }
            catch (IOException e1)
            {
              e1.printStackTrace();
              trackInfoTask = null;
              pendingItem = null;
              if (handler != null) handler.post(new Runnable() {
                @Override
                public void run()
                {
                  removeDialog(3);
                }
              });
            }
          }
          else
          {
            FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
            trackInfoTask = fileMetadataTask;
            fileMetadataTask.execute(new String[]{item.uri});
          }
        }

        break;
      }
    }
  }

  // One Toast is reused, so quick repeated mode changes replace the message instead of queueing
  // several toasts.
  private void showToast(String msg)
  {
      if (msg != null && msg.length() > 0)
      {
          if (toast == null)
              toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

          if (toast != null)
          {
              toast.setText(msg);
              toast.show();
          }
      }
  }

  // Request 50 returns from the write-settings screen. The result code is not consulted:
  // canWriteSettings is checked again, and if access was granted the pending request continues to
  // the storage permission; if not, both pending values are cleared.
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingType != -1 && pendingTrack != -1)
        {
          requestSoundPermission(pendingType, pendingTrack);
        }
      }
      else
        pendingType = pendingTrack = -1;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  //endregion

  // Cache task

  private CacheSyncTask cacheSyncTask;

  // Resolves a cache file name through the cache service and checks the file on disk; false when
  // the service is not bound or the name is null or empty.
  private boolean cachedFileExists(String path)
  {
    return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
  }

  // A background pass that reconciles each playlist item's cache record with the files on disk and
  // with the audio service. A cached item whose file is gone, or with caching off, is marked
  // unsaved; a DOWNLOADED item becomes saved if its file is kept, else NONE. PLAYING or STREAMING
  // marks on items the service is not on become STOPPED, and the current item mirrors the service.
  // It returns true when any record changed, so the list is redrawn.
  final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

    /**
     * The activity whose playlist and services are read; it must be assigned before execute,
     * because doInBackground dereferences it straight away.
     */
    Audio39557 audio;

    @Override protected Boolean doInBackground(Object[] objects) {
      // Bring cache item states in line with the audio service and the files on disk
      Playlist playlist = audio.currentPlaylist;
      boolean changeResult = false;

      if (playlist != null && audio.cacheService != null) {

        boolean keepFiles = CacheSettings.isCacheEnabled()
            , autoDownload = CacheSettings.isAutoDownloadEnabled()
            ;

        if (audio.audioService != null) {

          // audioIsPlaying means the service holds this playlist, not that it is playing. When
          // false, items are compared against the empty item instead of the service's current
          // item.
          boolean audioIsPlaying = audio.currentPlaylist.isSamePlaylist(audio.audioService.getPlaylist());
          AudioItem currentItem = (audioIsPlaying) ? audio.audioService.getCurrentItem() : AudioItem.empty();

          for (int i = 0, len = audio.currentPlaylist.size(); i < len && !isCancelled(); i++) {

            AudioItem item = audio.currentPlaylist.getItem(i);
            if (item == null) continue;

            String uri = item.uri;
            boolean audioIsCurrent = item.isSameAs(currentItem);

            if (audio.cacheService.containsItem(uri)) {

              CacheItem cacheItem = audio.cacheService.getCacheItem(uri);

              if (cacheItem.cached) {
                if (!(keepFiles && audio.cachedFileExists(cacheItem.fileName))) {
                  audio.cacheService.setSaved(uri, false);
                  changeResult = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (keepFiles && audio.cachedFileExists(cacheItem.fileName)) {
                  audio.cacheService.setSaved(uri, true);
                } else {
                  audio.cacheService.setState(uri, CacheItem.CacheState.NONE);
                }
                changeResult = true;
              }

              CacheItem.CacheState state = cacheItem.state;

              // A QUEUED item is downloaded when auto-download is on; this does not count as a
              // change because the list is not redrawn for it.
              if (autoDownload && state == CacheItem.CacheState.QUEUED) {

                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  audio.cacheService.downloadUrl(item.uri);
                }

              } else if ((state == CacheItem.CacheState.PLAYING
                  || state == CacheItem.CacheState.STREAMING) && (!audioIsPlaying || !audioIsCurrent)) {
                // A leftover PLAYING or STREAMING mark on an item the service is not on is
                // downgraded to STOPPED.
                audio.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                changeResult = true;
              }
            }

            // Mirror the audio service state on the current item
            if (audioIsPlaying && audioIsCurrent) {

              // Example: while the service streams this playlist's item 2, item 2 becomes
              // STREAMING; when paused it becomes PAUSED; when stopped, the record keeps what the
              // checks above set.
              if (audio.audioService.isPlaying()) {
                if (audio.audioService.isStreaming()) {
                  audio.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                } else {
                  audio.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                }
                changeResult = true;
              } else if (audio.audioService.isPaused()) {
                audio.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                changeResult = true;
              }
            }

          }

        } else {

          // Without the audio service only the file checks run, and play states are left as they
          // are.
          for (int i = 0, len = audio.currentPlaylist.size(); i < len && !isCancelled(); i++) {

            AudioItem item = audio.currentPlaylist.getItem(i);
            if (item == null) continue;

            String uri = item.uri;

            if (audio.cacheService.containsItem(uri)) {

              CacheItem cacheItem = audio.cacheService.getCacheItem(uri);
              if (cacheItem.cached) {

                if (keepFiles && audio.cachedFileExists(cacheItem.fileName)) {
                  continue;
                }
                audio.cacheService.setSaved(uri, false);

              } else {

                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }

                if (keepFiles && audio.cachedFileExists(cacheItem.fileName)) {
                  audio.cacheService.setSaved(uri, true);
                } else {
                  audio.cacheService.setState(uri, CacheItem.CacheState.NONE);
                }
              }
              changeResult = true;
            }
          }
        }
      } else if (audio.currentPlaylist != null) {
        AudioCacheService service = audio.cacheService;
      }

      return new Boolean(changeResult);
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Redraws only after a completed pass that changed something, and only while the list view
      // still exists.
      if (!isCancelled() && result && audio.recyclerView != null) {
        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override protected void onCancelled() {}
  }

  // Updates the controls from service broadcasts, but only while the service holds this screen's
  // playlist; any broadcast about another playlist is dropped before its action is handled.
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist())
      {
        return;
      }

      if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
        // STATE carries a PlaybackState name. Preparing and Playing show the pause button and stop
        // the blink, Stopped resets the seek bar and time, and Paused shows play and blinks the
        // time label. Every state change then redraws the list so the row indicators follow.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
          case Preparing: {
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopBlink();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          }
          case Stopped: {
            if (seekBar == null) seekBar = findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayButtons(false);
            stopBlink();
            // A stopped player clears the title unless it already shows the no-track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          }
          case Playing: {
            updateControls();
            updatePlayButtons(true);
            stopBlink();
            break;
          }
          case Paused: {
            updatePlayButtons(false);
            startBlink();
            break;
          }
          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action))
      {
        // Position updates are ignored while seekBar is null, which is the case between onStop and
        // the next updateControls.
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");

        // Empty text shows the no-track string. Text arriving while the player is stopped is
        // blanked, unless the label currently shows the no-track string.
        if (text == null || text.length() == 0)
        {
          text = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
        {
          text = "";
        }

        setTrackTitle(text);
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Lets a freshly loaded playlist replace the service's copy without losing the playing track. If
  // the service's playlist differs from currentPlaylist but is the same playlist, the new list's
  // current index is set to the service's track: the service's own index when it still points at
  // its current item, otherwise that item's position in the new list, found by identity and then
  // by URI. Example: the service is on URI b, which the new list holds at index 4, so index 4
  // becomes current. A different playlist in the service returns early and is left alone.
  private void applyLoadedPlaylist(Playlist playlist)
  {
    if (audioService != null && playlist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.checkState();
        if (!servicePlaylist.isEqualTo((Object) currentPlaylist))
        {
          if (!servicePlaylist.isSamePlaylist(playlist)) return;

          // Keep the track the service is on
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
            {
              index = playlist.indexOf(current);
              if (index == -1) index = playlist.indexOfUri(current.uri);
            }
            else
            {
              index = -1;
            }
          }
          if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
        }
        playlist.playerState = audioService.getState();
      }
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
    }
  }

  // True only between onServiceConnected and either onServiceDisconnected or onStop.
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  private AudioService audioService;

  private PlayerType playerType = PlayerType.STREAM;

  // The playlist shown in the list. It is replaced by the manager's playlist on load or expansion,
  // and by the service's instance when that is the same playlist, so it can be the very object the
  // service plays.
  private Playlist currentPlaylist;

  boolean showingTrackInfo;
  private Toast toast = null;
  // Mirrors the title label text so it survives recreation and can be compared with the no-track
  // string.
  private String statusText;

  //region Controls

  private SeekBar seekBar;
  private TextView currentTimeView, totalTimeView, titleView;
  private ImageButton playButton, pauseButton;

  // Rebuilds the controls bar from the service. When the service holds this playlist and has a
  // track, the seek bar range is the duration, the progress and time labels take the position (-1
  // shows 0:00), the title is refreshed if it is missing or shows no-track, and a one-second poll
  // starts while playing. Otherwise everything resets to the disabled no-track state. The seek
  // listener is installed again on each call.
  private void updateControls()
  {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());

          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress( 0);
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
          // Each call made while playing posts a poll; progressUpdater posts itself again only
          // while the service keeps playing.
          if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
          seekBar.setProgress(0);
        }

        // Initialize scrubber
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only user drags seek; progress set by broadcasts or by the poll has fromUser false
            // and is not sent back to the service.
            if (fromUser && audioService != null)
            {
              if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }

        });

        updatePlayButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  //endregion

  private int autoPlayTrack = -1;

  //region Playlist

  private void loadPlaylist(long maxAgeMilliSecs)
  {
    // Asks the manager to load the saved JSON playlist, passing maxAgeMilliSecs as the allowed
    // age. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
    // expandPlaylist.
    Intent loadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39557.PlaylistManager.action.LOAD"
        , null, this, Audio39557_PlaylistManager.class);
    loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39557_playlist.json");
    loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(loadIntent);
  }

  private void savePlaylistFile()
  {
    Intent saveIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39557.PlaylistManager.action.SAVE"
        , null, this, Audio39557_PlaylistManager.class);
    saveIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39557_playlist.json");

    // The manager saves the playlist it holds statically, so currentPlaylist is handed over before
    // the save intent is sent.
    Audio39557_PlaylistManager.setCurrentPlaylist(currentPlaylist);

    startService(saveIntent);
  }

  // Play hands the current playlist to the service and plays its current index, or 0 without a
  // playlist. Prev and Next go through the service only when it holds this playlist; otherwise
  // they just move the local selection and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE,
  // and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
  @Override
  public void onClick(View v)
  {
    if (v == null) return;

    int id = v.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(currentPlaylist);
        audioService.startPosition = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
        startService(intent);

        eventName();
        getString(R.string.Audio39557_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39557");
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // Previous
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (currentPlaylist != null)
      {
        currentPlaylist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      // Next
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (currentPlaylist != null)
      {
        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode mode = getRepeatMode();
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

  //endregion

  //region Refresh

  private void startRefreshing()
  {
    // The spinner is the refresh item's expanded action view. Before the item exists,
    // refreshPending records the request for onCreateOptionsMenu.
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshPending = false;
    }
    else
    {
      refreshPending = true;
    }
  }

  private void stopRefreshing()
  {
    // Any pending request is cleared as well, so a menu built later does not start a spinner.
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshPending = false;
  }

  //endregion

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
    if (totalTimeView != null) totalTimeView.setText(text);
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(text);
  }

  // The text is stored in statusText even when the label view is missing, so onSaveInstanceState
  // and the no-track comparisons still see it.
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (titleView == null) titleView = findViewById(R.id.track_title);
    if (titleView != null) titleView.setText(text);
  }

  //region Buttons, drawables

  private void updatePlayButtons(boolean play)
  {
    // Play and pause are never shown together: pause appears only when asked for and the service
    // holds this playlist. Example: true while the service plays another playlist shows play.
    boolean current = play && isPlayingCurrentPlaylist();

    if (playButton == null) playButton = findViewById(R.id.play);
    if (playButton != null)
    {
      if (current)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) pauseButton = findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (current)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // SHUFFLE only re-tints the icon in activeColor; SEQUENTIAL and any other mode also reset the
  // drawable and use inactiveColor.
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton ibtnShuffle = findViewById(R.id.indicator_shuffle);
    if (ibtnShuffle == null) return;

    switch(mode)
    {
      case SHUFFLE:
        ibtnShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case SEQUENTIAL: default:
        ibtnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        ibtnShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  // OFF and unknown modes show the plain repeat icon in inactiveColor; ONE_TRACK shows the
  // repeat-one icon and ALL_TRACKS the plain icon, and both end with activeColor.
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView ibtnRepeat = findViewById(R.id.indicator_repeat);
    if (ibtnRepeat == null) return;

    switch(mode)
    {
      case OFF:
        ibtnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        ibtnRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        ibtnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        ibtnRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        ibtnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        ibtnRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        ibtnRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        ibtnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        ibtnRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  //endregion

  //region Audio states

  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    // Each tick shows or hides the current time label and flips blinkOn; INVISIBLE keeps the
    // label's space, so the layout does not shift while it blinks.
    @Override public void run() {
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

  private void stopBlink() {
    // Needs currentTimeView, which setCurrentTimeText looks up. The blink stops and the label is
    // left visible.
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlink() {
    if (blinkTimer != null) blinkTimer.start();
  }

  private boolean blinkOn = false;

  // Polls the service once a second while it plays, moving the seek bar and the current time
  // label; the chain ends when the service stops playing or is gone, or when seekBar is null.
  private Runnable progressUpdater = new Runnable() {
    @Override public void run() {
      if (audioService != null && seekBar != null) {

        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }

        // Schedule next update
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  // Created when the activity object is constructed on the main thread, so the runnables posted to
  // it touch the views from that thread.
  private final Handler handler = new Handler();

  //endregion

}
