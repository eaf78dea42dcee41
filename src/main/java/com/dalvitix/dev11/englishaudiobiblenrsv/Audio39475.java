/*
 * Shows one audio playlist in a RecyclerView, with player controls that drive a bound AudioService
 * and a bound AudioCacheService for downloads and saved progress. onCreate either builds the
 * playlist at once from resource arrays or asks the Audio39475_PlaylistManager service to load or
 * expand it. PlaylistManagerReceiver takes that result, lines it up with the playback service and
 * refreshes the list. onStart binds both services and registers three receivers, and onStop undoes
 * each step, so the two must stay paired. Playback broadcasts and the controls act only while the
 * service holds this screen's playlist, as isCurrentPlaylistPlaying tests, and shuffle and repeat
 * modes persist in shared preferences.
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

public class Audio39475 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this screen; here it only answers
     * isAdEnabled.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set only by applyThemeColors, and only when it gets a primary color other than -1; it then
     * paints the music controls bar.
     */
    private int backgroundColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and several paths compare it with the no_track string to decide whether
     * the title may be overwritten.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Almost every use
     * checks for null, because controls and broadcasts can arrive before the connection or after
     * the reference is dropped.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Guards the cache binding: onStart binds only when it is false, and onStop unbinds only when
     * it is true and then clears it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop when set, so its background loop stops with the screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved while the dialog shows, restored in
     * onCreate (default 0), reapplied by onPrepareDialog and reset to 0 for each new info result.
     */
    int trackInfoScrollY;
    /**
     * These six text fields hold what the track info dialog displays. fillTrackInfo writes them,
     * onPrepareDialog reads them, and they are saved and restored so the dialog looks the same
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while loading dialog 3 shows. It is saved as a
     * Parcelable; when onCreate finds it restored, it treats the restart as restoring track info
     * and asks for no cached playlist age.
     */
    AudioItem gettingTrackItem;
    /**
     * The running details task. It is cancelled from the loading dialog's cancel handler and in
     * onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value skips the metadata fetch in onPrepareDialog(3) and
     * gets empty metadata. It is volatile so a write from any thread is seen by the UI thread, and
     * it is kept across recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the playlist manager service instead of being built in
     * place. onRestart, onStop and onCreateOptionsMenu's refresh item depend on it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or updateAdapter with a service starts track 0 and
     * clears the flag. onCreate sets it false before the playlist is loaded.
     */
    private boolean pendingPlaylistSync;
    /**
     * Set true when the framework asks for a non-configuration instance and set false in each
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only when needRefresh is true, so showRefreshAction and
     * hideRefreshAction can expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the menu existed; onCreateOptionsMenu honours
     * it. It is saved across recreation, so progress shown for an ongoing expansion comes back
     * after rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is on screen. Its OK and cancel handlers clear it, and
     * onCreate reads it back so a restored dialog skips the one-day cached playlist age.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. PlaylistManagerReceiver replaces it, and when it matches the
     * service's playlist, onServiceConnected adopts the service's object so both share one
     * instance.
     */
    private Playlist playlist;
    private MetadataLoader trackInfoLoader;
    /**
     * Looked up again by updatePlayerControls each time, set to null by playTrack and onStop, and
     * reached lazily by resetSeekBar; every user checks for null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 in this code; the share paths pass it to AudioLabels.getLabel for their fallback
     * text.
     */
    int currentIndex = -1;
    /**
     * The sound group (1 ringtone, 2 notification, 3 alarm) and the track a permission request is
     * for; -1 means none. Every outcome of the permission chain, granted or not, resets both to
     * -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast kept for reuse, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Starting colors only; onCreate calls applyToolbarColors before any icon is tinted, and that
     * call overwrites both fields.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does
     * not bind twice; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Toggled on each blink tick: the time view is made visible when it is true, then the value
     * flips, so the view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler uses the looper of the thread that creates the activity, the main
     * thread, so runnables posted to it may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate, or -1 when no display is returned.
     */
    private int currentRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra of a fresh launch, -1 when absent. It is handled
     * once, by updateAdapter or onServiceConnected, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs the connection side of playback binding: it stores the service, refreshes the controls
     * and reconciles the two playlists before any autoplay request is served.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is this app's ServiceBinder, whose serviceRef gives the AudioService; the
            // checks below still allow for a null result.
            Audio39475.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio39475.this.serviceBound = true;
            // Controls are refreshed first so the seek bar, title and buttons match the service
            // before the playlists are reconciled.
            updatePlayerControls();
            // A service paused on this playlist makes the elapsed time blink, as the Paused state
            // broadcast does.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            // With both sides present, three cases follow: the service holds the same non-empty
            // playlist (adopt it), the service holds none or an empty one (give it ours), or it
            // holds a different non-empty one (leave it playing as is).
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object keeps one shared instance, so its current
                    // index and state show in this list without copying.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        Audio39475.this.playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist gets ours, with start position 0 and
                    // auto-resume off, so playback begins from the top of a track.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A track requested through the intent is handled once, as in updateAdapter, and
                // then reset to -1, so a later rebind (after onStop/onStart) does not start it again.
                if (autoPlayTrack >= 0) {
                    // Plays only when the service is stopped, or paused on another playlist; a
                    // service paused on this same playlist keeps its track and position.
                    if (audioService.isStopped()
                            || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingPlaylistSync = false;
                } else if (pendingPlaylistSync) {
                    playTrack(0);
                    pendingPlaylistSync = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service that keeps download state and saved progress for this screen's
     * tracks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio39475.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // mergeAndDelete is given the general cache file name before setCurrentFile gets this
            // screen's own name; the two calls run in that order on every connect.
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCurrentFile("Audio39475_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Both the bound flag and the loader reference are cleared, so later code sees no
            // cache service until the next bind.
            trackInfoLoader = null;
        }
    };

    /**
     * Drives the pause blink: each tick shows or hides the elapsed time view. startTitleBlink
     * starts it on pause, stopTitleBlink stops it, and onDestroy stops it for good.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view is found lazily by setCurrentTimeText, so ticks before that lookup do
            // nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar once per second while the service plays. It reposts itself only while
     * isPlaying is true, so pausing or stopping ends the loop, and updatePlayerControls starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position is known, so the text shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isAdEnabled() {
        // Ads are controlled through the shared static helper with the placement name "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39475_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the controls, wires buttons and the list, restores saved fields,
     * reads the launch intent, then either builds the playlist here or hands loading to the
     * playlist manager. The order matters because updateAdapter, called by the in-place branch,
     * needs recyclerView and layoutManager to exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is obtained here and used by onStart and onStop to register
        // and unregister receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39475_activity_title);

        // The stub is swapped for the music controls layout before any button lookup below, since
        // those ids live in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1, the inflated view keeps the id from its own layout. applyThemeColors looks
            // up R.id.music_controls as a LinearLayout, so that layout's root must carry that id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The field check lets an earlier lookup be reused; setPlayButtonsVisible does the same
        // lazy lookup later.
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

        // Each control button is optional: missing ids are skipped, and all clicks go through
        // onClick, which switches on the view id.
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

        // The recycler view must be present; the lines that follow call it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not resize the view itself,
        // letting it skip a relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was showing or a details fetch was
        // in flight; either case makes the cached playlist load use a max age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Each key read here must match the key written in onSaveInstanceState, including the
            // odd LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text is pushed to the title view at once, so the last title shows
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags restore the refresh item and progress state that
            // onCreateOptionsMenu reads when the menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh launch; after recreation
        // savedInstanceState is set, so rotating does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlaylistSync = false;
        // When the playlist manager is idle, this screen decides how to get the playlist; when it
        // is already loading or expanding, its result will arrive through PlaylistManagerReceiver
        // once onStart registers it.
        if (!Audio39475_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the tracks need expanding is decided from the track type and track file
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39475_track_types, R.array.Audio39475_track_files);
            if (playlistExpandable) {
                // Expandable lists are loaded through the manager: 86400000 ms is 24 × 60 × 60 ×
                // 1000, one day, as the maximum cache age, and 0 is passed when track info is
                // being restored.
                needRefresh = true;
                // A cached playlist may be up to a day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A plain list is built here from the file, title, description and type arrays,
                // with the saved shuffle and repeat modes and this class as owner, and shown at
                // once by updateAdapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio39475/playlist_342287_214224_39475";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio39475_track_files,
                        R.array.Audio39475_track_titles, R.array.Audio39475_track_descriptions,
                        R.array.Audio39475_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                updateAdapter();
            }
        } else {
            // The manager is busy; only a fresh launch recomputes the expandable flags, since
            // after recreation they were restored above.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39475_track_types,
                        R.array.Audio39475_track_files);
            }
            // An expansion in progress shows refresh progress now, or marks it to be shown once
            // the menu exists.
            if (Audio39475_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE; the rotation is only recorded here.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            currentRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the accent color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Tints every player control. Play, pause, previous, next, title and times get the accent
     * color; shuffle and repeat start with the inactive color until updateShuffleIcon and
     * updateRepeatIcon tint them by mode.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            // With -1, the accent is the text color of the toolbar theme; with no such theme
            // attribute, accentColor keeps its earlier value.
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, theme));
            }
        } else {
            accentColor = toolbarColor;
        }
        // The inactive color falls back to the accent, then is replaced by the theme's secondary
        // text color derived from the accent when the theme exists.
        inactiveColor = accentColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, theme), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat use the inactive color here; a mode that is on is later repainted
        // with the accent.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Called with theme colors; a primary color of -1 leaves the controls background unchanged.
     * The accentColor parameter hides the field of the same name and is passed on, so -1 again
     * means taking the toolbar theme color.
     */
    @Override
    protected final void applyThemeColors(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            backgroundColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /**
     * Builds "audio_event" from the lowercased "Audio" plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the three local receivers each time the screen becomes
     * visible; onStop releases all of them, and the null checks stop a second registration within
     * one start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is refreshed on every start, so a change made in the preferences applies
        // when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped when a connection exists or is pending, so a start during a pending
        // bind makes no second connection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            // Flag 1 is Context.BIND_AUTO_CREATE, which creates the service if it is not running;
            // the START action and player type 0 travel with the binding intent.
            bindService(startIntent, audioConnection, 1);
        }
        // The cache service is bound with the same auto-create flag whenever it is not bound yet.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);

        // Service broadcasts for state, now-playing text, position, track change and error all go
        // to AudioServiceReceiver, which ignores them unless the service holds this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter recv = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            recv.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            recv.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            recv.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            recv.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            recv.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, recv);
            }
        }

        // Ringtone results from SetRingtoneService arrive here as RINGTONE_SET or ERROR.
        if (ringtoneReceiver == null) {
            IntentFilter recv = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            recv.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            recv.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, recv);
            }
        }

        // Playlist manager results (loaded, not loaded, saved, expanded, error) go to
        // PlaylistManagerReceiver, which swaps in new playlists.
        if (playlistManagerReceiver == null) {
            IntentFilter recv = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.broadcast.PLAYLIST_LOADED");
            recv.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            recv.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.broadcast.PLAYLIST_SAVED");
            recv.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            recv.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.broadcast.ERROR");
            recv.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, recv);
            }
        }

        // Runs before the service connects on a fresh bind, so the controls show their disabled
        // state until onServiceConnected refreshes them.
        updatePlayerControls();
    }

    /**
     * On returning to a stopped screen with an expandable list, the manager's status picks the
     * next step: EXPANDED starts a new expansion, SAVED reloads the saved file with a one-day
     * maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // Ads are refreshed only for expandable lists, before the status check.
            PlaylistStatus status = Audio39475_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    /**
     * Each time the screen leaves the foreground, the list position and player state are written
     * so updateAdapter can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases everything onStart set up. The playlist is saved first unless the manager is
     * already saving or expanding, and view references are dropped so the next start looks them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding, so a second request does not
        // overlap a running one.
        if (playlistExpandable && !Audio39475_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both binding flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // cacheBound is cleared even if no binding existed, keeping it false while stopped.
        if (cacheBound)
            unbindService(cacheConnection);
        cacheBound = false;
        // Each receiver is unregistered and nulled; onStart's null checks depend on this to
        // register fresh ones.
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
        // The title view and seek bar are dropped and found again by their lazy lookups after the
        // next start.
        trackTitleView = null;
        seekBar = null;
        // Collapses refresh progress and clears any pending progress request.
        hideRefreshAction();
    }

    /**
     * Cancels the details task and stops the blink timer before the base class tears the screen
     * down, so neither runs against a finished activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field onCreate restores, with matching keys. The scroll position is read from
     * the live dialog only while it shows; otherwise the key is left out and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A details fetch in flight is saved, which makes onCreate treat the restart as restoring
        // track info.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts an expansion by the playlist manager. An expander with path, load mode, modes and
     * owner but no tracks is stored through setCurrentPlaylist before the service starts with the
     * four resource ids, the JSON file name and SAVE_AFTER_EXPANDING true; PlaylistManagerReceiver
     * handles PLAYLIST_EXPANDED.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39475_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio39475/playlist_342287_214224_39475";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // setCurrentPlaylist is called before startService in this method, as it is in
        // savePlaylist.
        Audio39475_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39475_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39475_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39475_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39475_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39475_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows at once if the refresh item exists, or is remembered for
        // onCreateOptionsMenu.
        showRefreshAction();
    }

    /**
     * Puts the current playlist into the list, restores the scroll position and serves a pending
     * autoplay. It needs recyclerView from onCreate and returns early without it.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this screen as click, track-click and context
        // menu listener; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39475));
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }
        // getPreferences(0) is this activity's private preference file; listIndex is written by
        // saveListState and defaults to 0.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay needs both a playlist and a service; without a service, autoPlayTrack stays set
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sync = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as in onServiceConnected: play only when stopped, or paused on another
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !sync) {
                    playTrack(autoPlayTrack);
                }
                // The request is cleared even when it did not play, so it runs at most once.
                autoPlayTrack = -1;
            } else {
                // With no autoplay and no pending sync, nothing else is done and the flag stays as
                // it is.
                if (!pendingPlaylistSync) {
                    return;
                }
                boolean sync = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sync) {
                    playTrack(0);
                }
            }
            pendingPlaylistSync = false;
        }
    }

    /**
     * Plays a tapped track; indexes below 0, such as -1, are ignored before the analytics event is
     * sent.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio39475_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39475");
    }

    /**
     * Starts playback of one track through the service. The local current index changes even when
     * nothing is sent, so the list can mark the choice; the play intent is sent only when the
     * adapter has an item at that index and the service is connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            // The service gets the playlist with start position 0 and auto-resume off, so the
            // track starts from its beginning.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The play action comes from the service and the index travels as TRACK_INDEX;
            // startService delivers it even though the screen is also bound.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // The seek bar is dropped so updatePlayerControls looks it up and sets it up again.
            seekBar = null;
            // If the connection is gone, the play intent is bound instead, and onServiceConnected
            // refreshes the controls later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, 1);
                return;
            }
            updatePlayerControls();
        }
    }

    /**
     * Shuffle and repeat modes live in this private file, apart from the per-activity preferences
     * that hold list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the icon and the REPEAT_MODE
     * preference, then shows the message if it is not empty; menu choices pass null, so only
     * button presses toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
                // commit writes the preference before returning, so a getRepeatMode call right
                // after reads the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the local and service playlists, the icon and the PLAYLIST_MODE
     * preference.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reorders the local playlist at once; SEQUENTIAL only changes the
            // mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is shuffled only when its order differs from the local one or
            // there is no local one; when both are the same shuffled object, hasSameOrder holds
            // and it is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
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
     * Reads REPEAT_MODE with OFF as default. Enum.valueOf never returns null and throws on an
     * unknown name, so the fallback chain below (playlist, then service, then OFF) is reached only
     * if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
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
     * Same pattern for PLAYLIST_MODE, with SEQUENTIAL as default and the same fallback order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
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
     * Saves where the list is and what the player was doing, for updateAdapter to scroll back to.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The player state name and current index are written only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu: share is pinned as an action when showShareAction is true, and
     * refresh is kept only while needRefresh holds. A refresh progress request made before the
     * menu existed is honoured here through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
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
        // Keeping the item in refreshMenuItem lets showRefreshAction expand its action view later.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The result comes from the base class's createOptionsMenu helper with the same inflater
        // and menu.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Each time the menu opens, the submenu entry for the current shuffle and repeat modes is
     * checked, so the menu follows changes made with the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // ONE_TRACK and ALL_TRACKS check their own entries; OFF and any other value keep
                // the off entry checked.
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options: refresh, repeat, share, shuffle and stop. Cases that leave handled false
     * fall through to the base class in the return statement.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Jumping to the current track only shows a no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so updateAdapter scrolls back to
                // it when the new list arrives.
                saveListState();
                startPlaylistExpand();
                getEventName();
                getString(R.string.Audio39475_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39475");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // Repeat choices need a playlist; without one handled stays false and the base class
            // gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers what the service is playing, then the local current item, then a
            // label fallback.
            case R.id.share: {
                String shareText = "";
                // With a track in the service, its now-playing text is used unless empty or equal
                // to no_track; a remote item appends a space and its uri.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no track in the service, the playlist's current item is formatted by
                    // buildShareText.
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                // An empty result falls back to listening_to with the label AudioLabels returns
                // for currentIndex.
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AudioLabels.getLabel(this, currentIndex)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle choices change the mode yet leave handled false, so the base class also sees
            // the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent as the service's stop action through startService, only when the
            // service is connected.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when service and playlist both exist and the service holds this same playlist; the
     * playback state is not looked at, so a paused or stopped service counts too.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position or a missing playlist.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs ringtoneEnabled and a device that isPhone accepts.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the action named by the group id on the track whose index is the item id. Handled
     * groups return true; unknown groups and item id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and shows loading dialog 3; onPrepareDialog(3) then starts
        // the fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selected = playlist.getItem(menuItemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    gettingTrackItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 need settings access first: with it, the storage step runs now; without
        // it, the user is sent to the write-settings screen and onActivityResult resumes the
        // chain.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, menuItemId);
                        break;
                    }
                    requestSettingsPermission(1, menuItemId);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, menuItemId);
                        break;
                    }
                    requestSettingsPermission(2, menuItemId);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, menuItemId);
                        break;
                    }
                    requestSettingsPermission(3, menuItemId);
                }
                break;
            // Sharing a row formats that item, falls back to the label text when empty, and toasts
            // when the item or playlist is missing.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(menuItemId);
                        if (selected != null) {
                            String shareText = buildShareText(selected);
                            String text = shareText.length() == 0
                                    ? getString(R.string.listening_to, AudioLabels.getLabel(this, currentIndex)) : shareText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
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
            case 11:
                // Download and play when ready
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(menuItemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep the play and load
                        // PendingIntents from replacing other PendingIntents with the same intent.
                        int requestCode = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String trackTitle = selected.title;
                        Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", menuItemId);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                        // The playlist id and manager prefix go with the play intent, and the
                        // title when it is not empty.
                        if (playlistCopy != null) {
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39475_PlaylistManager.getNamePrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", trackTitle);
                        }
                        // A PendingIntent to load the saved playlist JSON rides inside the play
                        // intent as PLAYLIST_LOAD_INTENT.
                        Intent loadPlaylistIntent = Audio39475_PlaylistManager.createLoadIntent(this, "Audio39475_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service gets the download call directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent starts
                            // the cache service.
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio39475_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39475");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(menuItemId);
                    // Only downloadable items that are not live streams are downloaded, as in
                    // group 11.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadUrl(selected.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; with no binding nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(menuItemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row's track and send the same analytics event.
            case 14:
            case 15:
                playTrack(menuItemId);
                getEventName();
                getString(R.string.Audio39475_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39475");
                break;
            // Pause and stop (16, 17) act only when the service holds this playlist and the row is
            // its current track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind to start
                if (audioService != null && playlist != null) {
                    // Marks whether something was reset, so the list is refreshed only after a
                    // change.
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        // Rewinding the current track seeks the service to 0 and also zeroes the
                        // cached progress for that uri.
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(menuItemId), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(menuItemId), 0);
                        handled = true;
                    }
                    // The whole list is refreshed so the row redraws with its reset progress.
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete cached file
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(menuItemId);
                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(selected.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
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
     * Second step of the sound chain: records the pending request, then either asks for the
     * storage permission or applies the sound at once. The request code equals the group, so
     * onRequestPermissionsResult can map 1, 2 and 3 back to a sound type.
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionItem = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED; any other value means the permission must be
        // requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system wants a rationale, a dialog explains it first, and only OK goes on
            // to the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The pending fields already hold this request, so the stored type is used
                        // as request code; any other button clears the request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Audio39475.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                            return;
                        }
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
                return;
            }
            // Without a rationale the request goes straight out; the result comes to
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Groups map to sound types 1 and 2 directly, and group 3 maps to type 4;
        // getSoundTypeLabel names these as ringtone, notification sound and alarm sound.
        switch (requestCode) {
            case 1:
                applySound(trackIndex, 1);
                break;
            case 2:
                applySound(trackIndex, 2);
                break;
            case 3:
                applySound(trackIndex, 4);
                break;
            default:
                break;
        }
        // Applied immediately, so the pending request is cleared.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * OK and cancel share one click listener that tells them apart by the button; a back press or
     * outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Finishes a storage permission request: a grant applies the pending sound, using the same
     * group-to-type mapping as requestSoundPermission. An empty result array counts as denied, and
     * the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    applySound(pendingPermissionItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    applySound(pendingPermissionItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    applySound(pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * First step of the sound chain when settings cannot be written: stores the request and offers
     * to open the system write-settings screen.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionItem = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // MANAGE_WRITE_SETTINGS for this package opens its write-settings toggle;
                    // request code 50 is matched in onActivityResult.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                    Audio39475.this.startActivityForResult(intent, 50);
                    return;
                }
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists from API 23; older versions count as writable.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Receives a details result from a task listener. The task and pending item are cleared at
     * once, and the dialog work is posted to the main thread handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metaData) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            // Order on the main thread: drop loading dialog 3, fill the fields, reset scroll, mark
            // the dialog as showing, show dialog 2, then log which analytics label applies.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metaData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (isNewHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for a null url or one equal to lastBadHtml. For example, with lastBadHtml null every
     * non-null url counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Creates the managed dialogs: 2 shows track info and 3 is the indeterminate loading dialog.
     * Content is filled in onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated with no parent, because the AlertDialog becomes its parent through
                // setView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so a closed dialog is not
                                // restored after recreation.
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
                ProgressDialog loadingTrackDialog = new ProgressDialog(this);
                dialog = loadingTrackDialog;
                loadingTrackDialog.setMessage(getString(R.string.getting_track_info));
                loadingTrackDialog.setIndeterminate(true);
                loadingTrackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the loading dialog stops the task, drops the pending item and
                        // removes the dialog, so the next showDialog(3) builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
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

    /**
     * Fills a dialog just before it shows. For 2 it writes the track info fields into the view;
     * for 3 it starts the background lookup that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Only done while the flag is set and the view exists; otherwise the dialog keeps what
            // it had.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section (artist, album, year, status text, description) shows heading, line
                // and text only when its field is non-empty, else all three are GONE.
                // fillTrackInfo sets artist, album and year to empty strings.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The saved scroll is reapplied in a post, so it runs after the dialog's
                        // layout has measured the text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Leaving here skips only the closing return of the same branch.
                        return;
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
                return;
            }
        } else if (id == 3) {
            // A null item removes the loading dialog and logs an error event instead of starting a
            // task.
            final AudioItem item = this.gettingTrackItem;
            if (item != null) {
                // Live streams are fetched from their uri unless the uri matches lastBadHtml, in
                // which case empty metadata is shown right away.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.gettingTrackItem = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });
                        // Stored in trackInfoTask so cancelling the loading dialog or onDestroy
                        // can stop it.
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                // Non-stream items get one listener passed to either the asset task or the file
                // task.
                this.gettingTrackItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamMetadata metadata) {
                        showTrackInfo(item, metadata);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // Assets are opened under the playlist folder when it is set. For example,
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
                        // folder opens "a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read by the file metadata task from its uri.
                FileMetadataTask fileTask = new FileMetadataTask(listener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Request 50 returns from the write-settings screen. The result code is not used: the
     * permission is checked again, and if granted with a pending request the chain continues with
     * the storage step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    requestSoundPermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * "phone" is Context.TELEPHONY_SERVICE, and type 0 is PHONE_TYPE_NONE. A missing manager still
     * counts as a phone.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Last step of the sound chain: checks storage, playlist, item, stream and device, toasting
     * the first failure, then starts SetRingtoneService with the item, playlist folder and sound
     * type.
     */
    private void applySound(int trackIndex, int soundType) {
        // "mounted" is Environment.MEDIA_MOUNTED; any other storage state toasts that the sound
        // cannot be set.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be set as sounds; the toast names the sound type through
                    // getSoundTypeLabel.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1, the ringtone, is refused on a device that isPhone rejects.
                    if (!isPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeLabel(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            // Only 1, 2 and 4 are valid; the callers in this class pass only these values.
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Formats an item as share text inside listening_to. With a title, non-empty artist, album and
     * year follow in parentheses, joined by comma and space, and remote items append a space and
     * their uri. Example: title "Psalm 23", empty artist, album "Psalms", year "1989" gives "Psalm
     * 23 (Psalms, 1989)". With no title the uri is used, and with neither the text is empty.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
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
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Even an empty text goes through listening_to, so callers get the formatted string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Routes each control button by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and plays its current index, or index 0
            // without a playlist, always with player type 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Auto-resume is not touched here, unlike playTrack, which turns it off.
                    playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getString(R.string.Audio39475_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39475");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service;
                // otherwise only the local index moves and the list redraws to mark the new row.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each step.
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

    /**
     * Expands the refresh action view when the menu item exists and clears the pending request;
     * otherwise it records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Collapses the action view if present and always clears the pending request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs seek bar, times, title and buttons with the service. Everything depends on finding the
     * seek bar; while the service holds this playlist the controls are enabled and filled,
     * otherwise they are reset and the list redraws.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress and duration share one
                    // unit.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view was found yet, no status text
                    // exists, or it still shows no_track, so an error text set by a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 shows 0:00, with progress set to 0.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The once-per-second updater starts only while playing; it stops itself when
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call; only user drags act, seeking only while the
                // service still holds this playlist, and the elapsed text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Play and pause visibility follow isPlaying through setPlayButtonsVisible.
                setPlayButtonsVisible(audioService.isPlaying());
                return;
            }
            // When the service is not playing this list, the controls are disabled and reset, and
            // the time is shown.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            // The list redraws so rows no longer mark a playing track.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the maximum age in
     * milliseconds. PLAYLIST_LOADED swaps the list in, and PLAYLIST_NOT_LOADED starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.action.LOAD", null, this, Audio39475_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39475_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Sends the current playlist to the manager's SAVE action under the same JSON file name that
     * loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.action.SAVE", null, this, Audio39475_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39475_playlist.json");
        // setCurrentPlaylist is called before startService, the same order startPlaylistExpand
        // uses.
        Audio39475_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause and hides play only when the argument is true and the service holds this
     * playlist; in every other case play shows and pause hides. Buttons are looked up lazily.
     */
    private void setPlayButtonsVisible(boolean playing) {
        boolean isCurrent = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and any other
     * mode reset the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleImageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the repeat drawable with the inactive tint, ONE_TRACK the
     * repeat-one drawable with the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (mode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The primary color filter is replaced by the accent filter on the next line,
                    // so ALL_TRACKS ends accent-tinted with the plain repeat drawable.
                    repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored; the single Toast is made once with empty text and then
     * reused through setText.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Finds the total time view on first use and keeps it; nothing is shown if the layout lacks
     * it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The text is stored in statusText before the view is found, so it is saved for recreation
     * even when no view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopTitleBlink() {
        // Nothing happens until the time view has been looked up. The timer stops and the time
        // stays visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the path the
     * service maps it to; File.exists reads the disk, which is why the sync task calls it off the
     * main thread.
     */
    private boolean isCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Turns a track and its stream metadata into the dialog fields.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metaData) {
        // Metadata is used only when non-null and not the shared StreamMetadata.empty() instance,
        // compared by reference.
        if (metaData != null && metaData != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            // A non-empty song title follows the track title after two line breaks. Example:
            // "Station" and "Hymn" give "Station", a blank line, then "Hymn".
            if (metaData.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + metaData.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status reads as online, followed by lines for current and unique
            // listeners, peak, maximum listeners and bitrate, each from a string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metaData.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metaData.currentListeners), Integer.valueOf(metaData.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metaData.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metaData.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metaData.bitrate))).toString();
        } else {
            // Without metadata only the track title is set and the status text is blanked.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, and the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Zeroes the seek bar, looking it up first if needed, and sets the elapsed text to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist,
        // it simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Compared with the playlist field, which PlaylistManagerReceiver assigns to the
                // new playlist before calling here, so an equal list skips the index search.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service playing some other playlist is left untouched, and the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if the item there is the one it plays; otherwise
                    // the item is searched in the new list, first as an item and then by uri.
                    // Example: index -1 with the item at position 6 in the new list gives 6.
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
                    // The index is applied only when valid in the new list, so -1 leaves its
                    // current index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list copies the service's playback state before the service receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Repaints both mode icons from the stored preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Overridden with an empty body and no call to the base class.
     */
    @Override
    protected void onUserLeaveHint() {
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
     * Applies the playlist manager's results. Loaded and expanded lists replace the playlist, take
     * the user's stored modes, are aligned with the service and shown; a list that could not be
     * loaded is expanded instead, and an expansion error hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field changes: the service gets the list only if it
                // exists and has no playlist or the same one as before. A null service yields
                // false, so the later setPlaylist never runs on null.
                boolean shouldUpdateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldUpdateService = false;
                }
                // Modes are read from preferences before the swap and applied to the loaded list,
                // so stored choices win over those in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39475_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Aligns the service's current track with the new list before the adapter
                    // shows it.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    // The loaded list is saved again with the modes just applied.
                    savePlaylist();
                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            // Nothing could be loaded, so a fresh expansion starts from the resource arrays.
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
                return;
            }
            // Same steps as loading, without saving here, since startPlaylistExpand asked the
            // manager to save after expanding; refresh progress is hidden afterwards.
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldUpdateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldUpdateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio39475_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            // SAVED needs no action; ERROR reads the STATUS extra as a PlaylistStatus name, and
            // only ERROR_EXPANDING does anything, hiding refresh progress.
            if (!"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39475.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
        }
    }

    /**
     * Mirrors playback state from the service's broadcasts onto the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays some other playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                // Preparing shows the now-playing text, the pause button and 0:00; Stopped resets
                // the bar, shows play and clears a real title; Playing runs a full refresh, which
                // restarts the updater; Paused shows play and starts the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        setPlayButtonsVisible(false);
                        stopTitleBlink();
                        // The title is cleared on stop only when it is a real title; no_track
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerControls();
                        setPlayButtonsVisible(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        setPlayButtonsVisible(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so they mark the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A jump in position moves the seek bar and elapsed text; a missing extra reads as 0.
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes no_track; a real text is blanked while the
                // service is stopped and the current title is not no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED is left alone; ERROR shows its message as the title when one is given.
            if (!"com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache service's per-uri records in line with the playlist and player in the
     * background, returning whether any record changed. onPostExecute redraws the list only for a
     * change that was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read in doInBackground and onPostExecute without a null check, so it must be assigned
         * before execute.
         */
        Audio39475 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            // Redraws only when not cancelled, the result is true and the list still exists.
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Needs a playlist and a bound cache service; the loop checks isCancelled on each pass so
         * cancelling from onStop ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // keepCached controls whether downloaded files stay marked as saved;
                // downloadQueued controls starting queued downloads.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With the service, its current item is matched only when it holds this
                    // playlist; otherwise AudioItem.empty() stands in, so no row matches.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    modified = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cached record whose file is gone, or with caching off, loses
                                // its saved flag; a record still DOWNLOADED is marked saved if its
                                // file exists and caching is on, or reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(keepCached && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setSaved(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setSaved(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // The state read here decides the next step: queued records start
                                // downloading when auto-download is on and the item is
                                // downloadable and not live; PLAYING or STREAMING on any row but
                                // the playing one becomes STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadUrl(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playing || !sameTrack)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The playing row gets STREAMING or PLAYING while the service plays,
                            // PAUSED while paused; in any other service state it is skipped and
                            // not counted as a change.
                            if (playing && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the saved-flag rules run; records in other states are
                    // skipped unchanged.
                    int size = activity.playlist.size();
                    modified = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (keepCached && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setSaved(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is boxed as the Object result that onPostExecute casts back to Boolean.
            return new Boolean(modified);
        }

        /**
         * Empty; after cancel, AsyncTask calls onCancelled instead of onPostExecute, so a
         * cancelled run never redraws the list.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
