/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of play, pause, previous, next,
 * shuffle and repeat controls. onStart binds to AudioService for playback and to AudioCacheService
 * for download and cache state, and registers local broadcast receivers that keep the bar and rows
 * in step with the service; onStop undoes all of this. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved by Audio39551_PlaylistManager, which answers
 * through broadcasts. Shuffle and repeat choices live in shared preferences. Long-pressing a track
 * offers track info, sharing, caching and sound-setting actions, with a two-step permission flow.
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
 * Serves as click listener for the control buttons and as both track listeners for
 * PlaylistAdapter, so row taps and row context menus arrive here. The playlist index travels as
 * the context menu item id and is read back in onContextItemSelected.
 */
public class Audio39551 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {

    // Request code used for write settings permission activity
    private static final int REQUEST_SETTINGS = 50;

    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds each dialog once and
     * onPrepareDialog fills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Indeterminate progress dialog shown while track metadata is fetched. Preparing it starts the
     * background task, and it is removed again once results or an error arrive.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean sShowButtons = true;

    /**
     * Static, so one helper is shared by every instance of this activity; isAdEnabled asks it
     * whether ads are on.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Toolbar colour last supplied by applyThemeColors, used as the background of the music
     * controls bar.
     */
    private int controlsBackground;
    /**
     * Last text passed to setTitle, kept even when no title view exists yet. It is saved across
     * recreation, and several checks compare it with the no_track string to decide whether the
     * title may be overwritten.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; most methods test it for null because
     * the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Becomes true only in the cache connection callback and false in onStop or on disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a running reconciliation does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Text for the track info dialog, written by showTrackInfo and stored in the saved-state
     * bundle so a recreated activity can show the dialog again with the same text and scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is pending. It is saved
     * as a Parcelable, and onCreate treats a restored value like an open dialog when choosing the
     * playlist load age.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch returned null; isNewTrackInfo uses it to
     * skip fetching that stream again. Declared volatile so a write is seen by other threads
     * without extra locking.
     */
    volatile String lastBad7Html;

    /**
     * True when the playlist comes from the playlist manager service rather than being built
     * directly from the resource arrays in onCreate; it controls loading on start, saving on stop
     * and reloading on restart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts as soon as both the service and the playlist are available; it is
     * cleared after that attempt.
     */
    private boolean autoPlayFirst;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view is expanded to show progress; null when the menu has not
     * been built or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress that came before the menu item existed;
     * onCreateOptionsMenu honours it once the item is found.
     */
    private boolean startProgress;
    /**
     * Decides whether the refresh item stays in the options menu; only expandable playlists set
     * it.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * Local playlist shown by the adapter. When the service already plays an equal list,
     * onServiceConnected swaps in the service's instance so current index and order are shared.
     */
    private Playlist playlist;
    private MetadataLoader metadataLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index given to AudioLabels.getLabel when a share message would otherwise be empty.
     */
    int pendingIndex = -1;
    /**
     * The pending sound request (1 ringtone, 2 notification, 3 alarm) and its track, kept across
     * permission dialogs and the settings screen; -1 means nothing is pending.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single Toast reused by showToast so a new message replaces the old one instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Starting tints, replaced by applyColors from the current theme; the shuffle and repeat icons
     * switch between them to show on and off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound is set by the connection callback, bindRequested as soon as a bind is issued;
     * together they stop onStart from binding twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate the ringtone, notification, alarm and share entries in the track context menu and are
     * checked again when an entry is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShare = true;
    /**
     * Visibility toggled on each blink tick so the current time flashes while playback is paused.
     */
    private boolean blinkState = false;

    /**
     * Bound to the thread that creates the activity, so posted runnables update dialogs and views
     * on the UI thread even when a metadata task callback arrives elsewhere.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index requested through the AutoPlayTrack intent extra; -1 means no request. It is
     * consumed once the service and playlist are both ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService: adopts the service or hands it this playlist, then carries out
     * any pending auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() can yield null, which is why
            // audioService is tested before use below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Updates the controls first so the seek bar, times and buttons match the service
            // before playlist work begins.
            updateControls();
            // Restarts the blinking time when the service is already paused on this playlist, for
            // example after returning to the activity.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already holds an equal list, so its instance replaces the local
                    // one; sharing it keeps current index, order and state consistent between
                    // screen and service.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clears the start offset and auto-resume so adopting the list does not
                        // trigger playback from a stored position.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No playlist loaded.

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Now that we have either the service playlist or our local
                // playlist, initiate playback if we should.

                if (autoPlayTrack >= 0) {
                    // Starts the track only if the service is stopped, or paused on a different
                    // list; anything already playing is not interrupted. For example AutoPlayTrack
                    // 3 while paused on another list plays index 3 here.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether or not playback started, so a later reconnect does not start
                    // the track again.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Icons come from stored preferences, so they are right even when no playlist exists
            // yet.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; once bound, the service is given the shared cache file name
     * and then this activity's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // mergeAndDelete receives the shared file name before setCurrentFile selects the
            // per-activity file, so any merge is done before the switch.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio39551_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            metadataLoader = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible; start() is called when
     * playback is paused and stopBlink() stops it and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes seek bar and current time, then posts itself again after 1000 ms only while the
     * service is playing, so polling stops by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means none is known; the seek bar receives -1, which a
                    // SeekBar clamps to its minimum, and the time shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isAdEnabled() {
        // Asks the shared helper with the key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39551_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // Inflates the main layout, which must hold the recycler, the controls stub and the ad
        // container looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores track info and menu state from the bundle, then
     * either builds the playlist at once or asks the playlist manager to load it; binding happens
     * later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39551_activity_title);

        // Inflates the controls bar into the stub. setInflatedId(-1) passes View.NO_ID, so the
        // inflated root keeps the id it has in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Button references are cached in fields; updatePlayButtons also looks them up lazily if
        // they are still null.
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

        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setOnClickListener(this);
        }

        ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }

        // Later methods call recyclerView.getAdapter() without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when track info was showing or being fetched before the restart.
        boolean autoPlay;
        // autoPlay starts as the saved ShowingTrackInfo flag and also becomes true when a fetch
        // was pending; it is only used to pick the playlist load age below.
        if (savedInstanceState != null) {
            autoPlay = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = autoPlay;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                autoPlay = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status line is put back into the title view at once.
            if (statusText != null) {
                setTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            autoPlay = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so recreating the activity does not start the requested
        // track again. An absent extra gives -1, meaning no request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Skipped while the manager is already loading or expanding; that work ends with a
        // broadcast handled by PlaylistManagerReceiver.
        if (!Audio39551_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39551_track_types, R.array.Audio39551_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Passes 0 when the track info dialog was showing or being fetched, otherwise one
                // day: 1000 * 60 * 60 * 24 = 86,400,000 ms, sent as MAX_AGE_MILLISECS.
                long maxAgeMs = 0;
                if (!showingTrackInfo && !autoPlay) {
                    maxAgeMs = 1000 * 60 * 60 * 24;
                }
                requestLoad(maxAgeMs);
            } else {
                // Non-expandable case: the playlist is built here from the resource arrays with
                // the stored shuffle and repeat modes and shown at once, with no service round
                // trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio39551/playlist_342287_214224_39551";
                playlistExpander = playlistExpander.addTracks(this, R.array.Audio39551_track_files, R.array.Audio39551_track_titles, R.array.Audio39551_track_descriptions, R.array.Audio39551_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshAdapter();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes them
            // from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39551_track_types, R.array.Audio39551_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running shows the refresh progress, or defers it until the menu
            // exists.
            if (Audio39551_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyColors to derive the colours from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Works out activeColor and inactiveColor, then tints each control that is present; shuffle
     * and repeat start with the inactive colour until updateShuffleIcon and updateRepeatIcon run.
     */
    private void applyColors(int accentColor) {
        if (accentColor == -1) {
            // With -1, the active colour becomes the text colour chosen for the toolbar theme's
            // colour; with no toolbar theme (id 0) the previous value stays.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getThemeColor(this, toolbarTheme);
                activeColor = ThemeUtils.getTextColor(activeColor);
            }
        } else {
            activeColor = accentColor;
        }
        // Inactive defaults to the active colour and becomes the secondary text colour for the
        // toolbar background when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int bgColor = ThemeUtils.getThemeColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.getSecondaryTextColor(bgColor, activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    @Override
    protected final void applyThemeColors(int toolbarColor, int accentColor) {
        // -1 means no toolbar colour was supplied, so the controls background is left unchanged;
        // the accent colour is applied in either case.
        if (toolbarColor != -1) {
            controlsBackground = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(controlsBackground);
        }
        applyColors(accentColor);
    }

    /**
     * Returns "audio_event": "Audio".toLowerCase() gives "audio", then the suffix is appended.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // Binds both services and registers the three receivers, each only if not already done,
        // then syncs the controls; onStop reverses every step.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService.

        if (!serviceBound && !bindRequested) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound turns true only inside the connection callback, so this test depends on that
        // callback having run.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the receivers.

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listens for the results of SetRingtoneService, which setAsSound starts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for load, save and expand results and errors from the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39551.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39551.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39551.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // At this point audioService may still be null, in which case the controls show the
        // no-track state until the connection callback calls this again.
        updateControls();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists react: ads refresh, an EXPANDED status triggers another
        // expansion, and a SAVED status reloads the saved file with the one-day limit.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio39551_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestLoad(1000 * 60 * 60 * 24);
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

        // Stores the list scroll position and playback state so refreshAdapter can scroll back
        // after a restart.
        savePosition();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding, so two writes of
        // the same file are not started.
        if (playlistExpandable) {
            if (!Audio39551_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is reset with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so setTitle and updateControls look the views up again after the activity
        // returns.
        titleView = null;
        seekBar = null;
        hideRefresh();
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch so its callback does not post dialogs for a destroyed
        // activity, then stops the blink timer.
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
        // Marks that the instance is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        // Saves track info and menu state so onCreate can restore the dialog, refresh progress and
        // playlist mode.
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfo != null) savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // stored value is saved as it is.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Hands the manager an empty playlist that carries the path, modes and owner, then starts
     * EXPAND with the resource array ids; with SAVE_AFTER_EXPANDING the result is also written to
     * the playlist file. The result arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39551.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39551_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio39551/playlist_342287_214224_39551";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio39551_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39551_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39551_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39551_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39551_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39551_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress is shown until PLAYLIST_EXPANDED or ERROR_EXPANDING is received.
        showRefresh();
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, scrolls to the
     * saved position, then applies any pending auto-play with the same rules as
     * onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39551));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePosition; 0 is used when nothing was saved.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(pos);
        }

        // Needs both the playlist and the service; until then the pending request waits for the
        // connection callback.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            } else {
                // No auto-play request, so autoPlayFirst is left as it is.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Named preferences file shared by every audio activity using this name; it holds shuffle and
     * repeat modes, unlike getPreferences, which is private to this activity class and holds the
     * list position.
     */
    private SharedPreferences getPrefs() {
        return Audio39551.this.getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to service, local playlist and icon, stores it under REPEAT_MODE and shows
     * the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so getRepeatMode reads the new value at once.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the local list when SHUFFLE is chosen. The service's list is shuffled again only if
     * its order differs from the local list (or there is no local list), then the mode is stored
     * under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist storedPlaylist = null;
        if (audioService != null) storedPlaylist = audioService.getPlaylist();
        if (storedPlaylist != null) {
            storedPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!storedPlaylist.hasSameOrder(playlist)) {
                        // Re-shuffle.
                        storedPlaylist.shuffle();
                    }
                } else {
                    // Re-shuffle.
                    storedPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored name, defaulting to OFF; the fallbacks to the playlist, then the service,
     * then OFF run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION, -1),
     * plus the playlist's player state and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == LinearLayoutManager.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    ///////////////////////////////////////////////////
    // Options menu
    ///////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is kept and pinned to the action bar with its own icon; otherwise it is removed.
        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a deferred progress request from
        // showRefresh is applied now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) showRefresh();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the current modes each time the menu opens:
        // SEQUENTIAL checks shuffle off, any other mode checks shuffle on, and each repeat mode
        // maps to its own entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleOnItem = shuffleSubMenu.findItem(resId);
                if (shuffleOnItem != null) shuffleOnItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatOnItem = repeatSubMenu.findItem(resId);
                if (repeatOnItem != null) repeatOnItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Builds the share text from the service's now-playing text, skipping it when it
            // equals no_track, and appends the URI of a remote item; without a track it uses the
            // local current item. An empty result falls back to the label for pendingIndex.
            case R.id.share: {
                String shareMsg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String shareTitle = audioService.getNowPlayingText();
                    if (shareTitle != null && shareTitle.length() > 0
                            && !shareTitle.equals(getString(R.string.no_track))) {
                        shareMsg = getString(R.string.listening_to, shareTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareMsg.length() > 0) shareMsg += " ";
                            shareMsg += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareMsg = nowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareMsg.length() == 0) {
                    shareMsg = getString(R.string.listening_to, AudioLabels.getLabel(this, pendingIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // Saves the list position, starts a fresh expansion and records the refresh event.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio39551_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39551");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat choices act only when a playlist is loaded; otherwise handled stays false and
            // the item goes to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    String msg = null;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    String msg = null;
                    setRepeatMode(Playlist.RepeatMode.OFF, msg);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    String msg = null;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    handled = true;
                }
                break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (handled) {
            return handled;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    ///////////////////////////////////////////////////
    // OnTrackClickListener implementation
    ///////////////////////////////////////////////////

    @Override
    public final void onTrackClick(int playlistIndex) {
        // Negative indexes are ignored; otherwise the track plays and a Play event is recorded.
        if (playlistIndex < 0) return;

        playTrack(playlistIndex);

        String eventName = eventName();
        String label = getString(R.string.Audio39551_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39551");
    }

    ///////////////////////////////////////////////////
    // TrackClickListener implementation
    ///////////////////////////////////////////////////

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int playlistIndex) {
        // Builds the long-press menu for a row: group id picks the action and item id is the
        // playlist index, which onContextItemSelected reads back.
        if (!(playlist != null && playlist.isValidIndex(playlistIndex))) return;

        AudioItem trackItem = playlist.getItem(playlistIndex);
        if (trackItem != null) {
            contextMenu.setHeaderTitle(trackItem.title);
            contextMenu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a device with telephony as well as the allowed flag.
        if (ringtoneAllowed && isPhoneCapable()) {
            contextMenu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            contextMenu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            contextMenu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            contextMenu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist index set in onCreateTrackContextMenu.
        int index = menuItem.getItemId();
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 set a sound: first the system write-settings permission, then
                // storage permission, then setAsSound. Each step stores the request code so the
                // next callback can continue.
                case 1: {
                    if (!ringtoneAllowed) break;
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, index);
                    } else {
                        requestRingtonePermission(1, index);
                    }
                    break;
                }

                case 2: {
                    if (!notificationAllowed) break;
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, index);
                    } else {
                        requestRingtonePermission(2, index);
                    }
                    break;
                }

                case 3: {
                    if (!alarmAllowed) break;
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, index);
                    } else {
                        requestRingtonePermission(3, index);
                    }
                    break;
                }

                // Shares the long-pressed track rather than the playing one, with a toast when the
                // item or playlist is missing.
                case 4: {
                    if (!shareAllowed) break;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            String shareMsg = nowPlayingText(trackItem);
                            if (shareMsg.length() == 0) {
                                shareMsg = getString(R.string.listening_to, AudioLabels.getLabel(this, pendingIndex));
                            }
                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }

                // Skips missing, non-downloadable and live-stream items; uses the bound cache
                // service or, when not bound, starts it with a DOWNLOAD intent.
                case 12: { // Download
                    if (playlist == null) break;
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem == null) break;
                    if (!trackItem.isDownloadable()) break;
                    if (trackItem.type.isLiveStream()) break;
                    if (audioCacheService != null) {
                        audioCacheService.downloadUrl(trackItem.uri);
                    } else {
                        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    break;
                }
                case 11: { // Download and play
                    if (playlist == null) break;
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem == null) break;
                    if (!trackItem.isDownloadable()) break;
                    if (trackItem.type.isLiveStream()) break;
                    // Separate ids for the two PendingIntents; PendingIntents that differ only in
                    // extras would otherwise be treated as the same one.
                    int autoplayIntentId = IdGenerator.next();

                    Playlist currentPlaylist = playlist;
                    String title = trackItem.title;

                    // PLAY intent for AudioService that the cache service fires once the download
                    // ends; it names the track index, playlist id, manager prefix and title.
                    Intent audioIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
                    audioIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
                    audioIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) audioIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", currentPlaylist.id);
                    audioIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39551_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        audioIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                    }
                    // Attaches a PendingIntent that loads the saved playlist file, so the audio
                    // service can reload the list if needed.
                    Intent plmIntent = Audio39551_PlaylistManager.createLoadIntent(this, "Audio39551_playlist.json");
                    audioIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), plmIntent, 0));

                    PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayIntentId, audioIntent, 0);
                    if (autoplayIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        String eventName = eventName();
                        String label = getString(R.string.Audio39551_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio39551");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13: {
                    if (playlist == null || audioCacheService == null) break;
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem == null) break;
                    audioCacheService.cancelDownload(trackItem.uri);
                    break;
                }
                case 15: {
                    playTrack(index);
                    String eventName = eventName();
                    String label = getString(R.string.Audio39551_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39551");
                    break;
                }
                case 14: { // Play
                    playTrack(index);
                    String eventName = eventName();
                    String label = getString(R.string.Audio39551_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39551");
                    break;
                }

                // Pauses only when the service plays this list and the long-pressed row is its
                // current track.
                case 16: { // Pause
                    if (audioService == null || playlist == null) break;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: { // Stop
                    if (audioService == null || playlist == null) break;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // For the current track, seeks to 0 and resets saved progress; for other tracks
                // only the saved progress is reset, and only with a bound cache service. The list
                // is redrawn when anything changed.
                case 18: { // Back to the start of the track
                    if (audioService == null || playlist == null) break;
                    boolean cancelAll = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(index), 0);
                        cancelAll = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        cancelAll = true;
                    }
                    if (cancelAll) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Deletes the cached copy through the bound service or through a DELETE intent
                // when not bound.
                case 19: { // Delete
                    if (playlist == null) break;
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem == null) break;
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(trackItem.uri);
                    } else {
                        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                    }
                    break;
                }

                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch that fits the item type.
                case 6: { // Track Info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            boolean isStream = trackItem.type.isLiveStream();
                            gettingTrackInfo = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Unknown groups and item id -1 go to the superclass.
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Records the request, then checks storage permission: if granted the sound is set at once;
     * otherwise a rationale dialog or the system prompt asks, and onRequestPermissionsResult
     * continues. For example request 2 with permission held sets a notification sound.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequest = requestCode;
        pendingTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequest as the request code so
                                        // onRequestPermissionsResult maps it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio39551.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequest = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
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
            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument; a cancel goes
     * to cancelListener.
     */
    private void showPermissionDialog(String msg, final DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener
    ) {
        Dialog dlg = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    /**
     * Codes 1 to 3 set the matching sound for pendingTrack if the first result was granted; every
     * outcome clears the pending pair afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // notification sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // alarm sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequest = -1;
        this.pendingTrack = -1;
    }

    /**
     * Explains, then opens the system screen for modifying settings for this package; the result
     * comes back in onActivityResult with REQUEST_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequest = requestCode;
        pendingTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                            startActivityForResult(intent, REQUEST_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequest = -1;
                            pendingTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequest = -1;
                    pendingTrack = -1;
                }
            }
        );
    }

    /**
     * Before API 23 (M) no runtime check exists, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        }
        return writeSettings;
    }

    /**
     * Sets the local current index, then, only if the adapter has an item at that index and the
     * service exists, gives the service this playlist and starts PLAY with the index. If the
     * service is not bound it is bound with the same intent.
     */
    private void playTrack(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            AudioItem trackItem = (AudioItem) adapter.getItem(playlistIndex);
            if (trackItem != null) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", playlistIndex);
                    startService(intent);
                    // Cleared so the next setTitle finds the title view again.
                    titleView = null;
                    if (!serviceBound) {
                        bindRequested = true;
                        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                    } else {
                        updateControls();
                    }
                }
            }
        }
    }

    //region Track Info management

    private void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineSep = System.getProperty("line.separator");
                    // With no metadata the title is the track title alone and the stream status
                    // section is empty, which hides it.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            // Adds the song title after a blank line: title T and song S give T,
                            // line separator, line separator, S.
                            trackInfoTitle = trackItem.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // Shoutcast
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Records whether the stream's URI differs from the last one that failed.
                    if (isNewTrackInfo(trackItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null URI or for the URI of the last failed fetch, so that stream is not fetched
     * again.
     */
    private boolean isNewTrackInfo(String uri) {
        if (uri == null) return false;
        if (uri.equals(lastBad7Html)) return false;
        return true;
    }

    /**
     * Managed dialogs are created once per id and then reused; removeDialog discards the progress
     * dialog so the next fetch builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so saved state stops
                                // recording the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and drops the dialog; with no task the
                // listener does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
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
        // Fills the title, falling back to track_has_no_title; each other section's heading, rule
        // and text are hidden when its string is null or empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String s = trackInfoTitle;
                    if (s != null && s.length() > 0) {
                        tv.setText(s);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String s = trackInfoArtist;
                if (s != null && s.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(s);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                s = trackInfoAlbum;
                if (s != null && s.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(s);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                s = trackInfoYear;
                if (s != null && s.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(s);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                s = trackInfoShoutcast;
                if (s != null && s.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(s);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                s = trackInfoDescription;
                if (s != null && s.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(s);
                        tv.setVisibility(View.VISIBLE);
                        // Posted so the scroll is applied after layout; scrolling before layout
                        // would be limited to a zero height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch that matches the item: live streams use MetadataFetchTask unless
            // the URI failed before, assets use AssetInfoTask on a descriptor from the assets, and
            // other files use FileMetadataTask.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        gettingTrackInfo = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                // A null result marks this URI as failed, so the next request for
                                // it skips the network fetch.
                                if (metadata == null) lastBad7Html = item.uri;
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    TrackInfoTask.Listener bitrateCallback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(bitrateCallback);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when present: folder F and uri a.mp3
                            // open F/a.mp3.
                            if (folder != null && !"".equals(folder)) path = folder + "/" + path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio39551.this, R.string.track_info_could_not_get_asset, Toast.LENGTH_LONG).show();

                                        Analytics.trackEvent("Audio", "Show Track Info", "Error (error getting asset info)");
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask bitrateTask = new FileMetadataTask(bitrateCallback);
                        trackInfoTask = bitrateTask;
                        bitrateTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item to fetch, so the progress dialog is removed and an error shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio39551.this, R.string.track_info_could_not_get_file_metadata, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * After the settings screen, continues to the storage permission step if settings can now be
     * written and a request is pending; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingTrack != -1) {
                    requestRingtonePermission(pendingRequest, pendingTrack);
                }
            } else {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    //endregion

    private boolean isCached(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the current
    // track and playback state when the service already plays an equal list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers assign the playlist field first, so this comparison is with newPlaylist
                // itself.
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different list entirely: the service is left unchanged.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when its item matches the service's current item;
                    // otherwise searches the new list by item and then by URI. For example a
                    // current item moved from index 2 to 5 gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the list shows it correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Updates controls from AudioService broadcasts, but only while the service plays this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // The broadcast is unrelated to this activity.
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                // Stopped resets the bar, Preparing shows the title, Playing refreshes everything
                // and Paused starts the blink.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) setTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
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
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    }
                }

                // Rows show per-track state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while stopped, any title other than no_track is
                // cleared instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTitle(nowPlaying);
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                // Errors replace the title, where they stay until updateControls or another
                // broadcast overwrites them.
                String errorMsg = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results: loaded and expanded lists replace the local list, keep the
     * stored modes and sync the service; a failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoPlay = false;
                // Decided before the playlist is replaced: true when the service has no list or
                // holds one equal to the old local list.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    autoPlay = true;
                }
                // Stored modes override those in the loaded file, so user choices survive a
                // reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39551_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back through the manager.
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // audioService could have loaded in the meantime
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    autoPlay = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio39551_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefresh();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39551.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs work: it hides the refresh progress.
                String statusStr = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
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

    /**
     * Reconciles each playlist row with the cache service in the background and reports whether
     * rows need redrawing; activity must be set before execute because doInBackground dereferences
     * it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio39551 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... arg) {
            boolean needRefresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheMusic = CacheSettings.isCacheEnabled();
                boolean deleteUnplayed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays this list its current item gets a live state;
                    // otherwise an empty item is compared instead.
                    boolean restoreCurrentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = null;
                    if (restoreCurrentTrack) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrackIsSame = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag is kept only when caching is enabled and the file
                                // exists; otherwise it is cleared.
                                if (cacheItem.cached) {
                                    boolean keepCacheState = cacheMusic && activity.isCached(cacheItem.fileName);
                                    if (!keepCacheState) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    // A DOWNLOADED item not yet marked cached is marked saved if
                                    // its file exists and caching is on, and reset to NONE
                                    // otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keepCacheState = cacheMusic && activity.isCached(cacheItem.fileName);
                                        if (keepCacheState) {
                                            activity.audioCacheService.setSaved(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        needRefresh = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded when the auto-download setting is
                                // on, except non-downloadable items and live streams.
                                if (deleteUnplayed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadUrl(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!restoreCurrentTrack || !currentTrackIsSame) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service's live state.
                            if (restoreCurrentTrack && currentTrackIsSame) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Our audio service is not active.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean keepCacheState = cacheMusic && activity.isCached(cacheItem.fileName);
                                    if (!keepCacheState) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keepCacheState = cacheMusic && activity.isCached(cacheItem.fileName);
                                        if (keepCacheState) {
                                            activity.audioCacheService.setSaved(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    // Our cache service is not active.

                }
            }
            return new Boolean(needRefresh);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean needRefresh = ((Boolean) result).booleanValue();
            // A cancelled task never redraws the list.
            if (!isCancelled() && needRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        switch (view.getId()) {
            case R.id.play: {
                // Gives the service this list and plays the playlist's current index, or 0 without
                // a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio39551.this, audioService.getClass());
                    int trackToStart = playlist != null? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackToStart);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = eventName();
                    String label = getString(R.string.Audio39551_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39551");
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio39551.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio39551.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // With the service on this list it skips back; otherwise only the local index moves
            // and the list is redrawn.
            case R.id.prev: {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio39551.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio39551.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio39551.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio39551.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE and shows the matching message.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
                } else {
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String msg;
                switch (repeatMode) {
                    case OFF:
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                        break;
                    case ONE_TRACK:
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                        break;
                    case ALL_TRACKS:
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, msg);
                        break;
                }
                break;
            }
        }
    }

    /**
     * Expands the refresh action view if the item exists; otherwise records the request in
     * startProgress for onCreateOptionsMenu.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    private void hideRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * True only when the service exists and holds a list equal to the local one; most controls and
     * broadcasts are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Looks the seek bar up again, then either resets everything to the no-track state or copies
     * duration, position, times and playing state from the service.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Replaces the title only when no title view is cached yet or the status is
                    // empty or no_track, so other text, such as an error from the ERROR broadcast,
                    // stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitle(audioService.getNowPlayingText());
                    }
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTime(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second polling loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every call; user drags seek only when this list is
                // playing, while the time label follows in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file; maxAgeMillis is passed through as
     * MAX_AGE_MILLISECS.
     */
    private void requestLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39551.PlaylistManager.action.LOAD", null, Audio39551.this,
                Audio39551_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39551_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39551.PlaylistManager.action.SAVE", null, Audio39551.this,
                Audio39551_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39551_playlist.json");
        // The manager reads its current playlist when saving, so it is set before the SAVE request
        // starts.
        Audio39551_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean playing) {
        // Playing only counts for this activity's list; pause shows while playing and play shows
        // otherwise, never both.
        playing = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other value show the plain icon in the inactive colour; SHUFFLE keeps the
     * icon and uses the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView == null) return;

        switch (shuffleMode) {
            case SEQUENTIAL: {
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF uses the plain icon in the inactive colour, ONE_TRACK the single-repeat icon and
     * ALL_TRACKS the plain icon, both in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView == null) return;

        switch (repeatMode) {
            case OFF: {
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; the shared Toast gets the new text and is shown again.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() == 0) return;
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * Stores the text as statusText even when no title view exists, so it is saved and restored.
     */
    private void setTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops the timer and makes the time visible again, since the timer may have stopped while it
     * was hidden.
     */
    private void stopBlink() {
        if (blinkTimer == null || currentTimeView == null) return;
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * A missing telephony service counts as capable; PHONE_TYPE_NONE is the only value reported as
     * not capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return true;
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Needs mounted external storage, a valid track that is not a live stream, and telephony for
     * ringtones; it then passes item, folder and sound type to SetRingtoneService, with a toast
     * for each failure.
     */
    private void setAsSound(int trackIndex, int soundType) {
        boolean canDownload = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            canDownload = true;
        }

        if (canDownload) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }
                if (trackItem != null) {
                    boolean isStream = trackItem.type.isLiveStream();
                    if (isStream) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", trackItem);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio39551.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio39551.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other type.
     */
    private String soundTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private String nowPlayingText(AudioItem item) {
        String playerText = "";
        if (item != null) {
            // Shares the title with whatever artist, album and year are
            // known, followed by the URI when the item allows it.
            String title = item.title;
            // Without a title the URI alone is used and no URI is appended later.
            if (title == null || title.length() == 0) {
                String songUri = item.uri;
                if (songUri != null && songUri.length() > 0) {
                    playerText = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Adds the known details in brackets: title T, artist A, no album, year Y gives T
                // (A, Y).
                if (hasArtist || hasAlbum || hasYear) {
                    String metaDataText = item.title + " (";
                    if (hasArtist) {
                        metaDataText += artist;
                        if (hasAlbum) {
                            metaDataText += ", " + album;
                        }
                        if (hasYear) {
                            metaDataText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metaDataText += album;
                        if (hasYear) {
                            metaDataText += ", " + year;
                        }
                    } else if (hasYear) {
                        metaDataText += year;
                    }
                    metaDataText += ")";
                    playerText = metaDataText;
                } else {
                    playerText = item.title;
                }

                // Remote items get their URI after the text, separated by a space.
                if (item.isRemote()) {
                    if (playerText.length() > 0) playerText += " ";
                    playerText += item.uri;
                }
            }
        }
        // The result is formatted into listening_to, so even an item with no title or URI yields
        // that string with an empty part.
        String nowPlayingText = getString(R.string.listening_to, playerText);
        return nowPlayingText;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }
}
