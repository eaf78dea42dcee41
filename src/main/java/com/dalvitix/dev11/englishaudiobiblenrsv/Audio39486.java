/*
 * Runs one audio playlist screen. It gets the playlist either by building it from resource arrays
 * or from a playlist manager service, lists it in a RecyclerView, and sends play, pause, skip,
 * seek, shuffle and repeat requests to a bound AudioService. A bound AudioCacheService handles
 * downloads and cached files. onStart binds both services and registers three local receivers, and
 * onStop unbinds and unregisters them. Manager broadcasts replace the playlist, while playback
 * broadcasts and a one-second poller update the seek bar, times, title and buttons. Context menu
 * groups send a track to sharing, info dialogs, sound settings behind permission prompts, or cache
 * actions.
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
 * The two PlaylistAdapter listener interfaces supply onTrackClick and onCreateTrackContextMenu,
 * and both receive a row position. View.OnClickListener routes every transport control to onClick.
 */
public class Audio39486 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener
{
    /**
     * Every receiver registration and removal in onStart and onStop goes through this manager.
     * Because it is local, only broadcasts sent inside this app's process reach those receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background sweep that reconciles cache states with the files on disk. onStop cancels it with
     * interruption and drops the reference, so it does not keep running against a stopped screen.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Root view of the inflated track info dialog (dialog id 2). onCreateDialog creates it,
     * onPrepareDialog fills its sections, and onSaveInstanceState reads the scroll offset of its
     * scroll view.
     */
    private View trackInfoView;
    /**
     * Index passed to AudioLabels.getLabel to build fallback share text when neither a title nor a
     * URI gave any. It starts at -1.
     */
    int selectedIndex = -1;
    /**
     * Vertical scroll of the description in the info dialog. It is captured in
     * onSaveInstanceState, restored in onCreate, reset to 0 for each new info result, and applied
     * through a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog sections. onPrepareDialog hides any section whose string is null or
     * empty. Each string is saved and restored with the instance state, so a recreated dialog
     * shows the same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched or is about to be. A non-null value is saved in the
     * bundle, and on recreation it marks that the dialog state must be restored. onPrepareDialog
     * for dialog 3 reads it to start the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI that shouldUpdateInfo compares against. When a live stream's URI equals it, no metadata
     * fetch starts and the info dialog opens with empty metadata. It is kept across recreation
     * under the LastBad7Html key.
     */
    volatile String lastInvalidHtml;
    /**
     * True when the playlist resources must be expanded by the playlist manager service rather
     * than built directly. It picks the load path in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist are present. onCreate sets
     * it false, and the service connection and refreshPlaylistView clear it after acting on it.
     */
    private boolean pendingAutoStart;
    /**
     * Set when the activity is about to be kept for a configuration change, and reset in every
     * onPause.
     */
    private boolean configRetained;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, held so the spinner can be expanded or collapsed. It is null until the
     * options menu is built, and also when the refresh action has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed. onCreateOptionsMenu starts the
     * spinner as soon as it has found the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists and
     * kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is shown. The dialog's OK and cancel listeners set it false, and
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private MetadataLoader pendingInfo;
    private SeekBar progressBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Context menu group and track position, kept while a permission dialog or the system settings
     * screen is open. A value of -1 in both means nothing is pending. The result callbacks use
     * them to finish setting the sound.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the transport buttons, the title and both times. applyThemeColors replaces the
     * initial value when it is given a color or finds a toolbar theme.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state. It is derived from the
     * toolbar theme and accentColor, or equals accentColor when no toolbar theme is set.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set on connection and cleared on disconnect or in onStop. bindRequested
     * stops onStart from calling bindService a second time while the first connection is still
     * pending. Both flags reset in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * All three start false, so the ringtone, notification and alarm entries of the track context
     * menu are added only once one of these is set to true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * shareEnabled adds Share to the track context menu. shareActionEnabled shows Share as an
     * always-visible toolbar icon; when it is false, the toolbar item is removed.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flag flipped by each blinker tick. The paused time display shows or hides according to it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the main thread. showTrackInfo and the
     * track info error paths post through it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when the extra is absent.
     * It is used once both the service and the playlist are available, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded at creation time.
     */
    private int lastRotation = -1;
    /**
     * Static, so every instance shares it. isAdEnabled asks it whether ads are on.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    private static boolean firstRun = true;
    /**
     * Background colour last applied to the music controls by applyThemeColors(int, int).
     */
    private int controlsBackgroundColor;
    /**
     * Last title passed to setTrackTitle, including the no_track placeholder and error messages.
     * It is saved across recreation and compared with no_track to decide whether a new now-playing
     * text may replace it.
     */
    private String statusText;
    /**
     * Cache service obtained on connection. While it is null, the context actions start the
     * service with an intent instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * onStart creates and registers each receiver only when its field is null, and onStop
     * unregisters and nulls it, so each receiver is registered at most once at a time.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound playback service. onServiceDisconnected and onStop leave it set; only onDestroy sets
     * it to null.
     */
    private AudioService audioService;
    /**
     * Connection to AudioService. On connect it refreshes the controls, reconciles the service's
     * playlist with the activity's, and performs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef. The null checks on audioService
            // further down cover the case where it yields no service.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs after audioService is assigned, so the seek bar, times and buttons show the
            // service's actual state.
            refreshPlaybackUi();
            // If a track of this playlist is already paused, the time display starts blinking.
            // Otherwise blinking starts only from a Paused broadcast or a playlist load.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                if (blinker != null)
                    blinker.start();
            if (playlist != null && audioService != null)
            {
                Playlist stored = audioService.getPlaylist();
                // A service holding no tracks takes the activity's playlist, starting from
                // position 0 with auto-resume off.
                if (stored == null || stored.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(stored))
                {
                    playlist = stored;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(stored);
                    }
                }
                // An auto-play index starts playback only when the service is stopped, or paused
                // on another playlist, so a running track is not restarted. Example: the service
                // is playing this playlist and AutoPlayTrack is 5, so nothing is played and
                // autoPlayTrack returns to -1.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoStart = false;
                }
                else if (pendingAutoStart)
                {
                    playTrackAt(0);
                    pendingAutoStart = false;
                }
            }
            // Once connected, the icons follow the stored preferences rather than the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }

    };
    /**
     * Connection to AudioCacheService, which is used for downloads, cache state and stored
     * progress.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // On every connection, mergeAndDelete is given the shared audio_cache.dat first.
            // setCurrentFile then switches the service to this screen's Audio39486_cache.dat.
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCurrentFile("Audio39486_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // pendingInfo is dropped together with the cache connection.
            pendingInfo = null;
        }

    };
    /**
     * Tick for the paused-time blink. Each run shows the current time if blinkVisible was true and
     * hides it otherwise, then flips the flag, so consecutive ticks alternate.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });
    /**
     * Polls the service once a second while it plays. Each run writes the position to the seek bar
     * and the time text, then reposts itself only if isPlaying is still true. The chain therefore
     * ends when playback stops, when the service is gone, or when progressBar is null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;
            if (progressBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means no position is known, and the text then reads 0:00.
                if (position != -1)
                {
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    progressBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    progressBar.postDelayed(progressUpdater, 1000);
            }
        }

    };

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isAdEnabled()
    {
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio39486_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list and restores dialog and title state. It then either builds
     * the playlist directly from resources or asks the playlist manager service to load it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39486_activity_title);
        // The controls are inflated from the stub once. -1 is View.NO_ID, so the inflated root
        // keeps the id from its own layout.
        ViewStub controlStub = findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(-1);
            View inflated = controlStub.inflate();
            if (inflated == null)
                controlStub.setVisibility(View.GONE);
        }
        // Every control sends its clicks to onClick, which dispatches on the view id. A control
        // missing from the layout is skipped.
        playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        // The list uses a vertical LinearLayoutManager. setHasFixedSize tells RecyclerView that
        // adapter changes do not change the list's own size.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // restoringInfoDialog is true when the info dialog was open or a fetch was pending, and it
        // forces a 0 ms maximum age on the playlist load below. The keys read here must match
        // those written in onSaveInstanceState.
        boolean restoringInfoDialog = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringInfoDialog = showingTrackInfo;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoringInfoDialog = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, so the controls keep it while the service is still
            // connecting.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch. On recreation autoPlayTrack stays -1, so
        // rotating the screen does not replay the track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoStart = false;
        // While the playlist manager is already loading or expanding, no new load starts. In that
        // branch the playlist can only arrive through PlaylistManagerReceiver.
        boolean inProgress = Audio39486_PlaylistManager.isLoadingOrExpanding(this);
        if (!inProgress)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39486_track_types, R.array.Audio39486_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Expandable playlists are loaded through the manager. The maximum age is 0 ms
                // while restoring the info dialog, and 86400000 ms (one day) otherwise.
                loadPlaylist(restoringInfoDialog || showingTrackInfo ? 0L : 86400000L);
            }
            else
            {
                // A plain playlist is built synchronously from the four resource arrays. It gets
                // the stored shuffle and repeat modes and this class as owner, and it is shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio39486/playlist_342287_214224_39486";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio39486_track_files, R.array.Audio39486_track_titles, R.array.Audio39486_track_descriptions, R.array.Audio39486_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start with a load already running, the expandable flag is recomputed so
            // the refresh action matches. A recreation keeps the restored values.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39486_track_types, R.array.Audio39486_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the refresh spinner; a plain load does not.
            if (Audio39486_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 tells applyThemeColors to derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Tints the controls. Play, pause, prev, next, the title and both times use accentColor;
     * shuffle and repeat use secondaryColor. A themeColor of -1 takes the accent from the toolbar
     * theme's text color, and if no theme is found, accentColor keeps its earlier value.
     * secondaryColor comes from the theme color and the accent, or equals the accent when there is
     * no theme.
     */
    private void applyThemeColors(int themeColor)
    {
        int themeResource;
        if (themeColor == -1)
        {
            themeResource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResource != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeResource));
            }
        }
        else
        {
            accentColor = themeColor;
        }
        secondaryColor = accentColor;
        themeResource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResource != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, themeResource), accentColor);
        }
        ImageView summaryView = findViewById(R.id.play);
        if (summaryView != null)
            summaryView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        summaryView = findViewById(R.id.pause);
        if (summaryView != null)
            summaryView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(accentColor);
        titleView = findViewById(R.id.time_current);
        if (titleView != null)
            titleView.setTextColor(accentColor);
        summaryView = findViewById(R.id.prev);
        if (summaryView != null)
            summaryView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        summaryView = findViewById(R.id.next);
        if (summaryView != null)
            summaryView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        summaryView = findViewById(R.id.indicator_shuffle);
        if (summaryView != null)
            summaryView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        summaryView = findViewById(R.id.indicator_repeat);
        if (summaryView != null)
            summaryView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        titleView = findViewById(R.id.time_total);
        if (titleView != null)
            titleView.setTextColor(accentColor);
    }

    /**
     * Called with the base activity's colors. A backgroundColor of -1 leaves the controls'
     * background unchanged. themeColor goes on to applyThemeColors(int), where -1 again means take
     * the color from the theme.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int themeColor)
    {
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsView = findViewById(R.id.music_controls);
            if (controlsView != null)
            {
                controlsView.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Returns "audio_event": the lowercased "Audio" followed by the suffix.
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the three receivers; onStop undoes each of these steps.
     */
    @Override
    protected void onStart()
    {
        Intent intent;
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and PLAYER_TYPE 0. BIND_AUTO_CREATE creates the
        // service if it is not running. bindRequested is set first, so a repeated onStart cannot
        // bind twice.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not yet connected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Playback broadcasts for state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Results from SetRingtoneService, both success and error.
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneReceiverFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneReceiverFilter);
        }
        // Playlist manager results for this screen: loaded, not loaded, saved, expanded and error,
        // all handled by PlaylistManagerReceiver.
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerReceiverFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39486.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerReceiverFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerReceiverFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39486.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerReceiverFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerReceiverFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39486.PlaylistManager.broadcast.ERROR");
            playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilter);
        }
        // Before the service connects, this shows the idle state; onServiceConnected refreshes the
        // controls again.
        refreshPlaybackUi();
    }

    /**
     * When the screen returns from being stopped, an expandable playlist is read again from the
     * manager. An EXPANDED status starts a new expansion, and SAVED reloads the file with a
     * one-day maximum age. Any other status starts nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio39486_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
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

    /**
     * Saves the list scroll and current track every time the screen loses focus, and clears the
     * retained-configuration flag.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sweep, unbinds both services, unregisters the receivers and
     * drops the cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio39486_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (playlistCacheTask != null)
        {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        if (serviceBound)
        {
            // bindRequested is reset together with serviceBound so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // setTrackTitle and refreshPlaybackUi look these views up again on their next use.
        titleView = null;
        progressBar = null;
        // Collapses the spinner and clears any deferred spinner request.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Cancels a running info fetch and stops the blink timer before the activity goes away.
     * audioService is released here rather than in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept for a configuration change; onPause resets the
        // flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. A pending track item is stored only when one
     * exists, and the dialog's scroll offset only while the dialog is shown and its scroll view is
     * found.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastInvalidHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts expanding this screen's resource playlist. A playlist shell with path, load mode,
     * modes and owner goes into the manager's loaded-playlist slot. The EXPAND intent carries the
     * four resource array ids and the JSON file name, and SAVE_AFTER_EXPANDING asks for the result
     * to be written. The spinner stays on until an EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39486.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39486_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio39486/playlist_342287_214224_39486";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio39486_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39486_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39486_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39486_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39486_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39486_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position, then performs
     * any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
            return;
        // The first call creates the adapter with this activity as all three listeners. Later
        // calls swap the playlist into the existing adapter.
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39486));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is the first fully visible row written by savePlaybackState, or 0 when none
        // was stored.
        int firstVisiblePosition = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
        // Auto-play needs both a playlist and a connected service. Otherwise the request waits for
        // onServiceConnected.
        if (playlist != null && audioService != null)
        {
            // Same rule as on connection: play only when the service is stopped, or paused on
            // another playlist.
            if (autoPlayTrack >= 0)
            {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!pendingAutoStart)
            {
                return;
            }
            else
            {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                {
                    playTrackAt(0);
                }
            }
            // An attempted auto start is used up here, whether or not a track was actually played.
            pendingAutoStart = false;
        }
    }

    /**
     * Row taps arrive here. A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position < 0)
            return;
        playTrackAt(position);
        eventName();
        getString(R.string.Audio39486_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39486");
    }

    /**
     * The activity playlist's current index moves first. The service then receives the playlist
     * and a play intent carrying TRACK_INDEX. If the adapter has no item at that index, or the
     * service is not connected, only the index moves.
     */
    private void playTrackAt(int index)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (trackItem == null || audioService == null)
        {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
        startService(intent);
        // titleView is dropped so the next setTrackTitle looks the view up again.
        titleView = null;
        // When the service is not bound, the same play intent is used to bind it; otherwise the
        // controls are refreshed at once.
        if (!serviceBound)
        {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
            refreshPlaybackUi();
    }

    /**
     * Shared file holding the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE. The
     * list position and current track go to the activity's own preferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the activity playlist, the
     * indicator icon and the stored preference. It then shows the toast if a message was given.
     * commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", newMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service's playlist, updates the
     * icon, stores the mode under PLAYLIST_MODE and shows the optional toast. Switching to SHUFFLE
     * reorders the activity playlist immediately.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage)
    {
        Playlist artPlaylist;
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        if (audioService != null)
        {
            artPlaylist = audioService.getPlaylist();
        }
        else
        {
            artPlaylist = null;
        }
        // The service's playlist is shuffled only when its order differs from the activity's
        // freshly shuffled order, or when the activity has no playlist. Turning shuffle off only
        // sets the mode.
        if (artPlaylist != null)
        {
            artPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null ? !artPlaylist.hasSameOrder(playlist) : true)
                {
                    artPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", newMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Reads REPEAT_MODE, defaulting to the name of OFF. valueOf never returns null, so the
     * fallbacks below run only when no preferences object was returned: first the playlist's mode,
     * then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to the name of SEQUENTIAL. As with repeat, the playlist,
     * service and SEQUENTIAL fallbacks run only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first completely visible row (0 when there is none) in the activity's private
     * preferences. With a playlist, it also stores the player state name and the current index.
     * Without a layout manager nothing is written.
     */
    private void savePlaybackState()
    {
        if (this.layoutManager != null)
        {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
            {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null)
                    {
                        ed.putString("playerState", this.playlist.playerState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Builds the toolbar menu. Share becomes an always-shown icon or is removed. Refresh is kept
     * only when needRefreshAction is set, and a spinner requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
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
            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu to the base activity's createOptionsMenu, which adds its
        // own items and supplies the result.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens. For repeat, any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(id);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions; anything left unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled;
        switch (id)
        {
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            // The repeat choices apply only when a playlist exists; without one they pass to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            // The shuffle choices change the mode but leave handled false, so the item also
            // reaches the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Share text is built from the service's now-playing text plus the URI of a remote
            // item. Failing that, it comes from the playlist's current item, and failing that,
            // from a label for selectedIndex. Example: now-playing "Psalm 23" on a local item
            // gives the listening_to text with "Psalm 23" and no URI.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AudioLabels.getLabel(this, selectedIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            // Stop counts as handled even when there is no service, so it does not fall through to
            // the base class.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Refresh saves the scroll position and current track first, then expands the playlist
            // again from its resources.
            case R.id.refresh:
                savePlaybackState();
                startPlaylistExpand();
                eventName();
                getString(R.string.Audio39486_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39486");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            default:
                handled = false;
        }
        if (handled)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True when the service is connected and holds a playlist that isSamePlaylist reports as the
     * activity's. Most UI updates depend on this check.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds a track's context menu. Each entry's group id names the action and its item id is the
     * track position, which onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification
     * sound, 3 alarm, 4 share. An invalid position gets no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem item = this.playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only when hasTelephony reports a phone type or cannot find the
        // telephony service.
        if (canSetRingtone)
        {
            if (hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (canSetAlarmSound)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Dispatches on the group id set in onCreateTrackContextMenu and uses the item id as the track
     * index. Unknown groups and an item id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Share builds text for the chosen track. A missing item or playlist shows a toast and
            // nothing is sent.
            case 4:
                {
                    Intent intent = null;
                    if (shareEnabled)
                    {
                        if (this.playlist != null)
                        {
                            AudioItem selection = this.playlist.getItem(index);
                            if (selection != null)
                            {
                                String shareText = buildShareText(selection);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, AudioLabels.getLabel(this, this.selectedIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                }
                break;
            // Track info: the item becomes pendingTrackItem and the progress dialog (id 3) opens.
            // Its onPrepareDialog starts the actual fetch.
            case 6:
                if (this.playlist != null)
                {
                    AudioItem selection = this.playlist.getItem(index);
                    if (selection != null)
                    {
                        selection.type.isLiveStream();
                        pendingTrackItem = selection;
                        showDialog(3);
                    }
                }
                break;
            // Assigning a sound first needs the system write-settings grant. With it, the storage
            // permission step follows; without it, the user is asked to open the settings screen.
            case 1:
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (canSetNotificationSound)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (canSetAlarmSound)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Download and play, for a downloadable non-live track. A play intent for the service
            // is wrapped in a PendingIntent. It goes either to the cache service's download call
            // or, when that service is not connected, as AUTOPLAY_INTENT in a DOWNLOAD intent. Two
            // IdGenerator values serve as request codes so the two PendingIntents stay distinct.
            case 11:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39486_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that loads this screen's
                        // saved JSON playlist through the manager.
                        Intent loadPlaylistIntent = Audio39486_PlaylistManager.createLoadIntent(this, "Audio39486_playlist.json");
                        PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getString(R.string.Audio39486_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39486");
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            // Download only; when sent through an intent, AUTOPLAY is false.
            case 12:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadUrl(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling acts only while the cache service is connected.
            case 13:
                if (this.playlist != null && cacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start playback of the chosen track.
            case 14:
                playTrackAt(index);
                eventName();
                getString(R.string.Audio39486_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39486");
                break;
            case 15:
                playTrackAt(index);
                eventName();
                getString(R.string.Audio39486_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39486");
                break;
            // Pause and stop act only on the track the service is currently playing from this
            // playlist.
            case 16:
                if (audioService != null && this.playlist != null)
                {
                    boolean match = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    if (match)
                    {
                        boolean validPosition = this.playlist.isCurrentIndex(index);
                        if (validPosition)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null)
                {
                    boolean match = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    if (match)
                    {
                        boolean validPosition = this.playlist.isCurrentIndex(index);
                        if (validPosition)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // Restart from the beginning. On the current track, the service seeks to 0 and the
            // stored progress is zeroed; for any other track, only the stored progress is zeroed.
            // The list redraws whenever either happened.
            case 18:
                if (audioService != null && this.playlist != null)
                {
                    boolean deselect = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(this.playlist.getUri(index), 0);
                        }
                        deselect = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(this.playlist.getUri(index), 0);
                        deselect = true;
                    }
                    if (deselect)
                    {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the connected service, or through a DELETE intent
            // when it is not connected.
            case 19:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets the chosen sound once WRITE_EXTERNAL_STORAGE is granted. The group id doubles as the
     * permission request code, so onRequestPermissionsResult maps 1, 2 and 3 back to the action;
     * group 3 becomes sound type 4, the alarm. When a rationale is due, a confirm dialog asks
     * first, and declining clears the pending ids.
     */
    private void requestStoragePermission(int groupId, int itemId)
    {
        this.pendingGroupId = groupId;
        this.pendingItemId = itemId;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio39486.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroupId);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }

                };
                showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            }
        }
        else
        {
            // Permission already granted: set the sound now and clear the pending ids.
            switch (groupId)
            {
                case 1:
                    setAsSound(itemId, 1);
                    break;
                case 2:
                    setAsSound(itemId, 2);
                    break;
                case 3:
                    setAsSound(itemId, 4);
                    break;
            }

            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by which. Dismissing the
     * dialog without a button runs the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener canceListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(canceListener).create().show();
    }

    /**
     * Maps the request code back to a sound type (3 becomes 4) and sets the sound only if the
     * first result is a grant. The pending ids are cleared afterwards in every case, including
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }


    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package with
     * request code 50. onActivityResult then continues with the storage step. Cancel or dismissal
     * clears the pending ids.
     */
    private void requestWriteSettingsPermission(int groupId, int itemId)
    {
        this.pendingGroupId = groupId;
        this.pendingItemId = itemId;

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingGroupId = -1;
                pendingItemId = -1;
            }

        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }

    /**
     * Settings.System.canWrite exists from API 23. On earlier releases the check is skipped and
     * the method returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Turns a metadata result into the info dialog. The fetch state is cleared at once, and the
     * dialog work is posted to the main-thread handler. Artist, album and year are blanked, the
     * description comes from the item, and the scroll starts at the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler == null)
            return;
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(3);
                // Listener details are added only for a metadata object other than the shared
                // empty one, compared by reference. Example: item title "Track A" with song "Song
                // B" gives "Track A", a blank line, then "Song B".
                if (info != null && (info != StreamMetadata.empty()))
                {
                    String nl = System.getProperty("line.separator");
                    String nl2 = nl + nl;
                    if (info.getSongTitle().length() > 0)
                        trackTitle = item.title + nl2 + info.getSongTitle();
                    else
                        trackTitle = item.title;
                    // Listener block, one entry per line: online or offline status, current and
                    // unique listeners, peak, maximum and bitrate.
                    trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            nl + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            nl + getString(R.string.metadata_max_listeners, info.maxListeners) +
                            nl + getString(R.string.metadata_bitrate, info.bitrate);
                }
                else
                {
                    trackTitle = item.title;
                    trackShoutcast = "";
                }
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog(2) calls onPrepareDialog, which copies these fields into the views.
                showDialog(2);
                // The analytics label records whether this URI differs from lastInvalidHtml.
                if (shouldUpdateInfo(item.uri))
                {
                    Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                }
                else
                {
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            }

        });
    }

    /**
     * True for a non-null URI that does not equal lastInvalidHtml; a null URI gives false.
     */
    private boolean shouldUpdateInfo(String s)
    {
        return (s != null) && !s.equals(lastInvalidHtml);
    }

    /**
     * Dialog 2 shows track info, and both its OK button and its cancel clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog. Cancelling it while a fetch runs stops the
     * fetch and removes the dialog, so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }

                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the artist, album, year,
     * listener and description sections, hiding each one whose text is empty. For dialog 3 it
     * starts the metadata fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (!showingTrackInfo || trackInfoView == null)
                return;
            TextView titleView = trackInfoView.findViewById(R.id.title_text);
            if (titleView != null)
            {
                if (trackTitle != null && trackTitle.length() > 0)
                    titleView.setText(trackTitle);
                else
                    titleView.setText(getString(R.string.track_has_no_title));
            }
            // Each section is a heading, a line and a body, and all three show or hide together.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View horizontalLine = trackInfoView.findViewById(R.id.artist_line);
            TextView bodyView = trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (horizontalLine != null)
                    horizontalLine.setVisibility(View.VISIBLE);
                if (bodyView != null)
                {
                    bodyView.setText(trackArtist);
                    bodyView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (horizontalLine != null)
                    horizontalLine.setVisibility(View.GONE);
                if (bodyView != null)
                    bodyView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            horizontalLine = trackInfoView.findViewById(R.id.album_line);
            bodyView = trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (horizontalLine != null)
                    horizontalLine.setVisibility(View.VISIBLE);
                if (bodyView != null)
                {
                    bodyView.setText(trackAlbum);
                    bodyView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (horizontalLine != null)
                    horizontalLine.setVisibility(View.GONE);
                if (bodyView != null)
                    bodyView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            horizontalLine = trackInfoView.findViewById(R.id.year_line);
            bodyView = trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (horizontalLine != null)
                    horizontalLine.setVisibility(View.VISIBLE);
                if (bodyView != null)
                {
                    bodyView.setText(trackYear);
                    bodyView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (horizontalLine != null)
                    horizontalLine.setVisibility(View.GONE);
                if (bodyView != null)
                    bodyView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
            bodyView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (horizontalLine != null)
                    horizontalLine.setVisibility(View.VISIBLE);
                if (bodyView != null)
                {
                    bodyView.setText(trackShoutcast);
                    bodyView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (horizontalLine != null)
                    horizontalLine.setVisibility(View.GONE);
                if (bodyView != null)
                    bodyView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            horizontalLine = trackInfoView.findViewById(R.id.description_line);
            bodyView = trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (horizontalLine != null)
                    horizontalLine.setVisibility(View.VISIBLE);
                if (bodyView != null)
                {
                    bodyView.setText(trackDescription);
                    bodyView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable, after the new text
                    // has been laid out.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        });
                    }
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (horizontalLine != null)
                {
                    horizontalLine.setVisibility(View.GONE);
                }
                if (bodyView != null)
                {
                    bodyView.setVisibility(View.GONE);
                }
            }
            return;
        }
        else if (id == 3)
        {
            // The kind of fetch depends on the item. Assets are read through an
            // AssetFileDescriptor, other non-live items by their URI, and live streams through
            // MetadataFetchTask. Each listener shows the result, using the empty metadata when the
            // result is null.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null)
            {
                boolean liveStream = audioItem.type.isLiveStream();
                if (!liveStream)
                {
                    pendingTrackItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public final void onTrackInfo(StreamMetadata metadata)
                        {
                            showTrackInfo(audioItem, metadata != null ? metadata : StreamMetadata.empty());
                            pendingTrackItem = null;
                        }

                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        String fileName = audioItem.uri;
                        // Asset paths get the playlist folder as a prefix when one is set.
                        // Example: folder "audio" and uri "t1.mp3" open "audio/t1.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        try {
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] {audioItem.uri});
                    }
                }
                else
                {
                    // A live stream whose URI equals lastInvalidHtml skips the network fetch and
                    // shows empty metadata.
                    if (shouldUpdateInfo(audioItem.uri))
                    {
                        pendingTrackItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public final void onTrackInfo(StreamMetadata metadata)
                            {
                                showTrackInfo(audioItem, metadata != null ? metadata : StreamMetadata.empty());
                                pendingTrackItem = null;
                            }

                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {audioItem.uri});
                    }
                    else
                    {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
            }
            else
            {
                // No item to describe: a toast on the main thread and an error event.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            Toast toast = Toast.makeText(Audio39486.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG);
                            toast.show();
                        }

                    });
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the grant is now present,
     * the pending action moves on to the storage permission step; if not, the pending ids are
     * cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingGroupId != -1 && pendingItemId != -1)
                {
                    requestStoragePermission(pendingGroupId, pendingItemId);
                }
            }
            else
            {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the device reports a phone type. A missing TelephonyManager also counts as having
     * telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks SetRingtoneService to install the track at selectedIndex as sound type 1 (ringtone), 2
     * (notification) or 4 (alarm). It needs mounted external storage, a playlist, a valid index
     * and a non-live item, and it refuses a ringtone without telephony. Each refusal shows a toast
     * naming the sound type.
     */
    private void setAsSound(int selectedIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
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
                    boolean liveStream = item.type.isLiveStream();
                    if (liveStream)
                    {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        boolean telephony = hasTelephony();
                        if (!telephony && type == 1)
                        {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else
                        {
                            // The service receives the item, the playlist folder and the type.
                            // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
                            // broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Readable name for sound types 1, 2 and 4. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Formats a share line: the title, then artist, album and year in parentheses joined by commas
     * with empty parts skipped, then the URI for remote items. Example: title "Song", artist "A",
     * year "1999" on a remote item gives "Song (A, 1999)", a space, then the URI. Without a title,
     * the URI alone is used. The result, even when empty, is wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String append = " (";
                    if (hasArtist)
                    {
                        append += artist;
                        if (hasAlbum)
                            append += ", " + album;
                        if (hasYear)
                            append += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        append += album;
                        if (hasYear)
                            append += ", " + year;
                    }
                    else if (hasYear)
                        append += year;
                    append += ")";
                    title = title + append;
                }
                if (item.isRemote())
                {
                    String separator = "";
                    if (title.length() > 0)
                        separator = " ";
                    title += separator + item.uri;
                }
                result = title;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    result = item.uri;
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Dispatches control clicks by view id. Play hands the activity playlist to the service and
     * plays its current index, or 0 when there is no playlist.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getString(R.string.Audio39486_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39486");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode = getShuffleMode();
            switch (mode)
            {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                case SHUFFLE:
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        }
        else if (id == R.id.indicator_repeat)
        {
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
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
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

    /**
     * Collapses the spinner when the item exists, and always clears a deferred request.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service, looking the seek bar
     * up afresh on each call. With no service, or a service playing another playlist, everything
     * shows the idle state with the no_track title. Otherwise the bar is enabled, scaled to the
     * duration and positioned, and the one-second updater starts while playing.
     */
    private void refreshPlaybackUi()
    {
        progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                progressBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    progressBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no title is known, or the
                    // title reads no_track. A title already shown, such as an error message,
                    // therefore stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    progressBar.setProgress(0);
                }
                // A user drag seeks the service only while it is playing this playlist; the time
                // text follows the thumb either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to LOAD Audio39486_playlist.json, passing the maximum age in milliseconds.
     * PlaylistManagerReceiver handles the outcome.
     */
    private void loadPlaylist(long maxPlaylistAgeMillis)
    {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39486.PlaylistManager.action.LOAD", null, this, Audio39486_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39486_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
        startService(intent);
    }

    /**
     * Puts the activity playlist in the manager's shared slot, then sends SAVE for the same file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39486.PlaylistManager.action.SAVE", null, this, Audio39486_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39486_playlist.json");
        Audio39486_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows one of play and pause. Pause shows only when visible is true and the service is on
     * this playlist. Example: the service is playing another playlist and visible is true, so play
     * is shown. Buttons not yet found are looked up again.
     */
    private void updatePlayPauseButtons(boolean visible)
    {
        visible = visible && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (visible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (visible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on tints the icon with accentColor and keeps the current drawable. Off, or any other
     * value, resets the drawable and uses secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * accentColor, and ALL_TRACKS the plain icon in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast instance is reused, with its text replaced on each call. A null or empty message
     * shows nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Each setter looks its view up on first use and then caches it. onStop drops titleView and
     * progressBar so they are found again.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * statusText is updated even when no title view exists, so it can still be saved and compared
     * later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Stops the blink and leaves the time visible. Nothing happens while the time view is unknown.
     */
    private void stopBlink()
    {
        if (blinker == null || currentTimeView == null)
            return;
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the service's
     * current track selected when both playlists describe the same tracks.
     */
    private void syncServicePlaylist(Playlist loaded)
    {
        if (audioService != null && loaded != null)
        {
            Playlist artPlaylist = audioService.getPlaylist();
            if (artPlaylist != null)
            {
                Playlist.checkState();
                // Callers have just stored loaded in playlist, so this compares the service's
                // playlist with the new one. An unequal playlist that isSamePlaylist does not
                // match stays in the service, and the method returns.
                if (!artPlaylist.isEqualTo(playlist))
                {
                    if (!artPlaylist.isSamePlaylist(loaded))
                    {
                        return;
                    }
                    // The service's current index is reused if it still points at the service's
                    // current item. Otherwise that item is searched for in loaded, first as an
                    // item, then by URI, giving -1 if it is not found. Example: current index 4
                    // holds the playing item, so loaded selects 4.
                    int index = artPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(artPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = loaded.indexOf(item);
                            if (index == -1)
                            {
                                index = loaded.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index))
                    {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The new playlist inherits the service's playback state.
                loaded.playerState = audioService.getState();
            }
            // Even when the service had no playlist, loaded is handed over and the start position
            // is set to 0.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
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
     * Updates the controls from playback broadcasts, and ignores every broadcast while the service
     * is not playing this activity's playlist.
     */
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
                // The STATE extra holds a PlaybackState name. Preparing and Playing show the pause
                // button; Paused shows play and starts the blink. Stopped zeroes the position and
                // clears a real title to an empty string, while keeping no_track. The list is
                // redrawn afterwards for every state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                    break;
                    case Stopped:
                        if (progressBar == null)
                            progressBar = findViewById(R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes no_track. A real text that arrives while stopped, after a
                // real title was shown, clears the title instead.
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track))))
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
                // A service error message replaces the title text.
                String message = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Listens for SetRingtoneService results; both actions are matched but lead to no further
     * step.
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

    /**
     * Takes playlists produced by the playlist manager and applies them to the screen and to the
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it tells whether the service holds no
                // playlist or the one shown until now. The local playlist below shadows the field,
                // which is why the qualified this is used.
                boolean playlistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio39486_PlaylistManager.getLoadedPlaylist();
                if (playlist != null)
                {
                    Audio39486.this.playlist = playlist;
                    // The loaded playlist takes the stored repeat and shuffle modes.
                    Audio39486.this.playlist.repeatMode = repeatMode;
                    Audio39486.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio39486.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // After a LOAD, the playlist is written back through SAVE. If the service was
                    // following the old playlist, it then gets the new one from position 0.
                    savePlaylist();
                    if (playlistMatch)
                    {
                        audioService.setPlaylist(Audio39486.this.playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the playlist is expanded from resources
                // instead.
                startPlaylistExpand();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio39486_PlaylistManager.getLoadedPlaylist();
                if (playlist != null)
                {
                    Audio39486.this.playlist = playlist;
                    Audio39486.this.playlist.repeatMode = repeatMode;
                    Audio39486.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio39486.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistMatch)
                    {
                        audioService.setPlaylist(Audio39486.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39486.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39486.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // ERROR carries a PlaylistStatus name. Only ERROR_EXPANDING changes the screen, by
                // stopping the spinner.
                String status = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache state of every playlist track in line with the files on disk
     * and with what the audio service is currently playing.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Screen whose playlist and services are read from the background thread.
         */
        Audio39486 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Walks every track of the playlist, corrects its cache entry, and returns whether
         * anything changed. Without a playlist or cache service it returns false at once.
         * Cancelling stops the walk between tracks.
         */
        @Override
        protected final Object doInBackground(Object[] uris)
        {
            boolean changed = false;

            if (activity.playlist == null || activity.cacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.cacheService;
                }
                return changed;
            }

            // A file counts as present only when caching is enabled, its name is non-empty and it
            // exists at the cache path. With caching off, every cached entry is therefore marked
            // unsaved.
            boolean trackCachingEnabled = CacheSettings.isCacheEnabled();
            boolean downloadAll = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
                boolean playlistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service holds another playlist, the empty item is used, so no track
                // here is compared against the playing item.
                AudioItem currentPlayingItem = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = activity.playlist.size();
                for (int index = 0; index < trackCount && !isCancelled(); ++index)
                {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null)
                    {
                        String uri = item.uri;
                        boolean isCurrentPlaying = item.isSameAs(currentPlayingItem);
                        if (activity.cacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A cached entry whose file is missing is marked unsaved. Example:
                            // caching disabled and cached true gives setSaved(uri, false).
                            if (cacheItem.cached)
                            {
                                boolean hasFile;
                                if ((trackCachingEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()))
                                {
                                    hasFile = true;
                                }
                                else
                                {
                                    hasFile = false;
                                }
                                if (!hasFile)
                                {
                                    activity.cacheService.setSaved(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean hasFile;
                                if ((trackCachingEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()))
                                {
                                    hasFile = true;
                                }
                                else
                                {
                                    hasFile = false;
                                }
                                if (hasFile)
                                {
                                    activity.cacheService.setSaved(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With automatic downloads on, queued tracks that are downloadable and
                            // not live start downloading. A PLAYING or STREAMING entry that is not
                            // the current track is reset to STOPPED.
                            if (downloadAll && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.downloadUrl(uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistMatch || !isCurrentPlaying))
                            {
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (playlistMatch && isCurrentPlaying)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Without a service only the file checks run, and no play states change.
                int trackCount = activity.playlist.size();
                for (int index = 0; index < trackCount && !isCancelled(); ++index)
                {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null)
                    {
                        String uri = item.uri;
                        if (activity.cacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached)
                            {
                                boolean hasFile;
                                if ((trackCachingEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()))
                                {
                                    hasFile = true;
                                }
                                else
                                {
                                    hasFile = false;
                                }
                                if (!hasFile)
                                {
                                    activity.cacheService.setSaved(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean hasFile;
                                if ((trackCachingEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()))
                                {
                                    hasFile = true;
                                }
                                else
                                {
                                    hasFile = false;
                                }
                                if (hasFile)
                                {
                                    activity.cacheService.setSaved(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * On the main thread, redraws the list only when the sweep changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed)
            {
                if (activity.playlistView != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

}
