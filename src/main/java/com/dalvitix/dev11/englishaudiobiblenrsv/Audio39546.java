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

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the control buttons and both adapter callback interfaces;
 * refreshList passes this activity to the PlaylistAdapter three times, so taps and context-menu
 * creation on rows come back here as onTrackClick and onCreateTrackContextMenu.
 */
public class Audio39546 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {

    /**
     * Returned by getActivityType, and lowercased with an "_event" suffix by eventName, which
     * therefore yields "audio_event".
     */
    private static final String SOURCE = "Audio";

    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isAdEnabled is the only
     * method here that consults it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Colour applied to the controls bar background; applyThemeColors stores its themeId argument
     * here when that argument is not -1.
     */
    private int controlsBackground;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and restored in
     * onCreate, and updateUi and the broadcast receiver compare it with the no_track string to
     * decide whether the title may be replaced.
     */
    private String statusText;

    /**
     * Filled in by audioConnection once the asynchronous bind completes and cleared in onDestroy;
     * nearly every command checks it for null because a click can arrive before the bind has
     * finished.
     */
    private AudioService audioService;
    /**
     * Filled in by cacheConnection. Context-menu download and delete actions fall back to starting
     * the cache service with an intent while this is null.
     */
    private AudioCacheService cacheService;
    /**
     * Set only when cacheConnection reports a connection, and reset in onStop after unbinding.
     */
    private boolean cacheBound;
    private MetadataLoader metadataLoader;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Passed to AudioLabels.getLabel to name the stream when a share message would otherwise be
     * empty.
     */
    int playingIndex = -1;
    /**
     * A single toast reused by showToast, so repeated shuffle or repeat taps replace the visible
     * message instead of queueing one toast per tap.
     */
    private Toast statusToast = null;
    /**
     * serviceBound is true from connection until onStop or disconnection; bindRequested stops
     * onStart from issuing a second bind while the first is still pending. onStop resets both
     * together after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True when the track resources describe a playlist that the playlist manager must expand. It
     * selects the load, expand and save paths in onCreate, onRestart and onStop, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or refreshList to run with both a playlist and a
     * service plays track 0 and clears it.
     */
    private boolean autoStartPending;
    /**
     * Toggled on each blink tick so the current-time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Started when the service reports Paused for this playlist and stopped by stopBlink or
     * onDestroy; stopBlink also makes the time text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTime, so a tick that arrives before
            // the first lookup changes nothing.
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
     * Created with the looper of the thread that constructs the activity, the main thread, so
     * showTrackInfo can post dialog work to it from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Controls whether onCreateOptionsMenu keeps the share item as an always-visible action or
     * removes it.
     */
    private boolean showShareAction = true;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, by onServiceConnected or refreshList, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track-info dialog (id 2) is open. It is saved in the instance state so a
     * recreated activity can show the dialog again with the same texts and scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo texts are filled by showTrackInfo and bound to the dialog views in
     * onPrepareDialog; an empty or null value hides that section's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is shown. It is parcelled
     * into the saved state so that a restored dialog can start the fetch again in onPrepareDialog.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch task. It is cancelled in onDestroy or when the progress dialog is
     * cancelled, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri that isNewTrackInfo compares against; a live stream with this uri skips the metadata
     * fetch. Being volatile, a write on one thread is visible to reads on other threads.
     */
    volatile String lastBad7Html;

    /**
     * Records a refresh spinner that was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner once refreshItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item whose action view showRefresh expands and hideRefresh collapses; it is
     * null when the menu has not been built or has no refresh item.
     */
    private MenuItem refreshItem;

    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A cache reconciliation task that onStop cancels and clears if one is set.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Playlist shown in the list. It is replaced as a whole when the playlist manager broadcasts a
     * loaded or expanded playlist, and compared with the service's playlist through isSamePlaylist
     * to decide whether this screen owns the current playback.
     */
    private Playlist currentPlaylist;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reschedules itself one second later only while the service reports that it is playing, so
     * pausing or stopping ends the loop and updateUi or a Playing broadcast starts it again. A
     * position of -1 means no position, and the label then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the shared helper with the key "none".
     */
    @Override
    protected final boolean isAdEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Class list for this activity, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39546_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first; this method relies on it having set the content layout
        // before any findViewById below.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39546_activity_title);

        // The controls layout is inflated into the stub. Passing -1, the no-id value, leaves the
        // inflated root with whatever id its own layout gives it; the stub itself is removed from
        // the hierarchy on inflation.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause fields are filled only when still null, the same lazy lookup that
        // updatePlayButtons uses, so both paths work on the same button instances.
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

        // Previous, next, shuffle and repeat are looked up fresh each time because no field holds
        // them; a layout without one of these buttons simply skips it.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells the RecyclerView that adapter changes do not change its own
        // dimensions, so it can skip laying itself out again when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores what onSaveInstanceState wrote; each key here must match the key used there, or
        // the value silently falls back to null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once, before the service reconnects and updateUi
            // decides whether to replace it.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack. After recreation the same launch intent is
        // still attached, so skipping it here keeps a rotation from starting the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing in the shown startup path sets this to true, so the track-0 auto-start in
        // onServiceConnected and refreshList runs only if some other code enables it.
        autoStartPending = false;

        // While the playlist manager is already loading or expanding, for example after a rotation
        // in the middle of a refresh, no new request is issued; its broadcast will reach the
        // receiver that onStart registers.
        if (!Audio39546_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39546_track_types, R.array.Audio39546_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // The maximum age of the saved playlist file, in milliseconds: 86,400 seconds
                // times 1000 is 86,400,000 ms, one day.
                long maxAge = 86400 * 1000L;
                // a track info dialog is being restored, so reload the playlist right away
                if(showingTrackInfo || gettingTrackInfo != null) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four parallel resource
                // arrays, with the saved shuffle and repeat modes applied, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio39546/playlist_342287_214224_39546";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audio39546_track_files, R.array.Audio39546_track_titles,
                        R.array.Audio39546_track_descriptions, R.array.Audio39546_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = savedShuffleMode();
                resourceBuilder.repeatMode = savedRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                currentPlaylist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Only a fresh creation recomputes the expandable flags here; after recreation the
            // values restored from the bundle are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39546_track_types, R.array.Audio39546_track_files);
            }
            // Puts the refresh spinner back for an expansion that is still running; if the menu is
            // not built yet, showRefresh only sets startProgressWhenReady.
            if(Audio39546_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, linearLayout);

        // The display rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyColors to derive the colours from the toolbar theme instead of using a
        // given colour.
        applyColors(-1);
    }

    /**
     * Sets primaryColor and secondaryColor, then tints the controls with them. A colour of -1
     * means derive the primary colour from the toolbar theme's text colour; if the theme attribute
     * is missing (id 0), primaryColor keeps its previous value. Play, pause, previous, next, title
     * and both time labels use primaryColor, while the shuffle and repeat indicators use
     * secondaryColor, the same colour updateShuffleButton and updateRepeatButton give their off
     * states.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor starts equal to primaryColor and stays so when the toolbar theme
        // attribute is missing.
        secondaryColor = primaryColor;

        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, toolbarThemeId), primaryColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * The themeId argument is applied directly as a background colour value for the controls bar,
     * and -1 skips that step; the colour argument is forwarded to applyColors, where -1 again
     * means derive it from the theme.
     */
    @Override
    protected final void applyThemeColors(int themeId, int themePrimaryColor) {
        if (themeId != -1) {
            this.controlsBackground = themeId;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(this.controlsBackground);
            }
        }

        applyColors(themePrimaryColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return SOURCE.toLowerCase() + "_event";
    }

    /**
     * Binds the services and registers the receivers here, and onStop releases each of them, so
     * bindings and receivers exist only while the activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so that an onStart arriving while an earlier bind is still
        // pending does not bind a second time.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this,
                    AudioService.class);
            // The START intent carries a player type extra of 0. BIND_AUTO_CREATE creates the
            // service if it is not running yet.
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null; onStop unregisters it and sets
        // the field back to null, which is what lets the next onStart register it again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            // A filter with the default category also matches broadcasts that carry that category,
            // since every category on an intent must appear in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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

        if (playlistReceiver == null) {
            // The playlist-manager actions: a loaded, not-loaded, saved or expanded playlist, or
            // an error whose status is read by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39546.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39546.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39546.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date right away, which disables them until the audio service
        // connection arrives.
        updateUi();
    }

    /**
     * Runs when the activity returns from the stopped state. For an expandable playlist, the
     * manager's status decides: EXPANDED triggers a new expansion, SAVED reloads the saved file
     * with a one-day maximum age, and any other status requests nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio39546_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400 * 1000L);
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
        // Persists the list scroll position and the playlist's state and index before the activity
        // may be stopped or killed.
        super.onPause();

        savePosition();

        // Set back to false in onPause, after onRetainCustomNonConfigurationInstance set it to
        // true.
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, linearLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, so this
        // request does not overlap one that is still running.
        if (playlistExpandable && !Audio39546_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again; playback started through
        // startService keeps running after the unbind.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        // Clearing these views makes the next setTrackTitle and updateUi look them up again; a
        // null titleView also lets updateUi replace the title with the service's now-playing text.
        titleView = null;
        seekBar = null;
        // Collapses the refresh spinner if it is showing and clears any spinner that was still
        // waiting for the menu.
        hideRefresh();
    }

    @Override
    protected void onDestroy() {
        // The running track-info task is cancelled so its callback does not try to show a dialog
        // on a destroyed activity; the blink timer is stopped for the same reason.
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item being fetched is stored only when there is one, so onCreate reads null
        // otherwise and no fetch is restarted.
        if(gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is captured only while the dialog is showing and its view
        // exists; otherwise no value is written and onCreate's default of 0 applies.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is read from the binder's serviceRef; the checks below still
            // allow for it being null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls now that the service exists; it fills them in only when the
            // service holds this screen's playlist.
            updateUi();

            // Reconnecting to a paused session of this playlist starts the blinking time display
            // straight away.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // When the service already holds this same playlist, the activity adopts the service's
            // instance, so both share one object with its current index and order, and the adapter
            // is switched to it. When the service has no playlist or an empty one, it is given
            // this activity's playlist instead. A different, non-empty service playlist is left
            // alone.
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        currentPlaylist = playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // The launch request plays only if the service is stopped, or paused on a
                // different playlist, so it does not interrupt anything that is playing or this
                // playlist in the paused state. Either way the request is consumed, so it cannot
                // fire again.
                if (autoPlayTrack >= 0) {
                    if ((audioService.isStopped()) ||
                            (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // The indicators reflect the saved preferences rather than the playlist fields.
            updateShuffleButton(savedShuffleMode());
            updateRepeatButton(savedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared here; audioService keeps its last value until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connection, mergeAndDelete is called on "audio_cache.dat" first, and only then is
            // this screen's own "Audio39546_cache.dat" set as the current file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCurrentFile("Audio39546_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Besides clearing the bound flag, the metadataLoader field is dropped.
            cacheBound = false;
            metadataLoader = null;
        }
    };

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        String event = eventName();
        String label = getString(R.string.Audio39546_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39546");
    }

    /**
     * Sets the playlist's current index first, then fetches the item through the adapter; with no
     * adapter, no item at that index or no service, nothing starts. Otherwise it gives the service
     * this playlist, resets the start position and auto-resume, and sends the play action with
     * TRACK_INDEX through startService, which keeps the service running after this activity
     * unbinds.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
                startService(intent);

                // With titleView cleared, the next updateUi replaces the title with the new
                // track's now-playing text, since updateUi changes the title only when titleView
                // is null or the title is null or no_track.
                titleView = null;

                // If the connection had dropped, the same play intent is used to bind again and
                // onServiceConnected refreshes the controls; otherwise they are refreshed here.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateUi();
                }
            }
        }
    }

    private SharedPreferences prefs() {
        // Shuffle and repeat modes are stored in this named private file, which is separate from
        // the activity-private preferences that savePosition and refreshList use for the list
        // position.
        String keyPrefsName = "com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity";
        return getSharedPreferences(keyPrefsName, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the current playlist, updates the indicator, then stores
     * the mode's enum name under REPEAT_MODE. commit writes to disk synchronously. A null or empty
     * message shows no toast, which is what the options menu passes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String keyRepeatMode = "REPEAT_MODE";
                editor.putString(keyRepeatMode, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffling reorders currentPlaylist at once. The service's playlist is shuffled again only
     * when there is no currentPlaylist or hasSameOrder reports a different order from it.
     * Switching back to SEQUENTIAL only sets the mode and reorders nothing here. The enum name is
     * stored under PLAYLIST_MODE, and a toast shows only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(shuffleMode);

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String keyPlaylistMode = "PLAYLIST_MODE";
                editor.putString(keyPlaylistMode, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is absent. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The fallback
     * chain below runs only when result is still null.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            final String keyRepeatMode = "REPEAT_MODE";
            String repeatMode = prefs.getString(keyRepeatMode, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatMode);
        }

        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when the key is absent; Enum.valueOf throws
     * for an unknown stored name, and the fallback chain runs only while result is null.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            final String keyPlaylistMode = "PLAYLIST_MODE";
            String shuffleMode = prefs.getString(keyPlaylistMode, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION),
     * together with the playlist's player state name and current index, in the activity-private
     * preferences; refreshList scrolls back to listIndex.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    final String keyIndex = "listIndex";
                    editor.putInt(keyIndex, index);
                    if (currentPlaylist != null) {
                        final String keyState = "playerState";
                        editor.putString(keyState, currentPlaylist.playerState.name());
                        final String keyCurrentTrack = "currentTrack";
                        editor.putInt(keyCurrentTrack, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps share as an always-visible action when showShareAction is set, and keeps refresh only
     * when needRefreshAction is set, starting its spinner if one was requested before the menu
     * existed. The menu is finally handed to the base class's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the radio entries from the saved modes each time the menu opens: any shuffle mode
     * other than SEQUENTIAL checks "on", and a repeat mode other than ONE_TRACK or ALL_TRACKS
     * checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = savedShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem mode = submenu.findItem(id);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = savedRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem mode = submenu.findItem(id);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * called tells the base class whether the item was handled here. The repeat entries count as
     * handled only when a playlist exists; the shuffle entries leave called false, so the base
     * class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean called = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                called = true;
                break;

            case R.id.refresh: {
                // Saves the scroll position before the expansion replaces the list, then starts
                // the expansion with its spinner and logs two refresh events.
                savePosition();
                expandPlaylist();
                String event = eventName();
                String label = getString(R.string.Audio39546_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39546");
                Analytics.trackEvent("Audio", "Refresh", null);
                called = true;
                break;
            }

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    called = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    called = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    called = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The message comes from the service's now-playing text, unless that is empty or
            // no_track, followed by the remote uri of its current item; failing that, from
            // describeItem on the playlist's current item; and as a last resort from "listening
            // to" plus the label for playingIndex.
            case R.id.share: {
                    String message = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null && track.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += track.uri;
                        }
                    } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        message = describeItem(currentPlaylist.getCurrentItem());
                    }
                    if (message.length() == 0) {
                        String streamName = AudioLabels.getLabel(this, playingIndex);
                        message = getString(R.string.listening_to, streamName);
                    }
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(sendIntent);
                }
                called = true;
                break;

            case R.id.stop:
                // Stop is sent only when the service is bound; the option counts as handled either
                // way.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                called = true;
                break;

            default:
                break;
        }
        return (called || super.onOptionsItemSelected(item));
    }

    /**
     * True when the service holds this same playlist, whatever its playback state; it does not
     * check whether audio is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = audioService != null
                && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * The group id chooses the action and the item id carries the track index, which
     * onContextItemSelected reads back. Entries are added only for a valid index; the info entry
     * also needs a non-null track, and the ringtone entry also needs a telephony-capable device.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem track = currentPlaylist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 marks an item that carries no track index, so the base class handles
        // it.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm follow the same chain: the write-settings
            // permission first, through the system settings screen when it is missing, then the
            // storage permission in requestRingtonePermission, which finally calls setAsSound.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    // Shares a description of the chosen track; a failure to find the playlist or
                    // the item shows a toast instead and starts no activity.
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String message = describeItem(selectedItem);
                            if (message.length() == 0) {
                                String streamName = AudioLabels.getLabel(this, playingIndex);
                                message = getString(R.string.listening_to, streamName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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

            case 6:
                // Opens the progress dialog (id 3); onPrepareDialog then starts the right fetch
                // for gettingTrackInfo.
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(trackIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        gettingTrackInfo = track;
                        showDialog(3);
                    }
                }
                break;

            case 13:
                if(currentPlaylist != null && cacheService != null) {
                    AudioItem track = currentPlaylist.getItem(trackIndex);
                    if(track != null) {
                        // Cancels a running download of this track, only while the cache service
                        // is bound.
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case 12:
                // Downloads without playing. Only downloadable tracks that are not live streams
                // qualify; without a bound cache service, the request goes out as a DOWNLOAD
                // intent with AUTOPLAY false.
                if(currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(trackIndex);
                    if(track != null
                            && track.isDownloadable()
                            && !track.type.isLiveStream()) {
                        if(cacheService != null) {
                            cacheService.downloadUrl(track.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", track.uri);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 11:
                // Downloads the track and plays it when the download finishes. The play intent
                // carries the track index, player type 0, the playlist id, the manager's action
                // prefix, the title when there is one, and a pending intent that reloads the saved
                // playlist file; all of this is wrapped in a pending intent for the cache service
                // to fire.
                if(currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(trackIndex);
                    if(track != null
                            && track.isDownloadable()
                            && !track.type.isLiveStream()) {
                        // Each pending intent gets a fresh request code from IdGenerator, because
                        // PendingIntents with equal intents and the same request code are treated
                        // as one, and extras take no part in that comparison, so a later request
                        // would otherwise reuse an earlier one.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                        if(playlist != null) {
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39546_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                        }
                        String filename = "Audio39546_playlist.json";
                        Intent loadIntent = Audio39546_PlaylistManager.createLoadIntent(this, filename);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, 0);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if(pendingIntent != null) {
                            // A bound cache service gets the pending intent directly; otherwise it
                            // travels in a DOWNLOAD intent with AUTOPLAY true.
                            if(cacheService != null) {
                                cacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                Intent playbackIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                playbackIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", track.uri);
                                playbackIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                playbackIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(playbackIntent);
                            }

                            String event = eventName();
                            String label = getString(R.string.Audio39546_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39546");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;

            case 14: {
                // Groups 14 and 15 both play the chosen track and log a play event.
                playTrack(trackIndex);
                String event = eventName();
                String label = getString(R.string.Audio39546_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39546");
                break;
            }
            case 15: {
                playTrack(trackIndex);
                String event = eventName();
                String label = getString(R.string.Audio39546_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39546");
                break;
            }

            case 16:
                // Pauses only if this playlist is the service's and the chosen track is its
                // current one; any other track is ignored.
                if(audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stops under the same condition as the pause entry above.
                if(audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // Restarts the track from the beginning. For the service's current track in this
                // playlist it seeks to 0 and resets the cached progress; for any other track it
                // resets only the cached progress, and only while the cache service is bound. The
                // list is redrawn only if something changed.
                if(audioService != null && currentPlaylist != null) {
                    boolean needUpdate = false;
                    if(currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(trackIndex), 0);
                        }
                        needUpdate = true;
                    } else if(cacheService != null) {
                        cacheService.setProgress(currentPlaylist.getUri(trackIndex), 0);
                        needUpdate = true;
                    }
                    if(needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Deletes the cached copy, through the bound service or a DELETE intent when the
                // cache service is not bound.
                if(currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(trackIndex);
                    if(track != null) {
                        if(cacheService != null) {
                            cacheService.deleteCached(track.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above returns true, whether or not its action went ahead.
        return true;
    }

    /**
     * Records the pending action, then checks WRITE_EXTERNAL_STORAGE. When it is missing, a
     * rationale dialog or a direct request follows, with the ringtone type (1 to 3) used as the
     * request code so onRequestPermissionsResult can map the answer back. When it is granted, the
     * sound is set at once and the pending values are cleared.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType holds the ringtone type stored above, so
                                // it serves as the same request code.
                                ActivityCompat.requestPermissions(Audio39546.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request so a later answer cannot
                                // act on it.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(title, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);

            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String title,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(title)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * -1 in both fields means that no ringtone action is waiting for a permission.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm; an empty grantResults
        // array, which an interrupted request returns, counts as a denial. The pending values are
        // cleared afterwards for every code, including those passed on to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending action and asks whether to open the system screen where the user can
     * allow this app to change system settings; the result returns to onActivityResult with
     * PERMISSION_REQUEST_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(title, onClickListener, onCancelListener);

    }

    /**
     * Before API 23 (M) this permission is granted at install time, so the method returns true
     * there; Settings.System.canWrite exists only from API 23.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clears the fetch state first, then posts the dialog work to the main-thread handler,
        // since callers may run elsewhere; the progress dialog is removed before the info dialog
        // is shown.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // StreamMetadata.empty() stands for no metadata. Such a result shows only the
                    // item's title and description.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // For item title "Radio" and song title "Song", the result is "Radio",
                            // two line separators, then "Song".
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows as offline. Any other value shows as online.
                        trackInfoShoutcast = getString((metadata.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        // Appends the listener counts, peak, maximum and bitrate on separate lines
                        // below the online or offline status.
                        trackInfoShoutcast += newline
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + newline
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied here, so their sections stay hidden in
                    // the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result starts the description at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the uri differs from lastBad7Html.
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBad7Html; a null uri gives false.
     */
    private boolean isNewTrackInfo(String serviceUri) {
        if (serviceUri != null && !serviceUri.equals(lastBad7Html)) {
            return true;
        }
        return false;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
     * refreshes their content before each showing. Id 2 is the track-info dialog, whose view is
     * kept in trackInfoView, and id 3 is an indeterminate progress dialog; other ids go to the
     * base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == 2) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Closing the dialog by OK or by cancel clears showingTrackInfo, so a
                            // later recreation does not reopen it.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the fetch and discards it only when a
                    // task exists.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(3);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For id 2, copies the stored texts into the dialog; each empty section hides its heading,
     * line and text. For id 3, starts the fetch chosen by the track type, or posts an error when
     * there is no track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's layout, when the
                            // description's height is known and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live stream gets a metadata fetch from its uri, unless that uri equals
            // lastBad7Html, in which case the dialog is shown at once with empty metadata. An
            // asset is read through a file descriptor, and any other track by its uri.
            AudioItem item = gettingTrackInfo;
            if(item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        gettingTrackInfo = item;
                        Audio39546$TrackLoadCallback listener = new Audio39546$TrackLoadCallback(this, item);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    Audio39546$TrackMetadataCallback listener = new Audio39546$TrackMetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetUri = item.uri;
                            String assetFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // With playlist folder "audio" and uri "track.mp3", the asset path
                            // becomes "audio/track.mp3"; a null or empty folder leaves the uri as
                            // it is.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetUri = assetFolder + "/" + assetUri;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(assetUri);
                            assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // fallback runnable is posted for this item.
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio39546$TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
                        trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no track to describe, an error runnable is posted and the error is logged.
                if(handler != null) {
                    handler.post(new Audio39546$TrackInfoErrorRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Request code for the write-settings screen, kept apart from the 1 to 3 used for the storage
     * permission request.
     */
    public static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored and the permission itself is checked again; when it is
        // granted and an action is still pending, the flow continues with the storage permission
        // step.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when no TelephonyManager is available, and false only when the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index gives an item,
     * the item is not a live stream, and a ringtone is requested only on a device with telephony.
     * Each failure shows its own toast. On success, SetRingtoneService receives the item, the
     * playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other value throws
     * IllegalArgumentException, and callers pass only these three.
     */
    private String soundTypeName(int soundType) {
        String result = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    /**
     * Builds "title (album, artist, year)" using only the parts that are present, for example
     * title "Intro" with only artist "Choir" gives "Intro (Choir)", and a remote item adds a space
     * and its uri. An untitled item uses its uri, or an empty text when there is none. The result
     * is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                message = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        String statusMessage = getString(R.string.listening_to, message);
        return statusMessage;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play sends the playlist's current index, or 0 when there is no playlist, after
            // giving the service this playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
                            (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String event = eventName();
                    String label = getString(R.string.Audio39546_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39546");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next are sent to the service.
                // Otherwise only the local current index moves and the rows are redrawn, and no
                // audio starts.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                Playlist.ShuffleMode shuffleMode = savedShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = savedRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request so onCreateOptionsMenu can start it later.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if it exists and drops any request still waiting for the menu.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears it. When the service holds
     * this playlist, the bar is enabled and filled from the service's duration and position, and
     * the progress loop runs while playing. Otherwise every control is reset to no track with 0:00
     * times and the rows are redrawn.
     */
    private void updateUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is taken from the service only when no title view is cached, or
                    // the title is unset or still no_track, so an error or status text shown
                    // earlier is not overwritten.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total time.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        final long delayMillis = 1000L;
                        seekBar.postDelayed(progressUpdater, delayMillis);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each update that finds this playlist in the
                // service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only changes made by the user seek; calls to setProgress from the
                        // progress loop and the broadcasts arrive with fromUser false and do not
                        // feed back into the service.
                        boolean changedSeekPosition = fromUser;
                        if (changedSeekPosition && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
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
    }

    /**
     * Asks the playlist manager to load the saved JSON file if it is younger than the given age;
     * the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void loadPlaylist(long expiredAfterMillis) {
        String filename = "Audio39546_playlist.json";
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39546.PlaylistManager.action.LOAD", null,
                this, Audio39546_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expiredAfterMillis);
        startService(intent);
    }

    private void savePlaylist() {
        String filename = "Audio39546_playlist.json";
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39546.PlaylistManager.action.SAVE", null,
                this, Audio39546_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", filename);
        // The playlist is handed to the manager through its static setter before the service
        // starts, so it is in place when the SAVE request runs.
        Audio39546_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Builds a playlist shell with the path and the saved modes, hands it to the manager, and
     * passes the resource ids of the four track arrays so the manager can fill it in; the result
     * is saved to the JSON file after expanding. The spinner shown here is hidden on
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39546.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio39546_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio39546/playlist_342287_214224_39546";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = savedShuffleMode();
        builder.repeatMode = savedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Audio39546_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39546_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39546_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39546_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39546_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39546_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // Creates the adapter on the first call and afterwards only swaps its playlist, then
        // scrolls to the listIndex that savePosition stored.
        if (recyclerView.getAdapter() == null) {
            Audio39546.this.recyclerView.setAdapter(new PlaylistAdapter(
                    Audio39546.this, Audio39546.this, Audio39546.this, currentPlaylist,
                    R.layout.audio_list_row_audio39546));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Applies the same launch auto-play rule as onServiceConnected, so whichever of the two
        // first runs with both a playlist and a service consumes it; here the track-0 auto-start
        // also waits for a stopped service or one paused on another playlist.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isActive = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !isActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoStartPending = false;
            } else if (autoStartPending) {
                boolean isActive = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !isActive)) {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // A play state counts only when the service holds this playlist, so another screen's
        // playback shows the play button here. Play and pause are shown one at a time.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only recolours the indicator with primaryColor and keeps its current drawable;
     * SEQUENTIAL and any other value reset the drawable and use secondaryColor.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in primaryColor, ALL_TRACKS shows the plain repeat icon
     * in primaryColor, and OFF or any other value shows the plain icon in secondaryColor.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatImageView != null) {
            switch(repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatImageView.setColorFilter(colorPrimary);
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view cannot be found, so the saved state and
        // the no_track comparisons still see the latest text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void stopBlink() {
        // Acts only once the time view exists, and leaves the time visible after stopping.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False for a null or empty path or with no cache service; otherwise it maps the path through
     * the cache service and checks that the file exists.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist playlist) {
        // With no service or no playlist nothing happens; with no service playlist, the given one
        // is handed over directly.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist is not equal to currentPlaylist, it must at least be
                // the same playlist, or the method returns without handing anything over. The
                // track index comes from the service playlist if its item there matches the
                // service's current item; otherwise the service's current item is searched in the
                // new playlist, first as an item and then by uri.
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = playlist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves that playlist's
                    // current index unchanged.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied into the playlist before the handover.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        return SOURCE;
    }

    /**
     * Reconciles the cache records of currentPlaylist with the files on disk and with the current
     * playback. The activity field must be assigned before execute, because doInBackground reads
     * it without a null check on a background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio39546 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean update = false;

            Playlist playlist = activity.currentPlaylist;
            // Nothing is checked without both a playlist and a bound cache service, and the result
            // is then false.
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean currentIsActive = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not the service's, AudioItem.empty() is used as the
                    // current item.
                    AudioItem currentItem = currentIsActive
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String onlineUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.containsItem(onlineUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(onlineUri);
                                // A record marked cached whose file is missing, or whose caching
                                // is disabled, is marked unsaved; a DOWNLOADED record is marked
                                // saved when its file exists and reset to NONE when it does not.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setSaved(onlineUri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setSaved(onlineUri, true);
                                    } else {
                                        activity.cacheService.setState(onlineUri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED record starts downloading if the
                                // track is downloadable and not live; a PLAYING or STREAMING
                                // record that is no longer the active current item becomes
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadUrl(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!currentIsActive || !isCurrentItem)) {
                                    activity.cacheService.setState(onlineUri, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }

                            // The active current item gets STREAMING or PLAYING from the service,
                            // or PAUSED; a stopped service sets nothing for it and marks no
                            // update.
                            if (currentIsActive && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(onlineUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(onlineUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(onlineUri, CacheItem.CacheState.PAUSED);
                                }
                                update = true;
                            }
                        }
                    }
                } else {
                    // Without a service there is no playback state to match, so only the file
                    // reconciliation runs: valid cached files are skipped, missing ones unsaved,
                    // and only DOWNLOADED uncached records are re-examined.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String onlineUri = item.uri;
                            if (activity.cacheService.containsItem(onlineUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(onlineUri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setSaved(onlineUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setSaved(onlineUri, true);
                                    } else {
                                        activity.cacheService.setState(onlineUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            }
            // The returned flag tells onPostExecute whether any record changed.
            return update ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean argBoolean = (Boolean) arg;
            boolean update = argBoolean;
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;
    /**
     * These flags decide which context-menu entries appear and whether groups 1 to 4 act:
     * ringtone, notification and alarm start disabled, and share starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Holds the display rotation that onCreate reads, or -1 before then.
     */
    private int lastRotation = -1;
    /**
     * Starting colours, used until applyColors assigns colours derived from the theme.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        /**
         * Updates the player controls from audio service broadcasts (state, position,
         * now playing text and errors) while this activity's playlist is playing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts from the service are dropped while it holds another playlist, so this
            // screen does not mirror playback it does not own.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops any blinking and
                    // resets the position to 0:00.
                    case Preparing:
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
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // The title is blanked on stop unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateUi restarts the one-second progress loop that stopped while audio
                        // was not playing.
                        updateUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so they show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a real text received while the service is stopped
                // and a title is already showing blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; it is kept there until updateUi or a later
                // broadcast changes it.
                String error = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceIsActive is computed before currentPlaylist is replaced, so it compares
                // the service with the playlist this screen showed before the load; a service with
                // no playlist also counts as active.
                boolean serviceIsActive = false;
                if (audioService != null) {
                    serviceIsActive = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(currentPlaylist);
                }
                Playlist.RepeatMode repeatMode = savedRepeatMode();
                Playlist.ShuffleMode shuffleMode = savedShuffleMode();
                Playlist playlist = Audio39546_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The loaded playlist replaces the current one, but the saved shuffle and
                    // repeat preferences override the modes stored with it.
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // The order matters: the service's index is carried over first, then the list
                    // is refreshed, the indicators updated and the playlist saved again.
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleButton(savedShuffleMode());
                    updateRepeatButton(savedRepeatMode());

                    savePlaylist();

                    // A service that held the previous playlist, or none, gets the new instance so
                    // both keep sharing one object.
                    if (serviceIsActive) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist leads to a full expansion from the resources.
                expandPlaylist();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that nothing is saved here, since the expansion
                // request asked the manager to save afterwards, and the spinner is always hidden.
                boolean serviceIsActive = false;
                if (audioService != null) {
                    serviceIsActive = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(currentPlaylist);
                }
                Playlist.RepeatMode repeatMode = savedRepeatMode();
                Playlist.ShuffleMode shuffleMode = savedShuffleMode();
                Playlist playlist = Audio39546_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleButton(savedShuffleMode());
                    updateRepeatButton(savedRepeatMode());

                    if (serviceIsActive) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefresh();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39546.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name, and Enum.valueOf throws for an
                // unknown one. Only ERROR_EXPANDING has an effect: it stops the spinner.
                String error = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(error);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
