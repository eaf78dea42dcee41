/*
 * Shows a playlist of audio tracks and controls playback through a bound AudioService, with a
 * second bound AudioCacheService for downloads and cached copies. On creation the screen either
 * builds the playlist straight from array resources or, when those resources are expandable, asks
 * Audio39549_PlaylistManager to load, expand or save it in the background. Those results come back
 * as local broadcasts that replace the playlist field and hand it to the service. Buttons, seek
 * bar and title follow the service's broadcasts, which are ignored unless the service holds this
 * same playlist. Services and receivers are bound and registered in onStart and released in
 * onStop, so uses of audioService and audioCacheService check for null first. Repeat and shuffle
 * modes persist in shared preferences and are pushed into both the local and the service playlist.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own track-click and
 * context-menu listener for the PlaylistAdapter rows, which is why refreshPlaylistView passes this
 * activity three times when it creates the adapter.
 */
public class Audio39549 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {

    private static final String SCREEN_NAME_BASE = "Audio";

    /**
     * Four array resources that describe the tracks. They are passed together to
     * Playlist.isExpandable, PlaylistExpander.addTracks and the expand intent, so all four must
     * stay in step when tracks are added or removed.
     */
    private static final int TRACK_TYPES_RESID = R.array.Audio39549_track_types;
    private static final int TRACK_FILES_RESID = R.array.Audio39549_track_files;
    private static final int TRACK_TITLES_RESID = R.array.Audio39549_track_titles;
    private static final int TRACK_DESCRIPTIONS_RESID = R.array.Audio39549_track_descriptions;

    /**
     * Read only by the two share fallbacks, which pass it to AudioLabels.getLabel when no other
     * share text could be built.
     */
    int currentTrackIndex = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index carried across the confirm
     * dialogs, the runtime permission request and the system write-settings screen. A value of -1
     * means no request is pending; each dialog cancel, refusal and permission result resets both
     * to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    private PlayerType playerMode = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * These defaults apply until applyThemeColors finds a toolbar theme. accentColor tints the
     * transport controls and the active shuffle or repeat indicator; secondaryColor tints the
     * inactive indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int controlsColor;

    /**
     * bindRequested stops onStart from calling bindService again while an earlier bind is still
     * pending, and serviceBound turns true only in onServiceConnected. onStop clears both after
     * unbinding, so the next onStart binds afresh.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds and which ones
     * onContextItemSelected acts on. With the values set here, only the share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Last text passed to setTrackTitle, saved across recreation. Several checks compare it with
     * R.string.no_track to tell a real title apart from the placeholder.
     */
    private String statusText;

    private AudioService audioService = null;
    private AudioCacheService audioCacheService = null;
    private boolean cacheBound = false;

    /**
     * Cancelled and dropped in onStop, so a background pass never outlives the bound cache service
     * it reads.
     */
    private CacheSyncTask cacheSyncTask = null;
    /**
     * Flipped on each titleBlinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread. showTrackInfo and the asset-error path post
     * dialog changes through it so that task callbacks touch views only on that thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    private Playlist playlist;

    /**
     * Track index from the AutoPlayTrack extra on a fresh start, or -1 when there is none. It is
     * consumed exactly once, by refreshPlaylistView when the service is already bound or by
     * onServiceConnected otherwise, and is then reset to -1. pendingAutoReload asks for track 0
     * through the same two paths.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoReload;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the track resources need expanding by the playlist manager. In that case the
     * playlist is loaded, saved and refreshed through the manager instead of being built directly;
     * the flag is saved across recreation.
     */
    private boolean playlistExpandable;

    // UI references
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Held only while the options menu includes the refresh item; startRefreshAnimation and
     * stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu starts the animation once the item has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;

    // Receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    // Track Info
    private View trackInfoView;
    private MetadataLoader infoRequest;
    /**
     * Contents of the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog shows
     * them, and onSaveInstanceState saves them so a recreated dialog shows the same text and
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog for
     * id 3 reads it to start the fetch. It is saved as a Parcelable, so after recreation the
     * restored dialog starts the fetch again, and onCreate treats its presence as info being open.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Last live-stream URI whose metadata fetch returned null. isNewUrl compares against it to
     * skip a fresh fetch for that URI and to pick the analytics label; it is saved under the key
     * LastBad7Html.
     */
    volatile String lastInvalidUrl;

    @Override
    protected final String getActivityType() { return SCREEN_NAME_BASE; }

    private static boolean debugEnabled = true;

    /**
     * Static, so one helper is shared by every instance of this screen; isAdEnabled asks it with
     * the argument "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    @Override protected final boolean isAdEnabled() { return helper.isEnabled(Audio39549.this, "none"); }

    /**
     * Reads the repeat mode saved by setRepeatMode and falls back to OFF when the key is absent.
     * The fallbacks to the playlist, the service and OFF run only when getPrefs returns null.
     * RepeatMode.valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as the default.
     * onPrepareOptionsMenu, onClick and the indicator updates all read the mode through this
     * method, so the saved value, not the playlist field, is the source of truth.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * True only when a service is bound and isSamePlaylist matches its playlist with this
     * screen's. The playback state is not checked, so a service that is paused or stopped on this
     * playlist also counts. The broadcast receiver, the seek listener and updatePlayPauseButtons
     * all gate on this.
     */
    private boolean isPlaylistPlaying() {
        return
                (audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39549_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setActivityTitle(R.string.Audio39549_activity_title);

        // Get references to UI widgets and references to commands
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. If inflation returns nothing the stub
        // is hidden, and the null-checked lookups that follow simply find no controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root declares, instead of overriding
            // it with the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Custom layout loaded, refresh references
        if (playButton == null) {
            // Play and pause references are cached here. updatePlayPauseButtons looks them up
            // again only while they are still null.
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

        // Prev, next, shuffle and repeat are not cached. onClick tells them apart by view id, and
        // the indicator updates find them again each time.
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

        // Create UI components
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; it is dereferenced without a null check here and
        // again in playTrack, the receivers and several menu handlers.
        recyclerView.setHasFixedSize(true); // improves performance if RecyclerView is fixed size
        layoutManager = new LinearLayoutManager(this); // use a linear layout manager
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track-info fetch was in progress before recreation, so the playlist load
        // below is asked with a zero age limit, the same as when the info dialog is open.
        boolean startedWithInfo = false;

        // Keys mirror onSaveInstanceState. The status text is restored through setTrackTitle so
        // that the title view and the statusText field agree.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                startedWithInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The extras are read only on a fresh start (no saved state), so a rotation does not
        // trigger auto-play a second time.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoReload = false;

        // If the manager is already loading or expanding, for example for an earlier instance of
        // this screen, no new request is sent. This instance waits for the broadcast and only
        // restores its flags and the refresh animation.
        if (!Audio39549_PlaylistManager.isLoadingOrExpanding(Audio39549.this)) {

            playlistExpandable = Playlist.isExpandable(Audio39549.this, TRACK_TYPES_RESID, TRACK_FILES_RESID);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The age limit is 60 × 60 × 24 × 1000 = 86,400,000 ms; 0 is passed instead while
                // track info is shown or being fetched. loadPlaylist forwards the value as
                // MAX_AGE_MILLISECS.
                long maxAge;
                if (showingTrackInfo || startedWithInfo) {
                    maxAge = 0;
                }
                else {
                    // Reload playlist if over 24 hours old
                    maxAge = 60L * 60L * 24L * 1000L;
                }

                loadPlaylist(maxAge);
            }
            else {
                // Always create new playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio39549.this);
                // Same path string as requestPlaylistExpand uses, so both builders describe the
                // same playlist.
                expander.path = "Audio39549/playlist_342287_214224_39549";

                // The resource tracks are added, and the modes saved in preferences override any
                // defaults before build; refreshPlaylistView then attaches the result to the list.
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(Audio39549.this, TRACK_FILES_RESID, TRACK_TITLES_RESID, TRACK_DESCRIPTIONS_RESID, TRACK_TYPES_RESID);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // The flags are recomputed only on a fresh start; after recreation the saved values
            // restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio39549.this, TRACK_TYPES_RESID, TRACK_FILES_RESID);
                needRefreshAction = playlistExpandable;
            }
            if (Audio39549_PlaylistManager.isExpanding(Audio39549.this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ad if present
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read once here and kept in a field.
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 means no tint was supplied, so the accent comes from the toolbar theme.
        applyThemeColors(-1/*noTint*/);

    }

    /**
     * With toolbarTint -1 the accent is the toolbar theme's text color; any other value is used as
     * the accent directly. Because -1 is also opaque white (0xFFFFFFFF), a tint of opaque white is
     * treated as no tint. Transport buttons, title and times take the accent, and the shuffle and
     * repeat indicators take the secondary color.
     */
    private void applyThemeColors(int toolbarTint) {

        // Apply selected theme colors

        if (toolbarTint == -1) {
            int themeResId = ThemeUtils.getThemeResId(Audio39549.this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(Audio39549.this, themeResId));
            }
        }
        else {
            accentColor = toolbarTint;
        }

        // secondaryColor starts as the accent and is replaced by the theme's secondary text color
        // derived from it when a toolbar theme resource exists. updateShuffleIndicator and
        // updateRepeatIndicator swap between the two colors to show whether a mode is active.
        secondaryColor = accentColor;
        int themeResId = ThemeUtils.getThemeResId(Audio39549.this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(Audio39549.this, themeResId), accentColor);
        }

        // Transport and TextView controls
        ImageView transport = (ImageView) findViewById(R.id.play);
        if (transport != null) {
            transport.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        transport = (ImageView) findViewById(R.id.pause);
        if (transport != null) {
            transport.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(accentColor);
        }
        track = (TextView) findViewById(R.id.time_current);
        if (track != null) {
            track.setTextColor(accentColor);
        }
        transport = (ImageView) findViewById(R.id.prev);
        if (transport != null) {
            transport.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        transport = (ImageView) findViewById(R.id.next);
        if (transport != null) {
            transport.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicator controls
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        track = (TextView) findViewById(R.id.time_total);
        if (track != null) {
            track.setTextColor(accentColor);
        }
    }

    /**
     * controlsTint paints the background of the music_controls view, and -1 leaves it unchanged.
     * As with toolbarTint, opaque white equals -1 and is therefore ignored.
     */
    @Override
    protected final void applyThemeColors(int toolbarTint, int controlsTint) {

        if (controlsTint != -1/*noTint*/) {
            controlsColor = controlsTint;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(toolbarTint);
    }

    /**
     * Yields "audio_event": "Audio" lowercased plus "_event".
     */
    private static String eventName() {
        return SCREEN_NAME_BASE.toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the three local receivers. Each step checks its flag or
     * field first, so a repeated onStart does not bind or register twice.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // The player type is refreshed from preferences on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and PLAYER_TYPE 0. BIND_AUTO_CREATE creates the
        // service if it is not running; playerConnection receives it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service has no pending-bind flag, so only cacheBound guards against a second
        // bind.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent through it inside this
        // process arrive. Each receiver is created once per start and removed in onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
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
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Run before the service connects, this shows the idle state. onServiceConnected calls it
        // again once the service is available.
        updatePlaybackUi();
    }

    /**
     * Runs only when returning from the stopped state, not on the first start. For an expandable
     * playlist it re-reads the manager's status: EXPANDED triggers a new expand, SAVED a load with
     * the 24-hour limit (86,400,000 ms). Any other status leaves the current playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio39549_PlaylistManager.readStatus(Audio39549.this);
            if (status == PlaylistStatus.EXPANDED) {
                // Reload
                requestPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Playlist saved, maybe expired
                long maxAge = 60L * 60L * 24L * 1000L;
                loadPlaylist(maxAge);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so refreshPlaylistView can restore it after
        // a reload or a new instance.
        saveListState();
        configChanging = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {

        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding. An
        // expand started by this screen asks the manager to save afterwards anyway.
        if (playlistExpandable) {
            if (!Audio39549_PlaylistManager.isSavingOrExpanding(Audio39549.this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding pairs with the binds in onStart. bindRequested is cleared too, so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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
        // titleView is dropped so setTrackTitle looks it up again. Because titleView is null,
        // updatePlaybackUi refills the title from the service on the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // The service reference is cleared but not unbound here; unbinding already happened in
        // onStop.
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Set when the framework asks for an object to retain across a configuration change, and reset
     * in onPause.
     */
    private boolean configChanging;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written only when a fetch is pending, because onCreate treats the presence of this key
        // as info being in progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastInvalidUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is shown.
        // Otherwise nothing is written under that key, and onCreate reads back its default of 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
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
     * Builds a playlist without adding resource tracks, carrying the path, modes and owner class,
     * and publishes it through the manager's static slot. The manager is then started with EXPAND,
     * the four resource ids and the file name, and is asked to save after expanding. The result
     * arrives on playlistReceiver as PLAYLIST_EXPANDED or ERROR, and either one stops the refresh
     * animation started here.
     */
    private void requestPlaylistExpand() {
        Intent expandIntent = new Intent(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio39549_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio39549/playlist_342287_214224_39549";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // This local variable shadows the field. The screen's playlist stays unchanged until the
        // PLAYLIST_EXPANDED broadcast replaces it.
        Playlist playlist = expander.build();
        Audio39549_PlaylistManager.setCurrentPlaylist(playlist);

        expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES_RESID);
        expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_RESID);
        expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", TRACK_DESCRIPTIONS_RESID);
        expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RESID);

        // Same file name as loadPlaylist, savePlaylist and the download-then-play intent use.
        expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39549_playlist.json");
        expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Attaches the current playlist to the list, restores the saved scroll position, and carries
     * out any pending auto-play request when the service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist, so the existing layout
        // manager and scroll state are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(Audio39549.this, Audio39549.this, Audio39549.this, playlist, R.layout.audio_list_row_audio39549)
            );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The position comes from getPreferences, the activity's own file, which is separate from
        // getPrefs. saveListState writes it there.
        int listIndex = 0;
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play only when the service is stopped, or paused on another playlist
        if (playlist != null) {
            // For example, AutoPlayTrack 3 with the service stopped plays track 3. With the
            // service paused on another playlist it also plays track 3; paused on this same
            // playlist, or playing, nothing starts, but the request is still consumed. With no
            // service bound, the request waits for onServiceConnected.
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist storedPlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(storedPlaylist);
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    }
                    else if (audioService.isPaused()) {
                        if (!samePlaylist) {
                            playTrack(autoPlayTrack);
                        }
                    }
                    autoPlayTrack = -1;
                    pendingAutoReload = false;
                }
                else if (pendingAutoReload) {
                    Playlist storedPlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(storedPlaylist);
                    if (audioService.isStopped()) {
                        playTrack(0);
                    }
                    else if (audioService.isPaused()) {
                        if (!samePlaylist) {
                            playTrack(0);
                        }
                    }
                    pendingAutoReload = false;
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int index) {

        // Negative indexes, such as a row with no position, are ignored and produce no analytics
        // event.
        if (index < 0) {
            return;
        }

        playTrack(index);

        eventName();
        Audio39549.this.getString(R.string.Audio39549_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39549");
    }

    /**
     * Marks the index as current in the local playlist and looks the item up through the adapter.
     * Only when both an item and a service are present does it hand the playlist to the service,
     * reset startPosition to 0, turn auto-resume off, and send the service's play action with
     * TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        // The item is fetched from the adapter rather than the playlist, so an index outside the
        // adapter's range is left to the adapter's getItem.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
                startService(startIntent);
                // Cleared so the next setTrackTitle finds the view again.
                titleView = null;

                // After onServiceDisconnected, serviceBound is false while audioService still
                // holds a reference, so the bind is requested again with the same intent.
                // Otherwise the controls are refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from the
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator, and
     * persists it so getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        // A toast is shown only for a non-empty message; menu callers pass null and stay silent,
        // while the indicator button passes text.
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Choosing SHUFFLE reshuffles the local playlist on each call. Choosing SEQUENTIAL only
     * changes the mode field and does not restore any earlier order here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service's list is reshuffled only when there is no local playlist or its order
        // differs from the local one, so a list that already matches the local order is not
        // shuffled a second time.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Leave the service list alone if it is in the same order as this playlist
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Saves the first fully visible row, the player state and the current track index into the
     * activity's own preferences.
     */
    private void saveListState() {

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list; that case is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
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
     * Pins the share action to the toolbar when showShareAction is set, and keeps the refresh item
     * only when needRefreshAction is set. A refresh animation deferred by startRefreshAnimation
     * starts here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's createOptionsMenu receives the same inflater and menu and provides the
        // return value.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the radio entries that match the saved modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks the "on" entry, and an unexpected repeat mode checks
     * "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem subMenuItem = null;

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int selectedModeMenuItemId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedModeMenuItemId = R.id.shuffle_mode_off;
                }
                else {
                    selectedModeMenuItemId = R.id.shuffle_mode_on;
                }
                subMenuItem = subMenu.findItem(selectedModeMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int selectedModeMenuItemId;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        selectedModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        selectedModeMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                subMenuItem = subMenu.findItem(selectedModeMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries are handled only when a playlist exists; otherwise they go to the superclass.
     * The shuffle entries apply the mode and then still pass the item on to the superclass,
     * because handled is set to false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int menuId = item.getItemId();

        Intent intent;
        String text;

        switch (menuId) {

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // The list state is saved first, so the scroll position is restored when the expanded
            // playlist reaches refreshPlaylistView.
            case R.id.refresh:
                saveListState();
                requestPlaylistExpand();
                eventName();
                Audio39549.this.getString(R.string.Audio39549_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39549");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // While the service has a track, the text is listening_to with the now-playing text
            // (unless it is the no_track placeholder), followed by a space and the URI for remote
            // items. Without a service track, the playlist's current item goes through
            // buildNowPlayingText.
            case R.id.share:
                text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null) {
                        if (trackTitle.length() > 0) {
                            if (!trackTitle.equals(getString(R.string.no_track))) {
                                text = getString(R.string.listening_to, trackTitle);
                            }
                        }
                    }

                    AudioItem playing = audioService.getCurrentItem();
                    if (playing != null) {
                        if (playing.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += playing.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Reached when neither branch produced text, for example when there is no service
                // track and the playlist has no current index.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AudioLabels.getLabel(Audio39549.this, currentTrackIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            // This entry shows only the no_current_track toast.
            case R.id.goto_current_track:
                text = getString(R.string.no_current_track);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track index; onContextItemSelected decodes both from the selected
     * item. An invalid index or a missing playlist adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    // Add a submenu that shows more track info
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(
                            6,
                            index,
                            0,
                            R.string.audio_context_menu_track_info
                    );
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone option only on devices with telephony
                if (ringtoneAllowed) {
                    // hasTelephony treats a missing TelephonyManager as present, so only a device
                    // that reports PHONE_TYPE_NONE loses the ringtone entry.
                    if (hasTelephony()) {
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index; an id of -1 goes straight to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int option = item.getGroupId();
        // Group 6 opens the progress dialog (id 3), and onPrepareDialog starts the fetch for
        // pendingItem. The method returns true even without a playlist.
        if (option == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (option) {

            // When writing settings is already allowed, the flow goes straight to the
            // storage-permission step. Otherwise the write-settings screen comes first, and
            // onActivityResult with request code 50 continues with the storage step.
            case 1: // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2: // Notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3: // Alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Builds share text for the chosen row, not for the playing track. A missing item or
            // playlist shows an error toast and starts nothing.
            case 4: // Share
                if (shareAllowed) {

                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AudioLabels.getLabel(Audio39549.this, currentTrackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(
                                    Audio39549.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio39549.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download and play afterwards
            case 11:
                // Download, then play. Live streams and items that are not downloadable are
                // skipped. The play intent carries the index, player type, playlist id, manager
                // action prefix and title, plus a pending LOAD intent for the manager. The whole
                // intent is wrapped in a PendingIntent and handed to the cache service as the
                // autoplay intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {

                            if (audioItem.type.isLiveStream()) {
                                // Unable to cache a live Internet stream
                                break;
                            }

                            // Both PendingIntents use fresh IdGenerator request codes.
                            // PendingIntents that differ only in extras match when their request
                            // codes are equal, so distinct codes keep one download from replacing
                            // another's intent.
                            int requestCode = IdGenerator.next();
                            String fileName = "Audio39549_playlist.json";
                            Playlist infoSource = playlist;
                            String audioTitle = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                            if (infoSource != null) {
                                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", infoSource.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39549_PlaylistManager.getActionPrefix());
                            if (audioTitle != null) {
                                if (!audioTitle.isEmpty()) {
                                    playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", audioTitle);
                                }
                            }

                            Intent loadIntent = Audio39549_PlaylistManager.createLoadIntent(Audio39549.this, fileName);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {

                                // The bound cache service is called directly when available.
                                // Otherwise the service is started with a DOWNLOAD intent carrying
                                // the same URI, AUTOPLAY true and the pending intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent intent = new Intent(
                                            "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                eventName();
                                Audio39549.this.getString(R.string.Audio39549_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio39549");
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                }
                break;

            // Download only, with no autoplay, using the same live-stream and downloadable checks
            // as the case above.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {

                            if (audioItem.type.isLiveStream()) {
                                // Unable to cache a live Internet stream
                                break;
                            }

                            if (audioCacheService != null) {
                                audioCacheService.downloadUrl(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; unlike download and delete, this case has
            // no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play and analytics, exactly as onTrackClick does.
            case 14:
                playTrack(index);
                eventName();
                Audio39549.this.getString(R.string.Audio39549_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39549");
                break;

            case 15:
                playTrack(index);
                eventName();
                Audio39549.this.getString(R.string.Audio39549_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39549");
                break;

            // Pause is sent only when the service holds this playlist and the chosen row is its
            // current index; any other row does nothing.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {

                        boolean isPlaying = false;
                        Playlist infoSource = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(infoSource)) {
                            isPlaying = true;
                        }
                        if (isPlaying && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                }
                break;

            // Same guard as pause, but this case sends the stop action.
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isPlaying = false;
                        Playlist infoSource = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(infoSource)) {
                            isPlaying = true;
                        }
                        if (isPlaying && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                }
                break;

            // Cache File
            case 18:
                // Resets the cached progress for the row to 0. If the row is the one playing on
                // this playlist, the service also seeks to 0. The list redraws only when something
                // was actually reset.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean cacheAdded = false;
                        boolean isPlaying = false;
                        Playlist infoSource = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(infoSource)) {
                            isPlaying = true;
                        }
                        if (isPlaying && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            cacheAdded = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                cacheAdded = true;
                            }
                        }
                        if (cacheAdded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            // Uncache (delete) File
            case 19:
                // Deletes the cached copy of the row's URI, either through the bound cache service
                // or by starting it with a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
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
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Records the pending request and, if storage permission is missing, either shows a rationale
     * dialog or asks directly, then returns; onRequestPermissionsResult finishes the job. The
     * sound type (1–3) is the request code. If permission is already granted, the sound is set at
     * once.
     */
    private void requestStoragePermission(int soundType, int trackIndex) {

        pendingRequestType = soundType;
        pendingRequestTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirm(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when the user
                                        // confirms, because the dialog answers after this method
                                        // has returned.
                                        ActivityCompat.requestPermissions(
                                                Audio39549.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
            return;
        }

        // Maps the sound type to its RingtoneManager type: 1 → TYPE_RINGTONE, 2 →
        // TYPE_NOTIFICATION, 3 → TYPE_ALARM. Other values do nothing.
        switch (soundType) {

            case 1:
                setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Both buttons go to onConfirm, which tells them apart by its id argument (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE). Back or an outside touch goes to onCancel.
     */
    private void showConfirm(String message, final DialogInterface.OnClickListener onConfirm, final DialogInterface.OnCancelListener onCancel) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, onConfirm)
                .setOnCancelListener(onCancel)
        .create().show();

    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        // Request codes 1–3 match the sound types from requestStoragePermission. grantResults is
        // empty when the request was dismissed, which counts as a refusal.
        switch (requestCode) {

            case 1: { // Ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: { // Notification Sound
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: { // Alarm Sound
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared for every request code, including codes handed to the
        // superclass.
        pendingRequestType = -1;
        pendingRequestTrack = -1;

    }

    private void requestWriteSettingsPermission(int soundType, int trackIndex) {

        pendingRequestType = soundType;
        pendingRequestTrack = trackIndex;

        showConfirm(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Opens the system write-settings page for this package; the
                                // "package:" URI points it at this app. Request code 50 brings the
                                // answer back to onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50/*requestCode*/);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                }
        );

    }

    /**
     * Check if this Android version is marshmallow, and if so, check
     * if ACTION_MANAGE_WRITE_SETTINGS is permitted.
     * @return true if ACTION_MANAGE_WRITE_SETTINGS is permitted, false if not.
     */
    private boolean canWriteSettings() {

        boolean retVal = true;

        // Below Android M there is no separate write-settings grant, so the check returns true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }

        return retVal;
    }

    /**
     * Sets the ringtone of the given type using the selected track as the new ringtone.
     * @param index Index of the track in the playlist.
     * @param type Ringtone type
     */
    private void setRingtoneFor(int index, int type) {

        // Checks run in order: external storage mounted, playlist present, index valid, item not a
        // live stream, and telephony present when the type is TYPE_RINGTONE. Each failure shows a
        // toast and stops. Otherwise SetRingtoneService receives the item, the playlist folder and
        // the type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem audioItem = null;
            if (playlist != null) {
                // An invalid index leaves audioItem null, which leads to the
                // could_not_get_selected_item toast.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Unable to set ringtone for live Internet stream
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Unable to set ringtone on WiFi only device
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }

            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // External storage not available
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any value other than the three RingtoneManager types, so
     * callers must pass one of those.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Builds the text as the title, then the non-empty album, artist and year in brackets, joined
     * by commas. For example, title T with album A, no artist and year Y gives "T (A, Y)". A
     * remote item then adds a space and its URI. Without a title, only the URI is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String trackTitle = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum, hasArtist, hasYear;
                hasAlbum = (album != null) && (album.length() > 0);
                hasArtist = (artist != null) && (artist.length() > 0);
                hasYear = (year != null) && (year.length() > 0);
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
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }
                trackTitle = title;

                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            }
            else {
                String url = audioItem.uri;
                if (url != null) {
                    if (url.length() > 0) {
                        trackTitle = audioItem.uri;
                    }
                }
            }
        }
        // A null item, or one with neither a title nor a URI, is formatted with an empty string,
        // so the result is still the listening_to text itself.
        return getString(R.string.listening_to, trackTitle);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {

            Intent intent;
            int id = v.getId();

            // Plays the playlist's current index, or 0 without a playlist, after handing the
            // playlist to the service with startPosition 0.
            if (id == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(
                            "com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0
                    );
                    intent.putExtra(
                            "com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE",
                            0
                    );
                    startService(intent);

                    eventName();
                    this.getString(R.string.Audio39549_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39549");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the list redraws, without
                // starting playback.
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, and shows a
                // toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String msg = this.getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
                }
                else {
                    String msg = this.getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }
            }
            else if (id == R.id.indicator_repeat) {

                String msg;
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The refresh item's expanded action view serves as the progress animation. If the options
     * menu has not been built yet, the request is kept in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is cleared even when there is no menu item to collapse, so a menu built
     * later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceObj) {

            // audioService may still be null after this line; the checks that follow allow for
            // that.
            audioService = (AudioService) ((ServiceBinder) serviceObj).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // If the service is paused on this playlist, the time label starts blinking at once,
            // as the Paused broadcast would make it do.
            if ((audioService != null) && isPlaylistPlaying() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Adopting the service's instance means the service and this screen share one object
            // afterwards, so changes to the current index and modes through either reference are
            // seen by both.
            if ((playlist != null) && (audioService != null)) {
                Playlist infoSource = audioService.getPlaylist();
                if (infoSource == null || infoSource.size() == 0) {
                    // No audio service playlist, copy this playlist to it
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(infoSource)) {
                    // Same playlist already in the service, use its instance
                    playlist = infoSource;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(infoSource);
                    }
                }

                // Auto-play requests that arrived before the service was bound are carried out
                // here, once, and then cleared. refreshPlaylistView only acts on them when the
                // service is already bound. A track index plays, as there, only when the service
                // is stopped, or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoReload = false;
                }
                else if (pendingAutoReload) {
                    playTrack(0);
                    pendingAutoReload = false;
                }
            }

            // The indicators are drawn from the saved preferences, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the service's process ends unexpectedly, not on unbindService. audioService
        // keeps its stale reference, and playTrack rebinds when it finds serviceBound false.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceObj) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceObj).serviceRef.get();
            cacheBound = true;

            // mergeAndDelete runs with the shared file name before setCurrentFile switches the
            // service to this screen's own cache file name.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio39549_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoRequest = null;
        }
    };

    // AudioService broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are dropped unless the service holds this playlist, so a service playing
         * another screen's list does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            AudioService.PlaybackState state;

            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                // No audio service playlist or playing a different one
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

                // PlaybackState.valueOf throws if the STATE extra is missing or names no constant.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the now-playing text, forces the pause button, stops the
                    // blink, and resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            // Update title region with track and shoutcast information
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true/*force to playing*/);
                        stopTitleBlink();

                        if (seekBar != null) {
                            // Start progress display
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true/*force to playing*/);
                        stopTitleBlink();
                        break;

                    // Paused shows the play button and makes the current-time label blink until
                    // the next Preparing, Playing or Stopped.
                    case Paused:
                        updatePlayPauseButtons(false/*force to paused*/);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            // Stop progress display
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false/*force to not playing*/);
                        stopTitleBlink();

                        // Stopped clears a real title but leaves the no_track placeholder in
                        // place.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }
                // The list redraws after every state change so that the rows follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The position is applied only once updatePlaybackUi or a Stopped broadcast has found
            // the seek bar.
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                return;
            }

            // A null or empty text becomes no_track. A real text that arrives while the service is
            // stopped becomes empty, unless the current status is the no_track placeholder.
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                if (text == null) {
                    text = getString(R.string.no_track);
                }
                else if (text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);

                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // The service's error message replaces the title; an error without a message changes
            // nothing.
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
                return;
            }
        }
    }

    // AudioCacheService broadcast receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // SetRingtoneService broadcast receiver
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old playlist. It is true when the service has no playlist, and
                // false when no service is bound.
                boolean sameAsService;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        sameAsService = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                    else {
                        sameAsService = true;
                    }
                }
                else {
                    sameAsService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's current playlist becomes this screen's. The saved modes then
                // override whatever the loaded playlist carried.
                Playlist createdPlaylist = Audio39549_PlaylistManager.getCurrentPlaylist();
                if (createdPlaylist != null) {
                    playlist = createdPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saved after a load so that the modes just applied are stored. The expand
                    // branch below does not save, because its request already asked the manager to
                    // save after expanding.
                    savePlaylist();
                    // sameAsService can be true only when audioService is non-null, so this
                    // dereference has a service behind it.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved playlist, so it is rebuilt from the resources through the
                // manager.
                requestPlaylistExpand();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean sameAsService;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        sameAsService = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                    else {
                        sameAsService = true;
                    }
                }
                else {
                    sameAsService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist createdPlaylist = Audio39549_PlaylistManager.getCurrentPlaylist();
                if (createdPlaylist != null) {
                    playlist = createdPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the animation always ends on
                // PLAYLIST_EXPANDED.
                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.broadcast.ERROR".equals(action)) {

                PlaylistStatus playlistStatus;
                String intentStatus = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (intentStatus != null) {
                    // PlaylistStatus.valueOf throws for an unknown name. Only ERROR_EXPANDING
                    // acts, by ending the refresh animation.
                    playlistStatus = PlaylistStatus.valueOf(intentStatus);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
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

    // Carry the service's current track over to the new playlist and hand it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new playlist, nothing happens. With a bound service, the
        // new playlist is handed over at the end, unless the service already holds a different
        // playlist; in that case the method returns early and hands nothing over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The comparison is with the playlist field, which both callers set to newPlaylist
                // just before calling, so the index work runs only when the service's list is not
                // equal to the new one.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. For example, index 4 stays 4 in the new list. Otherwise the item is
                    // searched in the new list, first as an item and then by URI; if the item sits
                    // at 7 there, 7 is used. When it is not found, the index is -1 and the new
                    // list keeps its own index.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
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
                // The new list takes over the service's playback state, so row drawing reflects
                // whether the service is playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void loadPlaylist(long newMaxAge) {
        // Load the playlist in a background thread
        Intent loadIntent = new Intent(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.action.LOAD",
                null,
                this,
                Audio39549_PlaylistManager.class
        );
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver turns
        // the second into an expand.
        loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39549_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", newMaxAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39549.PlaylistManager.action.SAVE",
                null,
                this,
                Audio39549_PlaylistManager.class
        );
        saveIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39549_playlist.json");
        // The playlist travels through the manager's static slot, not in the intent.
        // requestPlaylistExpand and the receiver use the same slot, so the last caller's playlist
        // is the one saved.
        Audio39549_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Finds the seek bar again on each call and brings all controls in line with the service.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a bound service on this playlist, everything resets to idle: disabled bar,
            // 0:00 times, the no_track title and no blinking.
            if ((audioService == null) || !isPlaylistPlaying()) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Redraw playlist
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when no real title is shown, or
                    // when titleView has been dropped, as in onStop and playTrack.
                    boolean titleBlank = true;
                    if (titleView != null) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                titleBlank = false;
                            }
                        }
                    }
                    if (titleBlank) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A value of -1 from getPosition or getDuration means unknown and is shown as
                    // 0:00.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second poll; progressUpdater then reposts itself every 1000
                    // ms while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only on this playlist; the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible. stopTitleBlink stops
     * the timer and leaves the label visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // When getPosition returns -1, that value goes to setProgress, which clamps it
                    // to the bar's minimum, while the label shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * May be called from a task callback, so the dialog work is posted to the main thread. It
     * removes the progress dialog (id 3), fills the trackInfo fields and shows the info dialog (id
     * 2). Artist, album and year are blank on every path here, so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // No metadata, or the empty marker, shows only the item title, and an empty
                    // trackInfoShoutcast hides the stream section.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        // No shoutcast data
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // Has shoutcast data
                        String br = System.getProperty("line.separator");
                        // The stream section is built as lines separated by the platform line
                        // separator: online or offline status, current and unique listeners, peak,
                        // maximum and bitrate. A song title, when present, goes after a blank line
                        // under the item title.
                        StringBuilder sb;
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        sb = new StringBuilder();
                        if (metadata.status != 0) {
                            sb.append(getString(R.string.metadata_status_online)).append(br);
                        }
                        else {
                            sb.append(getString(R.string.metadata_status_offline)).append(br);
                        }
                        sb.append(getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners)
                        ).append(br);
                        sb.append(getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                        ).append(br);
                        sb.append(getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners)
                        ).append(br);
                        sb.append(getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate)
                        );

                        trackInfoShoutcast = sb.toString();

                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The label reads "Invalid" when the URI is the last one whose fetch returned
                    // null, including the empty-metadata path taken for such a URI.
                    if (isNewUrl(item.uri)) {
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
     * Returns false for null and for the last URI whose live-stream fetch returned null. For
     * example, after a null result for URI U, U gives false and any other URI gives true.
     */
    private boolean isNewUrl(String aurl) {
        return aurl != null && !aurl.equals(lastInvalidUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            // Managed dialog 2 is the track info dialog. It is built once and filled in
            // onPrepareDialog; OK or cancel clear showingTrackInfo.
            case 2:

                // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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

            case 3:

                // Managed dialog 3 is an indeterminate progress dialog shown while metadata is
                // fetched. It is removed rather than dismissed so that it is created anew each
                // time.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running fetch and forgets the pending item. With no
                        // task running, the dialog simply closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

        // Each section (artist, album, year, stream, description) shows its heading and divider
        // only when its text is non-empty; an empty title uses track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posting runs the scroll after the dialog content has been laid
                                // out, so the offset saved in onSaveInstanceState can take effect.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Runs each time the progress dialog is prepared, including when a recreated activity
            // restores it with the saved pendingItem, so the fetch starts again after recreation.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live-stream URI that has already failed skips the network and shows
                    // title-only info. Otherwise MetadataFetchTask fetches it, and a null result
                    // records the URI as invalid.
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(
                                new TrackInfoTask.Listener() {
                                    @Override public final void onTrackInfo(StreamMetadata metadata) {
                                        if (metadata == null) lastInvalidUrl = item.uri;
                                        showTrackInfo(item, metadata);
                                    }
                                });
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override public final void onTrackInfo(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    // Assets are opened as file descriptors under the playlist's folder, if it has
                    // one, and read by AssetInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        metadataTask = task;
                        try {

                            String assetName = item.uri;

                            String dirName = playlist != null ? playlist.folder : null;
                            if ((dirName != null) && !"".equals(dirName)) {
                                assetName = dirName + "/" + assetName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // openFd throws IOException, for example for a missing asset. The
                            // dialog is then removed and the callback gets null, which still shows
                            // title-only info.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        callback.onTrackInfo(null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other URI goes to FileMetadataTask as a string.
                        FileMetadataTask task = new FileMetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no pending item, the progress dialog is removed and an error event is
                // logged.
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
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                // The result code is not used; the permission is checked again instead. The
                // storage step continues only when a request is still pending; otherwise the
                // pending pair is cleared.
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) && (pendingRequestTrack != -1)) {
                        requestStoragePermission(pendingRequestType, pendingRequestTrack);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Both time setters look the view up only until it is found, then reuse it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the no_track checks and the saved
     * state follow the last title requested.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Does nothing until setCurrentTime has found currentTimeView.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The requested state is combined with isPlaylistPlaying, so a service playing another
        // playlist shows the play button here. One of the two buttons is visible and the other
        // gone.
        playing = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (newShuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE only recolors with the accent and keeps the current drawable; other
                // modes reset the shuffle icon with the secondary color.
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (newRepeatMode) {
                case OFF:
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ONE_TRACK alone gets the repeat-one icon. ALL_TRACKS and OFF share the repeat
                // icon and differ only by accent versus secondary color.
                case ONE_TRACK:
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );

                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // One Toast is created and reused, so quick toggles replace its text instead of
                // queueing new toasts.
                if (toast == null) {
                    toast = Toast.makeText(
                            this,
                            "",
                            Toast.LENGTH_SHORT
                    );
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cache files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * The task reads the screen's playlist and both services through this reference.
         */
        Audio39549 activity;

        /**
         * Runs off the main thread and returns Boolean true when any cache entry changed;
         * onPostExecute turns that into a list redraw. Without a playlist or a bound cache
         * service, it returns false.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistItemChanged = false;
            if (activity.playlist == null) {
            }
            else if (activity.audioCacheService == null) {
            }
            else {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoCacheDownloaded = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem referenceItem;
                    // When the service plays another playlist, the empty item is the reference, so
                    // no row counts as the current track.
                    if (isServicePlaylist) {
                        referenceItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        referenceItem = AudioItem.empty();
                    }

                    int numberOfItems = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < numberOfItems; itemIndex++) {

                        // Allow cancel
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(referenceItem);
                            if (activity.audioCacheService.containsItem(url)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    // With caching disabled, fileExists stays false, so every
                                    // entry marked cached is set as not saved.
                                    if (cachingEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null) {
                                                if (cacheItem.fileName.length() > 0) {
                                                    if (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setSaved(url, false);
                                        playlistItemChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes saved if its file exists, or
                                    // drops to NONE otherwise; either way a change is reported.
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null) {
                                                if (cacheItem.fileName.length() > 0) {
                                                    if (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setSaved(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    playlistItemChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // QUEUED entries start downloading when auto-download is on,
                                // skipping live streams and items that are not downloadable.
                                if (autoCacheDownloaded && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.downloadUrl(audioItem.uri);
                                        }
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // Stop items that are no longer the service's current track
                                    if (!isServicePlaylist || !isCurrentTrack) {
                                        // PLAYING or STREAMING entries that are not the service's
                                        // current track on this playlist become STOPPED.
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        playlistItemChanged = true;
                                    }
                                }
                            }

                            // Now redetermine any known states based on the audio service
                            if (isServicePlaylist) {
                                // The current track's state is set from the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. These writes report
                                // a change on every pass, so an active track triggers a redraw
                                // each time the task runs.
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                            playlistItemChanged = true;
                                        }
                                        else {
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                            playlistItemChanged = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                        playlistItemChanged = true;
                                    }
                                }
                            }

                        }
                    }
                }
                else {
                    // Audio service isn't connected, only check downloaded items
                    int numberOfItems = activity.playlist.size();
                    // Same file checks as above, without the playback-state work, since there is
                    // no service to compare against.
                    for (int itemIndex = 0; itemIndex < numberOfItems; itemIndex++) {

                        // Allow cancel
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null) {
                                                if (cacheItem.fileName.length() > 0) {
                                                    if (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setSaved(url, false);
                                        playlistItemChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null) {
                                                if (cacheItem.fileName.length() > 0) {
                                                    if (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setSaved(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    playlistItemChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(playlistItemChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Skipped when cancelled, so a task stopped in onStop does not touch the list.
            Boolean refreshAdapter = (Boolean) result;
            if (!isCancelled()) {
                if (refreshAdapter) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
