/*
 * Lists one fixed set of audio tracks and controls their playback through a bound AudioService,
 * while a bound AudioCacheService keeps per-track download and play state. The playlist is either
 * built at once from resource arrays or, when expandable, loaded and expanded by
 * Audio39499_PlaylistManager. The manager's local broadcasts then replace the playlist field and
 * hand it to the service. Service state comes back through AudioServiceReceiver and a
 * once-a-second progress runnable, which drive the seek bar, times, title and play/pause buttons.
 * Shuffle and repeat choices persist in shared preferences. Binding and receiver registration
 * happen in onStart and are undone in onStop.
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
 * Passes itself to PlaylistAdapter as the context and as both adapter listener types. The public
 * overrides onTrackClick and onCreateTrackContextMenu take a track position that indexes the
 * current playlist.
 */
public class Audio39499 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {

    /**
     * Set once in onCreate from R.id.recycler. Most methods call recyclerView.getAdapter()
     * directly, so they rely on onCreate having run. CacheSyncTask reaches it through its audio
     * field.
     */
    protected RecyclerView recyclerView;
    /**
     * Vertical list layout. refreshPlaylistAdapter scrolls it to the saved "listIndex", and
     * savePlaybackPosition writes its first completely visible row back to that key.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Ad display is decided by the shared static appHelper for the key "none", with this activity
     * as the context.
     */
    @Override
    protected final boolean isAdEnabled() { return appHelper.isEnabled(this, "none"); }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio39499_activity_title);
    }

    /**
     * audio_main must hold the R.id.recycler list, which onCreate uses without a null check. It is
     * also expected to hold the R.id.music_controls stub, the seek bar, and the time and title
     * labels that other methods look up by id.
     */
    @Override
    protected final void setContentLayout() { this.setContentView(R.layout.audio_main); }

    /**
     * Obtained once in onCreate. All three receivers below register and unregister through this
     * one local manager, so they only hear broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Nearly every
     * control path checks it for null first, because the binding completes asynchronously some
     * time after onStart.
     */
    private AudioService audioService;
    /**
     * Each receiver field doubles as its registration flag. onStart creates and registers a
     * receiver only while its field is null, and onStop unregisters it and sets the field back to
     * null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * True when the track resources need Audio39499_PlaylistManager to expand them. It picks
     * between the synchronous build and an async load in onCreate, and it makes onRestart reload
     * and onStop save. It survives recreation through the "PlaylistIsExpandable" key.
     */
    private boolean playlistExpandable;
    /**
     * Requests that the first track play once both the playlist and the service are present.
     * onServiceConnected or refreshPlaylistAdapter, whichever sees both first, consumes and clears
     * it.
     */
    private boolean autoPlayPending;
    /**
     * The refresh action item. It is non-null only after onCreateOptionsMenu has kept it because
     * needRefreshAction was set. showRefreshSpinner and hideRefreshSpinner expand and collapse its
     * action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made while refreshItem was still null, so onCreateOptionsMenu
     * can start the spinner once the item exists. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable,
     * so a playlist built directly from resources gets no refresh action.
     */
    private boolean needRefreshAction;
    /**
     * This activity's own playlist, built in onCreate or replaced by manager broadcasts.
     * onServiceConnected adopts the service's instance when isSamePlaylist matches, so index and
     * mode changes made here can then be the very ones the service sees.
     */
    private Playlist playlist;


    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is written on save, restored in onCreate,
     * reset to 0 for each new result in showTrackInfo, and applied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog. showTrackInfo fills title, shoutcast and description, and
     * sets artist, album and year to empty strings. onPrepareDialog hides any section whose text
     * is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for the progress dialog (id 3); non-null means a fetch is
     * requested or running. It is saved under "GettingTrackInfo" and restored in onCreate, where
     * it also counts as showing track info when choosing the playlist load age. showTrackInfo, a
     * cancel or onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata fetch gave a null result. A later request for the
     * same URI skips the network fetch and shows empty metadata. The field is volatile, so a write
     * made on one thread is visible to reads on another.
     */
    volatile String lastInvalidInfoUrl;
    /**
     * True while the track info dialog is meant to be on screen. showTrackInfo sets it, the
     * dialog's OK button or cancel clears it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Passed to AudioLabels.getLabel for the share fallback; nothing here changes it from -1.
     */
    int currentIndex = -1;

    private boolean retainingInstance;

    /**
     * Background pass that reconciles cache records with files and the player. onStop cancels it
     * with interruption and drops the reference.
     */
    private Audio39499.CacheSyncTask cacheSyncTask;

    /**
     * Carries a ringtone request through permission dialogs, the system permission prompt and the
     * write-settings screen. pendingType is 1 (ringtone), 2 (notification) or 3 (alarm), and
     * pendingItemId is the track index. -1 in either means nothing is pending, and every outcome
     * resets both.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;

    /**
     * Re-read from PodcastPreferences on each onStart. The play intents built in this class still
     * pass a player type of 0 directly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast call and reused, so each new mode message updates one Toast
     * object rather than creating another.
     */
    private Toast toast = null;

    /**
     * Views cached on first lookup by the setter helpers. seekBar is the exception: it is re-found
     * on every updateControls call and set to null in onStop.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tints for the controls: activeColor for buttons, labels and an enabled shuffle or repeat
     * indicator, inactiveColor for a disabled one. applyToolbarColors overwrites both. The one
     * exception is that activeColor keeps this initial value when no toolbar theme is found.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound tracks a live connection. bindRequested is set before bindService, so a second
     * onStart while the bind is pending does not bind again. onStop clears both after unbinding;
     * onServiceDisconnected clears only serviceBound.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the per-track context menu and the share action bar item. With the ringtone,
     * notification and alarm switches false, those three entries are never added, and
     * onContextItemSelected also ignores their group ids.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-state blink. Each BlinkTimer tick shows the current-time label when this
     * is true and hides it when false, then flips the flag.
     */
    private boolean blinkVisible = false;
    /**
     * Built with no Looper argument, so it posts to the thread that constructs the activity, which
     * is the main thread. showTrackInfo and onPrepareDialog use it to run dialog work later on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured near the end of onCreate. -1 means the default display could not
     * be obtained.
     */
    private int initialRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1 for none. It is read only on a
     * fresh start and consumed once playlist and service are both available. Playback starts only
     * if the service is stopped, or is paused on a different playlist.
     */
    private int autoPlayTrack = -1;

    // -1 takes the foreground color from the toolbar theme
    private void applyToolbarColors(int color) {
        // With -1, the active tint becomes the toolbar theme's text colour; otherwise it is the
        // given colour. The inactive tint is then the theme's secondary text colour relative to
        // that active tint. Both are pushed to every control view found by id.
        if (color == -1) {
            int defaultToolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (defaultToolbarThemeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemeColor(this, defaultToolbarThemeId));
            }
        } else {
            this.activeColor = color;
        }
        // Seeded with activeColor so that, when no toolbar theme resolves, enabled and disabled
        // indicators share one tint.
        this.inactiveColor = this.activeColor;
        int controlsThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (controlsThemeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.getThemeColor(this, controlsThemeId),
                this.activeColor
            );
        }

        // Each view is looked up and null-checked separately because the controls come from an
        // inflated stub and a layout may omit any of them. Shuffle and repeat start with the
        // inactive tint; updateShuffleIcon and updateRepeatIcon retint them later.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeTextView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shufflingIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shufflingIndicator != null) {
            shufflingIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatingIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatingIndicator != null) {
            repeatingIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * A controlsColor of -1 keeps the current bar background and does not touch backgroundColor.
     * The icon colour goes to applyToolbarColors, where -1 again means the toolbar theme's colour.
     */
    @Override
    protected final void applyThemeColors(int controlsColor, int iconColor) {
        if (controlsColor != -1) {
            backgroundColor = controlsColor;
            LinearLayout controlBar = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(this.backgroundColor);
            }
        }
        this.applyToolbarColors(iconColor);
    }

    private int backgroundColor;

    /**
     * Connection for the AudioService binding requested in onStart or playTrackAt and released in
     * onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs each time the binding completes. It stores the service, refreshes the controls,
        // reconciles the playlist between both sides and consumes any pending autoplay. It then
        // redraws the shuffle and repeat icons from preferences.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. audioService is checked for null
            // before each later use in this method.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so a service holding another playlist shows
            // the idle state. PlaylistManagerReceiver calls updateControls again after a later
            // load.
            updateControls();
            // A paused track from this playlist starts the blinking current-time label, matching
            // what the Paused state broadcast does.
            if (audioService != null && isPlayingOwnPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // If the service has no tracks, it takes this playlist. If it already holds the same
            // playlist, this activity adopts the service's instance so both share one current
            // index and state, and the adapter is repointed. A service holding a different
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null ||
                    servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                    if (pa != null) {
                        pa.setPlaylist(servicePlaylist);
                    }
                }
                // Playback starts only when the service is stopped, or is paused on another
                // playlist, so a playing session or a paused one of this playlist is not
                // interrupted. Either way the request is cleared after one try, so a later
                // reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Both icons follow the stored preferences rather than the modes the service reports.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }
        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Bound in onStart and unbound in onStop. The context menu's cache actions call it directly
     * when bound, and otherwise send an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // On every connection, including each rebind after onStart, the service first runs
            // mergeAndDelete on "audio_cache.dat". Only then is its current file switched to
            // "Audio39499_cache.dat".
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCurrentFile("Audio39499_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingMetadata = null;
        }
    };

    private MetadataLoader pendingMetadata;

    /**
     * Alternates the current-time label's visibility on each tick while playback is paused.
     * hideTrackTitleBlink stops it and forces the label visible, and onDestroy stops it for good.
     */
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // Starting from false, the first tick hides the label, the second shows it,
                    // and so on. Ticks do nothing until currentTimeView has been looked up.
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * Polls the service position and reposts itself through the seek bar every 1000 ms while the
     * service reports playing, so the chain ends on the first tick after playback stops. It
     * returns early once onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // -1 means no position. The bar then gets -1, which SeekBar clamps to its minimum, and
            // the label reads 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this activity shares one ad decision helper.
     */
    private static AndromoActivity.ActivityHelper appHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected String getActivityType() { return "Audio"; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set-up order matters. The controls stub is inflated before the buttons are looked up,
        // and the list is configured before refreshPlaylistAdapter uses it. applyToolbarColors
        // runs last so it can tint the inflated controls.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setActivityTitle(R.string.Audio39499_activity_title);

        // Inflates R.layout.music_controls in place of the stub. An inflated id of -1 (View.NO_ID)
        // leaves the inflated root with the id set in its own layout.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View view = controlsStub.inflate();
            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields so setPlayPauseVisible can toggle them without
        // another lookup. Every control found here sends its clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check from here on. A fixed size lets the list skip
        // relayout of itself when only its contents change.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Restores the info dialog and menu state. showTrackInfo stays local so that a pending
        // info fetch can also force it true; it only chooses the playlist load age below.
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is written back immediately, so the label shows the last text
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not replay an
        // autoplay it already handled.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not busy, a non-expandable playlist is built here synchronously from
        // the four resource arrays with the stored modes. An expandable one is requested
        // asynchronously and arrives through PlaylistManagerReceiver. If the manager is busy, its
        // result arrives the same way, and a running expansion also shows the spinner.
        if (!Audio39499_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39499_track_types, R.array.Audio39499_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio39499/playlist_342287_214224_39499";
                expander = expander.addTracks(
                    this,
                    R.array.Audio39499_track_files,
                    R.array.Audio39499_track_titles,
                    R.array.Audio39499_track_descriptions,
                    R.array.Audio39499_track_types
                );
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                // refreshPlaylistAdapter runs here before the service is bound, so any autoplay
                // waits for onServiceConnected.
                this.playlist = expander.build();

                refreshPlaylistAdapter();
            } else {
                needRefreshAction = true;
                long maxAge;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. When the info dialog was showing
                // or a fetch was pending, 0 is sent as the maximum age instead.
                if (!showingTrackInfo && !showTrackInfo) {
                    maxAge = 86400000L;
                }
                else {
                    maxAge = 0;
                }
                loadPlaylistAsync(maxAge);
            }
        }
        else {
            // Expandability and needRefreshAction are recomputed only on a fresh start; after
            // recreation, the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39499_track_types, R.array.Audio39499_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio39499_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).
            getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        this.applyToolbarColors(-1);
    }

    /**
     * Runs on every start. It refreshes the player type, binds both services, registers the three
     * local receivers and refreshes the controls. Each step is guarded, so a restart never doubles
     * a binding or a registration.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Context context = this;
            // Binding uses the START action with a player type of 0. BIND_AUTO_CREATE creates the
            // service if needed, and the connection completes later in onServiceConnected.
            Intent serviceIntent = new Intent(
                "com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START",
                null, context, AudioService.class);
            serviceIntent.putExtra(
                "com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE",
                0);
            context.bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // No request flag guards this bind; cacheBound becomes true only once its
            // onServiceConnected runs.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Only these five service actions reach AudioServiceReceiver. TRACK_CHANGED is
            // registered but causes no change there.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39499.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39499.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39499.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // If the service has not connected yet, this shows the idle controls; onServiceConnected
        // calls updateControls again.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is refreshed according to the manager's status. EXPANDED triggers
        // a new expansion, SAVED triggers a load with the one-day age limit, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio39499_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylistAsync(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each time the activity leaves the foreground, stores the list scroll row and the playlist
     * state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. Unbinding
     * resets bindRequested so the next onStart binds again, and every receiver is unregistered and
     * nulled.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio39499_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistAsync();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping titleView and seekBar makes later updates look them up afresh, and a null
        // titleView also makes updateControls refresh the title from the service. Hiding the
        // spinner also clears startProgressWhenReady.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Cancels any metadata fetch with interruption and drops the pending item and service
     * reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The info dialog's scroll offset is captured only while
     * that dialog is showing; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInvalidInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo &&
            this.trackInfoView != null) {
            View infoScroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (infoScroll != null) {
                trackInfoScrollY = infoScroll.getScrollY();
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
     * Hands the manager an expander with path, modes and owner class but no tracks, through a
     * static setter, before the EXPAND intent is sent. The intent carries the four resource ids
     * and the filename, and asks for a save after expanding. PLAYLIST_EXPANDED, or an ERROR with
     * status ERROR_EXPANDING, hides the spinner shown here.
     */
    private void requestPlaylistExpand() {
        Intent playlistManagerIntent = new Intent(
            "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39499.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(), Audio39499_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio39499/playlist_342287_214224_39499";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio39499_PlaylistManager.setPlaylist(expander.build());
        playlistManagerIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39499_track_files);
        playlistManagerIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39499_track_titles);
        playlistManagerIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39499_track_descriptions);
        playlistManagerIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39499_track_types);
        playlistManagerIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39499_playlist.json");
        playlistManagerIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(playlistManagerIntent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the row stored under "listIndex" (0 when unset). When the service is present, it
     * also consumes a pending autoplay under the same stopped-or-paused-elsewhere rule as
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        // Refresh the playlist in the UI
        if (recyclerView == null) {
            return;
        }
        // Each row uses the audio_list_row_audio39499 layout.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(
                this, this, this, playlist,
                R.layout.audio_list_row_audio39499);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter pa = (PlaylistAdapter) adapter;
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        SharedPreferences audioPrefs = this.getPreferences(Context.MODE_PRIVATE);
        if (audioPrefs != null) {
            int index = audioPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                // Example: launched with AutoPlayTrack 3 while the service is paused on another
                // playlist, track 3 starts. If the service is playing anything, nothing starts,
                // but autoPlayTrack is still reset to -1.
                if (autoPlayTrack >= 0) {
                    boolean sameAsPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !sameAsPlayer)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean sameAsPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() &&
                                    !sameAsPlayer)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored before playback and
     * logging.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        logPlayEvent();
        getString(R.string.Audio39499_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39499");
    }

    /**
     * Moves this playlist's current index first. Only if the adapter has an item there and the
     * service is connected does it hand the playlist over and send a play intent for that index.
     * The index still moves when playback cannot start.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        AudioItem selectedItem = null;
        if (adapter != null) {
            // The item comes from the adapter rather than the playlist, so the adapter must hold
            // the same playlist, and the cast assumes a PlaylistAdapter.
            selectedItem = (AudioItem) ((PlaylistAdapter)adapter).getItem(position);
        }

        if (selectedItem == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        // The service always gets this playlist, replacing whatever it held, and starts from
        // position 0 without auto-resume.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent service = new Intent(
            audioService.getPlayAction(),
            null, this, audioService.getClass());
        service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);

        startService(service);

        // Clearing titleView makes the next updateControls take the now-playing text from the
        // service instead of keeping the old title.
        titleView = null;

        // If not yet bound, binding with the same play intent lets onServiceConnected refresh the
        // controls; otherwise they refresh now.
        if (!serviceBound) {
            bindRequested = true;
            this.bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateControls();
        }
    }

    /**
     * Returns "audio_event", built from "Audio" lower-cased plus "_event".
     */
    private static String logPlayEvent() {
        String activityName = "Audio";
        return activityName.toLowerCase() + "_event";
    }

    /**
     * Dispatches by view id. Play, pause and stop need a connected service. Previous and next
     * drive the service only when it holds this playlist. Otherwise they just move this playlist's
     * selection and redraw the list, without starting playback.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Play resumes from this playlist's current index, or 0 with no playlist, after
            // handing the playlist to the service. Unlike playTrackAt, it leaves auto-resume
            // untouched.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent service = new Intent(
                audioService.getPlayAction(),
                null, this, audioService.getClass());
            int trackIndex = 0;
            if (playlist != null) {
                trackIndex = playlist.getCurrentIndex();
            }
            service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
            service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            this.startService(service);
            logPlayEvent();
            getString(R.string.Audio39499_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio39499");
        }
        else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            this.startService(new Intent(
                audioService.getPauseAction(),
                null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            this.startService(new Intent(
                audioService.getStopAction(),
                null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            if (isPlayingOwnPlaylist()) {
                this.startService(new Intent(
                    audioService.getPreviousAction(),
                    null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                    show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingOwnPlaylist()) {
                this.startService(new Intent(
                    audioService.getNextAction(),
                    null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                    show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast. Any mode other
            // than SEQUENTIAL counts as on, so the button switches it to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                applyPlaylistMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else {
                applyPlaylistMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles from the stored mode: OFF to ONE_TRACK, to ALL_TRACKS, back to OFF.
            // Each step shows a toast naming the new mode.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    applyRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    applyRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    applyRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Expands the refresh action view and clears the pending flag when the menu item exists.
     * Before the menu is built, it only records the request for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present, and always drops any pending request so a spinner does
     * not start later.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player controls from the service. With no service, or a service holding another
     * playlist, everything resets to idle and the list redraws. Otherwise it sets range, position,
     * times and possibly the title, starts the progress chain while playing, and installs a fresh
     * seek listener.
     */
    private void updateControls() {
        // Looked up on every call because onStop nulls the field. With no seek bar in the layout,
        // nothing else in the method runs.
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null ||
            !isPlayingOwnPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideTrackTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        // Set up the seek bar
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when it was never shown, when playTrackAt or onStop
            // nulled titleView, or when it still reads no_track. So an error message set by a
            // broadcast stays through later refreshes.
            if (titleView == null ||
                statusText == null ||
                statusText.equals(getString(R.string.no_track))) {
                String nowPlaying = audioService.getNowPlayingText();
                setTrackTitle(nowPlaying);
            }
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int totalDuration = audioService.getDuration();
            if (totalDuration != -1) {
                setTotalTimeText(TimeFormatter.format(totalDuration));
            }
            else {
                setTotalTimeText("0:00");
            }
            // Each call made while playing posts one more progressUpdater run one second later.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else {
            seekBar.setProgress(0);
        }
            // A new listener replaces the previous one on each call. Only user drags act on it:
            // they seek the service if it still holds this playlist at drag time, and the time
            // label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (audioService == null) {
                        return;
                    }
                    if (fromUser) {
                        if (isPlayingOwnPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
        // Set Play/Pause visibility
        setPlayPauseVisible(audioService.isPlaying());
    }

    /**
     * Asks the manager to load "Audio39499_playlist.json" no older than the given age. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylistAsync(long maxAgeMillisecs) {
        Intent playlistManagerIntent = new Intent(
            "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39499.PlaylistManager.action.LOAD",
            null, this, Audio39499_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39499_playlist.json");
        playlistManagerIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(playlistManagerIntent);
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent is
     * sent. Completion arrives as PLAYLIST_SAVED or an ERROR status.
     */
    private void savePlaylistAsync() {
        Intent playlistManagerIntent = new Intent(
            "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39499.PlaylistManager.action.SAVE",
            null, this, Audio39499_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39499_playlist.json");
        Audio39499_PlaylistManager.setPlaylist(playlist);
        this.startService(playlistManagerIntent);
    }

    /**
     * visible means "playing". Pause shows and play hides only when playing and the service holds
     * this playlist; otherwise play shows and pause hides. Example: the service plays another
     * activity's playlist, so visible is true but exists becomes false, and the play button
     * appears.
     */
    private void setPlayPauseVisible(boolean visible) {
        boolean exists = visible;
        if (visible) {
            if (!isPlayingOwnPlaylist()) {
                exists = false;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (exists) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (exists) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The modes live in one fixed preferences file, unlike the scroll position, which uses this
     * activity's own getPreferences file.
     */
    private static final String PREF_MODE_FILENAME = "com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity";
    private static final String PREF_OBJECT_LAST_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_OBJECT_LAST_REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences(PREF_MODE_FILENAME, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Pushes the mode to the service and this playlist, redraws the icon, and stores the mode name
     * with a synchronous commit. Only a non-empty message produces a toast: the menu handlers pass
     * null and the repeat button passes text.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String repeatModeText = repeatMode.name();
                editor.putString(PREF_OBJECT_LAST_REPEAT_MODE, repeatModeText);
                editor.commit();
            }
        }
        if (message != null &&
            message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this playlist, shuffling it for SHUFFLE, and then on the service's
     * playlist. The service copy is shuffled only when there is no local playlist or hasSameOrder
     * returns false. Choosing SEQUENTIAL changes only the mode fields here; no reordering call is
     * made.
     */
    private void applyPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = false;
                if (playlist != null) {
                    needShuffle = !svcPlaylist.hasSameOrder(playlist);
                }
                else {
                    needShuffle = true;
                }
                if (needShuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String playlistModeText = shuffleMode.name();
                editor.putString(PREF_OBJECT_LAST_PLAYLIST_MODE, playlistModeText);
                editor.commit();
            }
        }
        if (message != null &&
                message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored name, defaulting to OFF. Enum.valueOf throws IllegalArgumentException for a
     * name that is not a RepeatMode constant. The fallback chain of playlist, then service, then
     * OFF runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
                if (prefs != null) {
                    String repeatModeText = prefs.getString(PREF_OBJECT_LAST_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
                    repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
                }
                if (repeatMode == null) {
                    if (playlist != null) {
                        repeatMode = playlist.repeatMode;
                    }
                    else if (audioService != null) {
                        repeatMode = audioService.getRepeatMode();
                    }
                    else {
                        repeatMode = Playlist.RepeatMode.OFF;
                    }
                }
        return repeatMode;
    }

    /**
     * Same scheme for shuffle, with SEQUENTIAL as the stored default and a fallback chain of
     * playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
                if (prefs != null) {
                    String playlistModeText = prefs.getString(PREF_OBJECT_LAST_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
                    playlistMode = Playlist.ShuffleMode.valueOf(playlistModeText);
                }
                if (playlistMode == null) {
                    if (playlist != null) {
                        playlistMode = playlist.shuffleMode;
                    }
                    else if (audioService != null) {
                        playlistMode = audioService.getShuffleMode();
                    }
                    else {
                        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                    }
                }
        return playlistMode;
    }

    /**
     * SHUFFLE only retints with activeColor and keeps the current drawable. SEQUENTIAL and any
     * other mode set the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                default: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and OFF use the plain repeat drawable
     * and differ only by tint. For ALL_TRACKS, the later SRC_IN filter with activeColor is the one
     * that stays, since each setColorFilter call replaces the one before.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Null or empty messages are skipped. The toast is created once with empty text and short
     * duration; later calls reset its text and show it again.
     */
    private void showToast(String message) {
        if (message == null) {
            return;
        }
        if (message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this,
                "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Looked up on first use and then cached. The blinker and hideTrackTitleBlink affect the label
     * only once this field is set.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * titleView caches the title label, and setting it to null forces updateControls to fetch the
     * now-playing text. statusText mirrors the last title written, even when no label exists. It
     * is saved across recreation and compared with no_track to tell a real title from the empty
     * state.
     */
    private TextView titleView;
    private String statusText;

    private void setTrackTitle(String description) {
        statusText = description;
        if (titleView == null) {
            titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(description);
        }
    }

    /**
     * Stops the blink and leaves the label visible, but only once currentTimeView has been looked
     * up; before that, the blinker keeps running.
     */
    private void hideTrackTitleBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with this one, whatever
     * its playback state, so a paused or stopped service still counts. Every transport and seek
     * action on the service, and every service broadcast, depends on this check.
     */
    private boolean isPlayingOwnPlaylist() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);
        return  playlistsMatch;
    }

    // Brings the service's playlist position in line with a newly loaded playlist
    private void assignPlaylist(Playlist newPlaylist) {
        // The receiver callers set playlist to newPlaylist before calling, so below, playlist and
        // newPlaylist are one object. When the service holds a different instance of the same
        // playlist, the current track carries over. The service's index is kept if it points at
        // the service's current item; otherwise the item is searched by identity and then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing an unrelated playlist keeps it, because the method
                        // returns before handing the new one over.
                        return;
                    }
                    // Example: the service index is 4, but its current item is not at 4. The item
                    // is found at 7 in the new playlist, so index 7 is set. If neither search
                    // finds it, -1 fails isValidIndex and the new playlist keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied and the new playlist handed over, also when
                // the service had no playlist at all.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds a track's context menu. The group id encodes the action and the item id encodes the
     * track index, which onContextItemSelected decodes. Menu.FIRST is 1, so the groups are 1
     * ringtone, 2 notification, 3 alarm, 4 share and 6 track info. An invalid index adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null) {
            return;
        }
        boolean valid = playlist.isValidIndex(trackIndex);
        if (!valid) {
            return;
        }
        // This local shadows the pendingItem field and leaves the field unchanged. The track info
        // entry appears only when the playlist has an item at that index.
        AudioItem pendingItem = playlist.getItem(trackIndex);
        if (pendingItem != null) {
            menu.setHeaderTitle(pendingItem.title);
            menu.add(Menu.FIRST + 5, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, as isPhoneDevice reports.
        if (ringtoneMenuEnabled && isPhoneDevice()) {
            menu.add(Menu.FIRST, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(Menu.FIRST + 1, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(Menu.FIRST + 2, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(Menu.FIRST + 3, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the track index from the item id and the action from the group id. An item id of -1,
     * or any group without a case, goes to the base class. Every group with a case returns true,
     * even when its action stops early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int actionIndex = item.getGroupId();
        switch (actionIndex) {
            default: {
                return super.onContextItemSelected(item);
            }
            case Menu.FIRST: {
                if (!ringtoneMenuEnabled) {
                    break;
                }
                // The ringtone, notification and alarm actions first need write-settings access.
                // Without it, the settings dialog runs, and onActivityResult continues to the
                // storage check only if access was granted. The codes 1, 2 and 3 pass through both
                // steps and select the sound type.
                if (!canWriteSettings())
                    checkSettingsPermission(1, trackIndex);
                else
                    checkStoragePermission(1, trackIndex);
                break;
            }
            case Menu.FIRST + 1: {
                if (!notificationMenuEnabled) {
                    break;
                }
                if (!canWriteSettings())
                    checkSettingsPermission(2, trackIndex);
                else
                    checkStoragePermission(2, trackIndex);
                break;
            }
            case Menu.FIRST + 2: {
                if (!alarmMenuEnabled) {
                    break;
                }
                if (!canWriteSettings())
                    checkSettingsPermission(3, trackIndex);
                else
                    checkStoragePermission(3, trackIndex);
                break;
            }
            case Menu.FIRST + 3: {
                if (!shareMenuEnabled) {
                    break;
                }
                AudioItem itemToShare = null;
                if (playlist != null) {
                    itemToShare = playlist.getItem(trackIndex);
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                        show();
                    break;
                }
                if (itemToShare == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
                        show();
                    break;
                }
                // The share text comes from the item's metadata. The label fallback uses
                // currentIndex.
                String shareText = buildShareText(itemToShare);
                if (shareText.length() == 0) {
                    String titleText = AudioLabels.getLabel(this, currentIndex);
                    shareText = Audio39499.this.getString(R.string.listening_to, titleText);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            case Menu.FIRST + 5: {
                if (playlist == null) {
                    break;
                }
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem == null) {
                    break;
                }
                // The field must be set before showDialog(3), because onPrepareDialog reads it to
                // choose and start the fetch.
                pendingItem = selectedItem;
                showDialog(3);
                break;
            }
            case Menu.FIRST + 10: {    // Download then Autoplay
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null &&
                            selectedItem.isDownloadable() &&
                            !selectedItem.type.isLiveStream()) {

                            // The play intent names this track, player type 0, the playlist id,
                            // the manager prefix and the title, plus a pending intent that reloads
                            // "Audio39499_playlist.json". Wrapped as a PendingIntent, it goes to
                            // the cache download as the autoplay intent: directly when bound,
                            // otherwise through a DOWNLOAD intent with AUTOPLAY true.
                            Intent service;
                            // Each PendingIntent gets a fresh request code from IdGenerator. The
                            // system ignores extras when matching PendingIntents, so distinct
                            // codes keep these from being treated as earlier ones.
                            int playIntentRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = selectedItem.title;
                            service = new Intent(
                                "com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
                                null, this, AudioService.class);
                            service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
                            service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                String currentPlaylistId = currentPlaylist.id;
                                service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", currentPlaylistId);
                            }
                            service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39499_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                            }
                            Intent updateIntent = Audio39499_PlaylistManager.createLoadIntent(this, "Audio39499_playlist.json");
                            service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        updateIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, playIntentRequestCode,
                                    service, 0);
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true, playIntent);
                                }
                                else {
                                    service = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", selectedItem.uri);
                                    service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                    service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", playIntent);
                                    this.startService(service);
                                }
                                logPlayEvent();
                                getString(R.string.Audio39499_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio39499");
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).
                                    show();
                            }
                    }
                }
                break;
            }
            case Menu.FIRST + 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null &&
                            selectedItem.isDownloadable() &&
                            !selectedItem.type.isLiveStream()) {
                        // Downloads without autoplay, directly through a bound cache service or
                        // else through a DOWNLOAD intent with AUTOPLAY false. Live streams and
                        // items that are not downloadable are skipped.
                        if (cacheService != null) {
                            cacheService.downloadUrl(selectedItem.uri);
                        }
                        else {
                            Intent service = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", selectedItem.uri);
                            service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                            this.startService(service);
                        }
                    }
                }
                break;
            }
            case Menu.FIRST + 12: {
                // Cancelling needs a bound cache service; this action has no intent fallback.
                if (playlist != null &&
                    cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            case Menu.FIRST + 13: {
                // This group and the next one both start the selected track through playTrackAt
                // and log a play event.
                playTrackAt(trackIndex);
                logPlayEvent();
                getString(R.string.Audio39499_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39499");
                break;
            }
            case Menu.FIRST + 14: {
                playTrackAt(trackIndex);
                logPlayEvent();
                getString(R.string.Audio39499_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39499");
                break;
            }
            case Menu.FIRST + 15: {
                // Pause here, and stop in the next group, act only when the service holds this
                // playlist and the chosen row is its current track. The start position and
                // auto-resume are reset before the intent is sent.
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean isOwnPlaylist = playlist.isSamePlaylist(svcPlaylist);
                if (!isOwnPlaylist) {
                    break;
                }
                isOwnPlaylist = playlist.isCurrentIndex(trackIndex);
                if (!isOwnPlaylist) {
                    break;
                }
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                this.startService(new Intent(
                    audioService.getPauseAction(),
                    null, this, audioService.getClass()));
                break;
            }
            case Menu.FIRST + 16: {
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean isOwnPlaylist = playlist.isSamePlaylist(svcPlaylist);
                if (!isOwnPlaylist) {
                    break;
                }
                isOwnPlaylist = playlist.isCurrentIndex(trackIndex);
                if (!isOwnPlaylist) {
                    break;
                }
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                this.startService(new Intent(
                    audioService.getStopAction(),
                    null, this, audioService.getClass()));
                break;
            }
            // Resets a track's stored progress to 0, and for the current track of this playlist
            // the service also seeks to 0. isOwnPlaylist ends up meaning "something was reset". It
            // is true on the current-track path, and otherwise only when a bound cache service
            // took the reset. The list redraws only in that case.
            case Menu.FIRST + 17: {
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                Playlist svcPlaylist = audioService.getPlaylist();
                RecyclerView.Adapter adapter = null;
                boolean isOwnPlaylist = playlist.isSamePlaylist(svcPlaylist);
                if (isOwnPlaylist) {
                    isOwnPlaylist = playlist.isCurrentIndex(trackIndex);
                    if (isOwnPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        isOwnPlaylist = true;
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                    }
                    else {
                        isOwnPlaylist = false;
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            isOwnPlaylist = true;
                        }
                    }
                }
                else {
                    isOwnPlaylist = false;
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        isOwnPlaylist = true;
                    }
                }
                if (!isOwnPlaylist) {
                    break;
                }
                adapter = recyclerView.getAdapter();
                if (adapter == null) {
                    break;
                }
                adapter.notifyDataSetChanged();
                break;
            }
            // Deletes the cached copy, directly through a bound cache service or otherwise through
            // a DELETE intent.
            case Menu.FIRST + 18: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(selectedItem.uri);
                        }
                        else {
                            Intent service = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", selectedItem.uri);
                            this.startService(service);
                        }
                    }
                }
                break;
            }
        }
        return true;
    }

    /**
     * Records the request, then either acts at once when storage write permission is granted, or
     * asks for it. A rationale dialog comes first when the platform says one should be shown;
     * otherwise the request is made straight away. The request code is the type (1, 2 or 3), and
     * the answer arrives in onRequestPermissionsResult.
     */
    private void checkStoragePermission(int what, int which) {
        pendingType = what;
        pendingItemId = which;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                default: {
                                    pendingType = -1;
                                    pendingItemId = -1;
                                    break;
                                }
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // pendingType holds the type recorded above and is used as the
                                    // request code that onRequestPermissionsResult switches on.
                                    ActivityCompat.requestPermissions(Audio39499.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingType = -1;
                                    pendingItemId = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingItemId = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    what);
            }
            return;
        }
        // Permission is already granted, so the sound is set now and the pending request cleared;
        // a type outside 1 to 3 sets nothing.
        switch (what) {
            case 1: {
                setAudioAs(which, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAudioAs(which, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAudioAs(which, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers a cancel such as the back key.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, clickListener).
            setNegativeButton(android.R.string.cancel, clickListener).
            setOnCancelListener(cancelListener);
        dialog.create().show();
    }

    /**
     * Request codes 1, 2 and 3 come from checkStoragePermission. An empty result array, as from an
     * interrupted request, or a denial sets nothing. The pending request is cleared after every
     * result, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * Records the request and explains why write-settings access is needed. OK opens the system
     * screen for this package with request code 50, and onActivityResult handles the return.
     * Cancel, back or any other button drops the request.
     */
    private void checkSettingsPermission(int what, int which) {
        pendingType = what;
        pendingItemId = which;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        default: {
                            pendingType = -1;
                            pendingItemId = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            String uriString = "package:com.dalvitix.dev11.englishaudiobiblenrsv";
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(uriString));
                            Audio39499.this.startActivityForResult(intent, request_code_manage_write_settings);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingType = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingItemId = -1;
                }
            }
        );
    }

    /**
     * Before API 23 (M) there is no runtime write-settings check, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult and distinct
     * from the permission codes 1 to 3.
     */
    private static final int request_code_manage_write_settings = 50;

    /**
     * Clears the running task and the pending field. Then, on the handler's thread, it closes the
     * progress dialog, builds the dialog texts and shows the track info dialog.
     */
    private void showTrackInfo(final AudioItem pendingItem, final StreamMetadata result) {
        infoTask = null;
        this.pendingItem = null;
        // Posting runs the dialog work on the main thread, where the handler was created.
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        // removeDialog also discards the progress dialog, so the next info request
                        // builds a new one.
                        removeDialog(3);
                        // Comparison with StreamMetadata.empty() is by reference. Both null and that
                        // instance mean no metadata, so only the title and description are shown.
                        if (result == null ||
                            result == StreamMetadata.empty()) {
                            trackInfoTitle = pendingItem.title;
                            trackInfoShoutcast = "";
                        }
                        else {
                            String newline = System.getProperty("line.separator");
                            // Example: item title "Evening Service" with song title "Hymn" gives
                            // "Evening Service", two line separators, then "Hymn". An empty song
                            // title leaves just the item title.
                            if (result.getSongTitle().length() > 0) {
                                trackInfoTitle = pendingItem.title + newline + newline +
                                    result.getSongTitle();
                            }
                            else {
                                trackInfoTitle = pendingItem.title;
                            }
                            // The shoutcast block has five lines, each from a format string
                            // resource: online or offline (a non-zero status means online),
                            // current and unique listeners, peak, maximum, and bitrate.
                            String info = "";
                            String status = getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                            info += status;
                            info += newline;
                            info += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                            info += newline;
                            info += getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                            info += newline;
                            info += getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                            info += newline;
                            info += getString(R.string.metadata_bitrate,
                                result.bitrate);
                            trackInfoShoutcast = info;
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = pendingItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        // showDialog(2) reuses the dialog created earlier, and onPrepareDialog
                        // refills it from the fields set just above.
                        showDialog(2);
                        // Logged as invalid when the URI is null or equals lastInvalidInfoUrl. The
                        // live-stream listener sets that field before calling here whenever its
                        // fetch returned null.
                        boolean valid = isNewInfoUrl(pendingItem.uri);
                        if (valid) {
                            Analytics.trackEvent("Audio",
                                "Show Track Info", "Valid 7.html");
                        }
                        else {
                            Analytics.trackEvent("Audio",
                                "Show Track Info", "Invalid 7.html");
                        }
                    }
                }
            );
        }
    }

    /**
     * A null URL is never new; any other URL is new unless it equals the last failing one, so only
     * the latest failure is remembered.
     */
    private boolean isNewInfoUrl(String url) {
        boolean valid;
        if (url == null) {
            valid = false;
        }
        else {
            valid = !url.equals(lastInvalidInfoUrl);
        }
        return valid;
    }

    /**
     * These are managed dialogs: each is created once here and reused by showDialog until
     * removeDialog discards it, with onPrepareDialog run before every showing. Id 2 keeps its
     * inflated view in trackInfoView. Id 3 is an indeterminate progress dialog whose cancel stops
     * the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView =
                    factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cleanup runs only when a task exists. The dialog is then removed, so
                            // the next showDialog(3) builds a fresh one.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
                break;
            }
        }
        return dialog;
    }

    /**
     * For id 2, each section (heading, divider line and text) is shown with its text when that
     * text is non-empty, and hidden otherwise. A missing title shows track_has_no_title instead.
     * For id 3, preparing the dialog is what starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!showingTrackInfo ||
                this.trackInfoView == null) {
                return;
            }
            TextView textView = null;
            View row = null;
            TextView rowText = null;
            textView = (TextView)this.trackInfoView.
                findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null &&
                    trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                }
                else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            // Artist, album, year, shoutcast and description all repeat this pattern.
            // showTrackInfo always sets artist, album and year to empty strings, so those sections
            // stay hidden for fresh results.
            row = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            rowText = (TextView)this.trackInfoView.
                findViewById(R.id.artist_text);
            if (trackInfoArtist != null &&
                trackInfoArtist.length() > 0) {
                if (row != null) {
                    row.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (rowText != null) {
                    rowText.setText(trackInfoArtist);
                    rowText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (row != null) {
                    row.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (rowText != null) {
                    rowText.setVisibility(View.GONE);
                }
            }
            row = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            rowText = (TextView)this.trackInfoView.
                findViewById(R.id.album_text);
            if (trackInfoAlbum != null &&
                trackInfoAlbum.length() > 0) {
                if (row != null) {
                    row.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (rowText != null) {
                    rowText.setText(trackInfoAlbum);
                    rowText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (row != null) {
                    row.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (rowText != null) {
                    rowText.setVisibility(View.GONE);
                }
            }
            row = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            rowText = (TextView)this.trackInfoView.
                findViewById(R.id.year_text);
            if (trackInfoYear != null &&
                trackInfoYear.length() > 0) {
                if (row != null) {
                    row.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (rowText != null) {
                    rowText.setText(trackInfoYear);
                    rowText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (row != null) {
                    row.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (rowText != null) {
                    rowText.setVisibility(View.GONE);
                }
            }
            row = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            rowText = (TextView)this.trackInfoView.
                findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null &&
                trackInfoShoutcast.length() > 0) {
                if (row != null) {
                    row.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (rowText != null) {
                    rowText.setText(trackInfoShoutcast);
                    rowText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (row != null) {
                    row.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (rowText != null) {
                    rowText.setVisibility(View.GONE);
                }
            }
            row = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            rowText = (TextView)this.trackInfoView.
                findViewById(R.id.description_text);
            if (trackInfoDescription != null &&
                trackInfoDescription.length() > 0) {
                if (row != null) {
                    row.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (rowText != null) {
                    rowText.setText(trackInfoDescription);
                    rowText.setVisibility(View.VISIBLE);
                    // The saved offset is applied in a posted runnable, so it runs after the
                    // current pass, once the new text is in place.
                    final ScrollView scrollView =
                        (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            }
                        );
                    }
                }
            }
            else {
                if (row != null) {
                    row.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (rowText != null) {
                    rowText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Copied into a final local so the listeners keep this item even after the field is
            // cleared. A null item removes the dialog on a later handler pass rather than while it
            // is being prepared.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem == null) {
                if (handler != null) {
                    handler.post(
                        new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        }
                    );
                }
                Analytics.trackEvent("Audio",
                    "Show Track Info", "Error (AudioItem null)");
                return;
            }
            // There are three fetch paths. Live streams query stream metadata unless this URI
            // failed last time. Asset tracks go to AssetInfoTask as an asset file descriptor.
            // Anything else goes to FileMetadataTask with its URI.
            if (pendingItem.type.isLiveStream()) {
                boolean validRequest = isNewInfoUrl(pendingItem.uri);
                if (validRequest) {
                    this.pendingItem = pendingItem;
                    final MetadataFetchTask metadataTask = new MetadataFetchTask(
                        new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(StreamMetadata result) {
                                // A null result marks this URI as failing, so the next request for
                                // the same stream skips the fetch until another stream fails.
                                if (result == null) lastInvalidInfoUrl = pendingItem.uri;
                                showTrackInfo(pendingItem, result);
                            }
                        }
                    );

                    infoTask = metadataTask;
                    metadataTask.execute(pendingItem.uri);
                }
                else {
                    // For a known failing URI, the network is skipped and the dialog shows empty
                    // metadata, so only title and description appear.
                    showTrackInfo(pendingItem, StreamMetadata.empty());
                }
            }
            else if (pendingItem.isAsset()) {
                final AssetInfoTask assetInfoTask = new AssetInfoTask(
                    new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(StreamMetadata result) {
                            showTrackInfo(pendingItem, result);
                        }
                    }
                );
                infoTask = assetInfoTask;
                try {
                    String trackFile = pendingItem.uri;
                    String assetFolder = playlist != null ? playlist.folder : null;
                    String filename;
                    // Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null or
                    // empty folder opens "a.mp3" as it is.
                    if (assetFolder == null ||
                        "".equals(assetFolder)) {
                        filename = trackFile;
                    }
                    else {
                        filename = assetFolder + "/" + trackFile;
                    }
                    AssetFileDescriptor fileDescriptor =
                        this.getAssets().openFd(filename);
                    assetInfoTask.execute(fileDescriptor);
                } catch (IOException e) {
                    e.printStackTrace();
                    infoTask = null;
                    this.pendingItem = null;
                    if (handler != null) {
                        handler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(pendingItem, StreamMetadata.empty());
                                }
                            }
                        );
                    }
                }
            }
            else {
                final FileMetadataTask fmdTask = new FileMetadataTask(
                    new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(StreamMetadata result) {
                            showTrackInfo(pendingItem, result);
                        }
                    }
                );
                infoTask = fmdTask;
                fmdTask.execute(pendingItem.uri);
            }
        }
    }

    /**
     * Only the write-settings return is handled. With access now granted and a request pending,
     * the flow continues to the storage permission step; without access, the request is dropped.
     * The base class receives every result afterwards.
     */
    @Override
    protected void onActivityResult(
        int requestCode, int resultCode, Intent returnedIntent) {
        switch (requestCode) {
            case request_code_manage_write_settings: {
                if (canWriteSettings()) {
                    if (pendingType != -1 &&
                        pendingItemId != -1) {
                        checkStoragePermission(pendingType, pendingItemId);
                    }
                }
                else {
                    pendingType = -1;
                    pendingItemId = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    /**
     * A device reporting PHONE_TYPE_NONE is not a phone. When no TelephonyManager is returned, the
     * device is treated as one.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            int phoneType = telManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }
        return isPhone;
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and there is a phone radio when the type is a ringtone. Each
     * failure shows its own toast. On success, SetRingtoneService gets the item, the playlist
     * folder and the type, and replies through the broadcasts SetRingtoneReceiver hears.
     */
    private void setAudioAs(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String streamMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, streamMsg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (isPhoneDevice() ||
                        (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(service);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
                        show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                    show();
            }
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value. Callers in this class pass only those three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return  typeName;
    }

    /**
     * Example: title "Psalm 23", album "Songs", no artist and year "1999" give "Psalm 23 (Songs,
     * 1999)", and a remote item then adds a space and its URI. With no title, the URI alone is
     * used. The result is always passed through the listening_to format, also when the text is
     * empty.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null &&
                title.length() > 0) {
                String albumText = "";
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null &&
                    album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null &&
                    artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null &&
                    year.length() > 0) {
                    hasYear = true;
                }
                // Parts join in the fixed order album, artist, year, with ", " between the present
                // ones and parentheses around them all.
                if (hasAlbum || hasArtist || hasYear) {
                    albumText = title + " (";
                    if (hasAlbum) {
                        albumText += album;
                        if (hasArtist) {
                            albumText += ", " + artist;
                        }
                        if (hasYear) {
                            albumText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        albumText += artist;
                        if (hasYear) {
                            albumText += ", " + year;
                        }
                    }
                    else {
                        albumText += year;
                    }
                    albumText += ")";
                    title = albumText;
                }
                if (item.isRemote()) {
                    albumText = "";
                    if (title.length() > 0) {
                        albumText = title + " ";
                    }
                    albumText += item.uri;
                    title = albumText;
                }
                text = title;
            }
            else {
                String filename = item.uri;
                if (filename != null &&
                    filename.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Stores the first completely visible list row under "listIndex" (0 when there is none). With
     * a playlist, it also stores the player state name and current track. Everything goes to this
     * activity's getPreferences file, and nothing is written without a layout manager.
     */
    private void savePlaybackPosition() {
        int position = 0;
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible != RecyclerView.NO_POSITION) {
                position = firstVisible;
            }
            SharedPreferences audioPrefs = this.getPreferences(Context.MODE_PRIVATE);
            if (audioPrefs != null) {
                SharedPreferences.Editor editor = audioPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        AudioService.PlaybackState playbackState = playlist.playerState;
                        String playbackStateText = playbackState.name();
                        editor.putString("playerState", playbackStateText);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the menu, then either pins the share item as an always-shown action or removes it.
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested before
     * the menu existed starts once refreshItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat entries always match
     * the stored preferences. Any shuffle mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode playerMode = this.getPlaylistMode();
                int menuItemId;
                if (playerMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                }
                else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = repeatMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle entries leave consumed false, so after changing the mode the item also goes to
     * the base class. The repeat entries act, and consume the item, only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }

            case R.id.refresh: {
                // Refresh saves the list position, then starts a new expansion with its spinner
                // and logs two refresh events.
                savePlaybackPosition();
                requestPlaylistExpand();
                logPlayEvent();
                getString(R.string.Audio39499_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39499");
                Analytics.trackEvent("Audio", "Refresh", null);
                consumed = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_off:{
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }

            case R.id.share: {
                // Share text comes, in order, from the service's now-playing text when the service
                // has a track, with a remote item's URI appended. Failing that, it comes from this
                // playlist's current item, and finally from AudioLabels.getLabel with
                // currentIndex.
                String shareText = "";
                if (audioService != null &&
                    audioService.hasTrack()) {
                    String title =
                        audioService.getNowPlayingText();
                    // The no_track text is never shared as a title.
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlayingAudioItem = audioService.getCurrentItem();
                    if (nowPlayingAudioItem != null &&
                        nowPlayingAudioItem.isRemote()) {
                        String locationText = "";
                        if (shareText.length() > 0) {
                            locationText = shareText + " ";
                        }
                        locationText += nowPlayingAudioItem.uri;
                        shareText = locationText;
                    }
                }
                else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
                    AudioItem itemToShare = playlist.getCurrentItem();
                    shareText = buildShareText(itemToShare);
                }
                if (shareText.length() == 0) {
                    String titleText = AudioLabels.getLabel(this, currentIndex);
                    shareText = Audio39499.this.getString(R.string.listening_to, titleText);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                consumed = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    this.startService(new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            }
        }
        if (consumed) {
            return consumed;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED both adopt the manager's playlist with
     * the stored modes, reconcile it with the service and refresh the list. LOADED also saves it
     * and refreshes the controls; EXPANDED hides the spinner. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39499.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                action)) {
                // Computed before playlist is replaced: true when the service is connected and
                // holds either no playlist or one matching the old local playlist. Example: if the
                // service plays another activity's playlist, this is false and the new playlist is
                // not handed to it here.
                boolean playlistPlaying = !(audioService == null ||
                    (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist =
                        Audio39499_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded playlist is saved straight back to
                    // "Audio39499_playlist.json".
                    savePlaylistAsync();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingOwnPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // With no saved playlist available, the tracks are expanded instead, which also
                // shows the spinner.
                requestPlaylistExpand();
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39499.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                action)) {
                boolean playlistPlaying = !(audioService == null ||
                    (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist =
                        Audio39499_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39499.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                action)) {
                return;
            }
            // Enum.valueOf throws IllegalArgumentException if the status extra is not a
            // PlaylistStatus name. Only ERROR_EXPANDING changes the screen, by hiding the spinner;
            // loading and saving errors cause no change.
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39499.PlaylistManager.broadcast.ERROR".equals(
                action)) {
                String statusName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        default: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Every service broadcast is ignored unless the service holds this playlist, so another
     * activity's playback never changes these controls. State changes set the controls and redraw
     * the list, position changes move the seek bar, text changes set the title, and errors replace
     * it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingOwnPlaylist = isPlayingOwnPlaylist();
            if (!playingOwnPlaylist) {
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException if the STATE extra is missing, and
                // IllegalArgumentException if it is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    default: {
                        break;
                    }
                    // Stopped resets the bar and time and shows play. A real title is blanked,
                    // while no_track stays.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio39499.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        hideTrackTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs a full updateControls, which also starts the one-second
                    // progress chain.
                    case Playing: {
                        Audio39499.this.updateControls();
                        setPlayPauseVisible(true);
                        hideTrackTitleBlink();
                        break;
                    }
                    // Preparing shows the pause button and the new track's now-playing text, at
                    // position 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        setPlayPauseVisible(true);
                        hideTrackTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Paused shows play and starts the current-time blink, which a later Playing,
                    // Preparing or Stopped state stops.
                    case Paused: {
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates apply only while seekBar is cached. After onStop they are
                    // dropped until updateControls looks it up again.
                    int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text becomes an empty title when the
                // service is stopped and a real title is showing, so a stopped player keeps a
                // blank label.
                String streamDescription = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                if (streamDescription == null || streamDescription.length() == 0) {
                    streamDescription = getString(R.string.no_track);
                }
                else {
                    boolean playerStopped =
                        audioService != null &&
                            audioService.getState() ==
                                AudioService.PlaybackState.Stopped &&
                            (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)));
                    if (playerStopped) {
                        streamDescription = "";
                    }
                }
                setTrackTitle(streamDescription);
                return;
            }
            // This condition holds exactly when the action is ERROR, so TRACK_CHANGED ends here
            // with no change. A non-null error message replaces the title.
            if (!"com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action) &&
                "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Both ringtone results are received and return without any change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * onReceive takes no action for any broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each playlist track's cache record with the files on disk and with the player,
     * then redraws the list if anything changed. All state is reached through the audio field,
     * which must be set before execute. Cancellation is checked before each track.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio39499 audio;
        @Override
        protected final void onCancelled() { }
        /**
         * The Boolean from doInBackground is unboxed here, and nothing is redrawn once the task is
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled()) {
                if (changed) {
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
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // Without both a playlist and a cache service there is nothing to reconcile, and the
            // result is false.
            if (audio.playlist == null ||
                audio.cacheService == null) {
                if (audio.playlist != null) {
                    AudioCacheService cacheService = audio.cacheService;
                }
            }
            else {
                // cacheComplete comes from CacheSettings.isCacheEnabled and allows saved files to
                // be kept. deleteIncomplete comes from isAutoDownloadEnabled and makes queued
                // items download again.
                boolean cacheComplete = CacheSettings.isCacheEnabled();
                boolean deleteIncomplete = CacheSettings.isAutoDownloadEnabled();
                String url;
                boolean playerTracking = false;
                if (audio.audioService != null) {
                    playerTracking =
                        audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem nowPlaying;
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty(). trackPlaying then has no effect, because every use of it
                    // is paired with playerTracking.
                    if (playerTracking) {
                        nowPlaying = audio.audioService.getCurrentItem();
                    }
                    else {
                        nowPlaying = AudioItem.empty();
                    }
                    int trackCount = audio.playlist.size();
                    for (int index = 0; index < trackCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = audio.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        url = item.uri;
                        boolean trackPlaying = item.isSameAs(nowPlaying);
                        // A cached item stays saved only when caching is on and its file still
                        // exists; otherwise it is unsaved. An uncached DOWNLOADED item becomes
                        // saved under the same test or is reset to NONE, and that case always
                        // counts as a change.
                        if (audio.cacheService.containsItem(url)) {
                            CacheItem cacheItem = audio.cacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                boolean keepDownloaded = false;
                                if (cacheComplete &&
                                    audio.cacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0) {
                                    File dir = new File(audio.cacheService.getFilePath(cacheItem.fileName));
                                    if (dir.exists()) {
                                        keepDownloaded = true;
                                    }
                                    else {
                                        keepDownloaded = false;
                                    }
                                }
                                if (!keepDownloaded) {
                                    audio.cacheService.setSaved(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean keepDownloaded = false;
                                if (cacheComplete &&
                                    audio.cacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0) {
                                    File dir = new File(audio.cacheService.getFilePath(cacheItem.fileName));
                                    if (dir.exists()) {
                                        keepDownloaded = true;
                                    }
                                    else {
                                        keepDownloaded = false;
                                    }
                                }
                                if (keepDownloaded) {
                                    audio.cacheService.setSaved(url, true);
                                }
                                else {
                                    audio.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items are downloaded again when auto-download is on,
                            // excluding live streams and items that are not downloadable. PLAYING
                            // or STREAMING records are set to STOPPED unless they belong to the
                            // track the service is playing from this playlist.
                            if (deleteIncomplete &&
                                cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() &&
                                    !item.type.isLiveStream()) {
                                    audio.cacheService.downloadUrl(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playerTracking ||
                                    !trackPlaying) {
                                    audio.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current track then gets STREAMING or PLAYING while
                        // playing, depending on isStreaming, or PAUSED while paused. A stopped
                        // service leaves its record unchanged.
                        if (playerTracking &&
                            trackPlaying) {
                            boolean playing = audio.audioService.isPlaying();
                            if (playing) {
                                playing = audio.audioService.isStreaming();
                                if (playing) {
                                    audio.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    audio.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (audio.audioService.isPaused()) {
                                audio.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a connected AudioService only the file checks run, and queued
                    // downloads and play states are left as they are.
                    int trackCount = audio.playlist.size();
                    for (int index = 0; index < trackCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = audio.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        url = item.uri;
                        if (audio.cacheService.containsItem(url)) {
                            CacheItem cacheItem = audio.cacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                boolean keep = false;
                                if (cacheComplete &&
                                    audio.cacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0) {
                                    File dir = new File(audio.cacheService.getFilePath(cacheItem.fileName));
                                    if (dir.exists()) {
                                        keep = true;
                                    }
                                    else {
                                        keep = false;
                                    }
                                }
                                if (!keep) {
                                    audio.cacheService.setSaved(url, false);
                                    changed = true;
                                }
                            }
                            else {
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep = false;
                                    if (cacheComplete &&
                                        audio.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        File dir = new File(audio.cacheService.getFilePath(cacheItem.fileName));
                                        if (dir.exists()) {
                                            keep = true;
                                        }
                                        else {
                                            keep = false;
                                        }
                                    }
                                    if (keep) {
                                        audio.cacheService.setSaved(url, true);
                                    }
                                    else {
                                        audio.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so it fits AsyncTask's Object result; onPostExecute unboxes it again.
            return new Boolean(changed);
        }
    }

}
