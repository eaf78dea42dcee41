/*
 * Presents one audio playlist as a scrolling list with a play, pause and seek control bar, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloads
 * and cached files. The playlist is built straight from the track resource arrays, or, when those
 * arrays need expanding, it comes from Audio39502_PlaylistManager, which loads, expands and saves
 * it in the background and reports back by local broadcast. onStart binds both services and
 * registers the receivers; onStop saves, unbinds and unregisters them. The service callbacks and
 * receivers then reconcile the activity's playlist with the one the service holds. Shuffle and
 * repeat choices are persisted in shared preferences and pushed to both playlists, and a per-track
 * context menu offers track info, sharing, downloads and setting a track as a system sound behind
 * a chain of permission prompts.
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
 * Handles the control bar buttons itself through View.OnClickListener and takes row taps and row
 * context menus from PlaylistAdapter, so every user action on the list or the controls is routed
 * back into the methods of this class.
 */
public class Audio39502 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {
    /**
     * Passed to AudioLabels.getLabel when a share message would otherwise be empty; this class
     * only reads it, so it keeps its initial -1 here.
     */
    int currentTrackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Only touched in onStop, which cancels the task and drops the reference so a stopped activity
     * leaves no background reconciliation running.
     */
    private Audio39502.CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState while the
     * dialog shows and reapplied by a posted scrollTo in onPrepareDialog, so a rotation keeps the
     * reader's place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog displays; onPrepareDialog shows a section
     * only when its string is non-null and non-empty, and all of them travel through the saved
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched: set by the context menu's track info action, read by
     * onPrepareDialog to start the fetch, and cleared when results arrive or the fetch is
     * cancelled. Its presence in saved state makes onCreate treat track info as still pending.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * URI of a live stream whose metadata fetch returned null. isNewInfoUrl compares against it so
     * that stream is not queried again, and it is volatile because the task listener that writes
     * it may run off the main thread.
     */
    volatile String lastInfoHtml;
    /**
     * True when the track resources need expanding; then the playlist is loaded, expanded and
     * saved through the playlist manager service instead of being built in onCreate, and onRestart
     * and onStop act on it.
     */
    private boolean playlistExpandable;

    /**
     * Request to autoplay the first track once both a playlist and a bound service exist;
     * onServiceConnected and updateAdapter consume it and clear it whether or not playback starts.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance and reset in every onPause.
     */
    private boolean stateRetained;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending sound request.
     */
    private final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * The two pending fields carry a sound request across asynchronous dialogs and permission
     * prompts: type 1 is ringtone, 2 notification and 3 alarm, and the index is the track. -1
     * means nothing is pending, and every end of the flow resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    //global options
    private static boolean autoStart = true;
    /**
     * Shared across all instances; its only use here is deciding whether ads are enabled for this
     * activity.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Background colour of the lower control bar, set only when applyThemeColors receives a head
     * colour other than -1.
     */
    private int musicControlsColor;

    /**
     * Starts as STREAM and is replaced in onStart by the value stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, so a quick run of shuffle or repeat
     * changes replaces the text of the shown toast instead of queuing new ones.
     */
    private Toast toast = null;

    /**
     * Both colours are overwritten by applyThemeColors, which onCreate calls; accentColor tints
     * the main controls and tintColor the inactive shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Created with the activity on the main thread; task callbacks post dialog work through it so
     * dialogs are only touched on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means no autoplay. It is cleared after its first use even if nothing is played.
     */
    private int autoPlayTrack = -1;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private MetadataLoader trackInfoDialog;

    /**
     * serviceBound becomes true in the connection callback; serviceBinding is set before
     * bindService so a second onStart before the callback does not bind again, and both are reset
     * in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Receives the AudioService once bindService completes, refreshes the controls, and reconciles
     * this activity's playlist with the service's before consuming any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder exposes the service through serviceRef; the code below still checks for a
            // null service before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation so the seek bar, times and buttons reflect
            // the service's state as soon as it is known.
            updateControls();

            // When the service is paused on this playlist, the elapsed time starts blinking, the
            // same cue the Paused broadcast gives.
            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                // Three cases follow: the service has no tracks and is given this playlist; the
                // service holds the same playlist and its copy is adopted here, carrying its
                // current index and state; or it holds a different playlist and is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    // no service playlist - simply initialize it with the current album
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {

                    // take over the service's copy of this playlist
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // This is one of two places that consume a pending autoplay; updateAdapter is the
                // other. Whichever first sees both a playlist and a bound service takes it. As in
                // updateAdapter, the given track plays only when the service is stopped, or paused
                // on a different playlist.
                if (autoPlayTrack >= 0) {

                    // autoplay the given track
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        // Example: the service is paused on another playlist and AutoPlayTrack was
                        // 3, so track 3 starts; had it been paused on this same playlist, nothing
                        // would start.
                        playTrack(autoPlayTrack);
                    }
                    // Cleared even when nothing was played, so a later rebind cannot replay an old
                    // autoplay request.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {

                    // autoplay the first track (0)
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // update shuffle and repeat indicators
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            // called on unbind if the service is still connected
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder pattern as the audio service; cacheBound is only set here, in the
            // callback.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The service first runs mergeAndDelete with the shared cache file name and is then
            // set to this activity's own cache file name, in that order.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio39502_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the metadata loader reference along with the binding flag.
            trackInfoDialog = null;
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private String statusText;
    /**
     * Each tick flips currentTimeView between visible and invisible, so while playback is paused
     * the elapsed time blinks. It is started on Paused and stopped by stopTimeBlink, which also
     * leaves the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * These flags decide which context menu entries are added and whether their actions run; as
     * initialised, only sharing is on, and the ringtone entry also needs a phone.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean titleBlinkVisible = false;

    @Override
    protected final boolean isAdEnabled() {
        // Delegates to the shared helper with the key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39502_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app; the same manager registers and unregisters all
        // the receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39502_activity_title);

        // inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only need their click listener.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change,
        // which happens on every state broadcast here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // true if track info is shown or still being fetched
        boolean trackInfoPending;

        if (savedInstanceState != null) {

            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            // The saved key name differs from the field name; onSaveInstanceState writes the same
            // key, and both must change together.
            lastInfoHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplying the saved title keeps a custom status, such as an error message, across
            // recreation instead of the default text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING_KEY);
            refreshPending = savedInstanceState.getBoolean(REFRESH_PENDING_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so recreation after rotation does not trigger autoplay
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, this activity decides the playlist source itself; while it is
        // loading or expanding, the result will arrive by broadcast instead.
        if (!Audio39502_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39502_track_types, R.array.Audio39502_track_files);

            if (playlistExpandable) {

                // load the saved playlist (any age if track info is being restored)
                refreshPending = true;
                // Example: a fresh start with no track info pending passes DAY_IN_MILLISECS
                // (86400000); restoring with track info shown or pending passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DAY_IN_MILLISECS : 0L);
            }
            else {

                // build the playlist from the track resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The path must match the one expandPlaylist uses so both routes produce the same
                // playlist identity.
                builder.path = "Audio39502/playlist_342287_214224_39502";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio39502_track_files,
                        R.array.Audio39502_track_titles,
                        R.array.Audio39502_track_descriptions,
                        R.array.Audio39502_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from preferences so a rebuilt playlist starts with the user's last
                // shuffle and repeat choice.
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                // Attaches the adapter and may consume a pending autoplay if the service is
                // already bound.
                updateAdapter();
            }
        }
        else {

            // On recreation the expandable and refresh flags come from the bundle; only a fresh
            // start has to compute them.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39502_track_types,
                        R.array.Audio39502_track_files);
            }

            // Starts the refresh animation, or defers it until the options menu exists.
            if (Audio39502_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Makes the hardware volume keys adjust media volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 selects the accent colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected final void applyThemeColors(int headColor, int accentColor) {
        if (headColor != -1) {
            musicControlsColor = headColor;
            LinearLayout lowerToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (lowerToolbar != null) {
                lowerToolbar.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(accentColor);
    }
    
    /**
     * Resolves the accent and tint colours and applies them to every control bar view that exists,
     * skipping any view not in the layout.
     */
    private void applyThemeColors(int accentColor) {

        // apply new accent color to all views that might have changed
        
        if (accentColor == -1) {

            // default theme
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeResId));
            }
        }
        else {
            this.accentColor = accentColor;
        }

        // use the accent color for tinting grayscale images
        this.tintColor = this.accentColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {

            // tint using the tint color for this theme
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, themeResId), this.accentColor);
        }
        
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(this.accentColor);
        }
        
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(this.accentColor);
        }
        
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        // Shuffle and repeat take the tint here; updateShuffleIndicator and updateRepeatIndicator
        // later switch them to the accent colour when their mode is active.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(this.accentColor);
        }
        
    }

    /**
     * Lowercases the type name and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {

        super.onStart();

        // get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // bind audio service
        if (!serviceBound && !serviceBinding) {

            // start service if it does not exist and bind to it
            serviceBinding = true;

            Intent bindIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // register broadcast receiver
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

        // register broadcast receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // register broadcast receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39502.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39502.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39502.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before any service connection, so until onServiceConnected fires the controls show
        // the idle state.
        updateControls();

    }

    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
        
        	AdManager.refresh();
        
        	PlaylistStatus status = Audio39502_PlaylistManager.getStatus(this);
        	// EXPANDED restarts the expansion request; SAVED reloads the saved file if it is less
        	// than a day old.
        	if (status == PlaylistStatus.EXPANDED) {

        		// service is still expanding the playlist
        		expandPlaylist();
        	}
        	else if (status == PlaylistStatus.SAVED) {
        		loadPlaylist(DAY_IN_MILLISECS); //check for an up-to-date saved playlist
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

        // Persists the list scroll position, player state and current track before the activity
        // may be killed.
        savePlaybackState();

        stateRetained = false;
    }
    
    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {

        super.onStop();

        // save the playlist if it exists
        if (playlistExpandable) {
        	// Skipped while the manager is already saving or expanding, to avoid a second request
        	// for the same file.
        	if (!Audio39502_PlaylistManager.isSavingOrExpanding(this)) {
        		savePlaylist();
        	}
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind audio service
        if (serviceBound) {

            // Both flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // unregister broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister broadcast receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // unregister broadcast receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so updateControls and setTrackTitle look the views up again; a null titleView
        // also makes updateControls take the service's now-playing text.
        titleView = null;
        seekBar = null;

        // hide refresh button
        hideRefreshButton();

    }

    @Override
    protected void onDestroy() {

        // The info task is cancelled here rather than in onStop, so a fetch can finish across a
        // stop and start.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        // Stops the blink timer so its runnable no longer toggles the view after the activity is
        // gone.
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        stateRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Written only when a fetch is in flight; onCreate treats its presence as track info
        // pending.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise no offset is written and onCreate restores 0.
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

        outState.putBoolean(PROGRESS_PENDING_KEY, progressPending);
        outState.putBoolean(REFRESH_PENDING_KEY, refreshPending);

        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        outState.putString("StatusText", statusText);
        
    }
    
    private static final String PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_PENDING_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // do nothing
    }

    /**
     * Starts the manager's EXPAND action with the track resource ids and a destination file,
     * asking it to save after expanding, and starts the refresh animation. The PLAYLIST_EXPANDED
     * broadcast later installs the result.
     */
    private void expandPlaylist() {
        
        // start service
        Intent serviceIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39502.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio39502_PlaylistManager.class);
        
        // create a playlist with the desired modes
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio39502/playlist_342287_214224_39502";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        
        // The empty playlist with path, load mode, modes and owner is registered with the manager
        // before the service starts, so the manager's current playlist already carries these
        // settings.
        Audio39502_PlaylistManager.setCurrentPlaylist(builder.build());
        
        // track resources
        serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39502_track_files);
        serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39502_track_titles);
        serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39502_track_descriptions);
        serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39502_track_types);

        // destination file
        serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39502_playlist.json");
        serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
  
        startService(serviceIntent);
        
        // show the refresh icon and start animation
        showRefreshButton();
        
    }

    /**
     * Attaches an adapter on first use, or points the existing one at the current playlist, then
     * restores the saved scroll position and tries any pending autoplay.
     */
    private void updateAdapter() {

        if (recyclerView == null) {
            return;
        }
        else if (recyclerView.getAdapter() == null) {
            // attach an adapter to the view
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39502));
        }
        else {
            // update playlist on existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the prefs

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {

            // Uses the activity-private preferences written by savePlaybackState; 0 is the top of
            // the list when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);

            // scroll to the last saved list position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // if autoplay is pending, try again now that the adapter has been updated
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                // autoplay the given track

                Playlist servicePlaylist = audioService.getPlaylist();

                boolean playlistIsServicePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsServicePlaylist)) {

                    // start playing the given track
                    playTrack(autoPlayTrack);
                }

                // don't try again, even if we don't start playing
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {

                // autoplay the first track (0)

                Playlist servicePlaylist = audioService.getPlaylist();

                boolean playlistIsServicePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsServicePlaylist)) {

                    // start playing the first track
                    playTrack(0);
                }

                // don't try again, even if we don't start playing
                autoPlayPending = false;
            }
        }

    }

    @Override
    public final void onTrackClick(int index) {
    	if (index < 0) {
        	// invalid index
            return;
        }

        // start playing the selected track
        playTrack(index);

        getEventName();
        getString(R.string.Audio39502_activity_title);
        Analytics.trackEvent(getActivityType(), "Play", "Audio39502");
        
    }

    /**
     * Sets the current index on the local playlist first, so the list highlights the track even if
     * playback cannot start; then, when both the adapter item and the service exist, hands the
     * playlist to the service and sends a play intent for the index.
     */
    private void playTrack(int index) {

        if (playlist != null) {

            // update playlist to update position in list
            playlist.setCurrentIndex(index);
        }
        
        AudioItem item = null;
        
        // The item is looked up through the adapter, so an index the adapter cannot resolve sends
        // nothing to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        
        if (item != null && audioService != null) {

            // send current album to service for playback
            audioService.setPlaylist(playlist);
            // Resetting the start position and auto-resume makes the chosen track start from the
            // beginning.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // start playing album
            Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playTrackIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
            startService(playTrackIntent);

            // Forces updateControls to take the service's now-playing text for the new track.
            titleView = null;

            // If the connection dropped, the play intent itself is used to rebind; otherwise the
            // controls refresh at once.
            if (!serviceBound) {

                // bind to audio service
                serviceBinding = true;
                bindService(playTrackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean refreshPending;

    /**
     * Shared preferences file for shuffle and repeat modes, unlike getPreferences, which holds
     * this activity's list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator, persists
     * the name with a synchronous commit, and shows the message only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // persist preference
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on both playlists and reshuffles when it is SHUFFLE, then updates the
     * indicator, persists the choice and shows the optional message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode order, String message) {

        if (playlist != null) {
            
            playlist.shuffleMode = order;
            
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle (reshuffle) the tracks
            	playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = order;

            // When the service holds the same instance as the local playlist, it was shuffled just
            // above and hasSameOrder is true, so it is not shuffled a second time.
            if (order == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                // shuffle (reshuffle) the tracks
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(order);

        // persist preference
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", order.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * The stored name wins and defaults to OFF when nothing is stored; the fallback chain through
     * the playlist, the service and OFF only runs when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode result = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            result = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        
        if (result == null) {
            // use current mode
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
     * The stored preference wins, defaulting to SEQUENTIAL. Enum.valueOf throws
     * IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode result = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            result = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        if (result == null) {
            // use current mode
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
     * Records the first fully visible row, or 0 when no row is fully visible, plus the local
     * playlist's player state and current index, into activity-private preferences.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {

            int firstCompletelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstCompletelyVisiblePosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", firstCompletelyVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // create menu inflater
        MenuInflater inflater = getMenuInflater();

        // inflate the menu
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
            // remove share menu item
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when a refresh is pending; a progress request made before
        // the menu existed is replayed now through showRefreshButton.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshButton();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                MenuItem shuffleOn = shuffleModeMenu.findItem((this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            	if (shuffleOn != null) {
            		shuffleOn.setChecked(true);
            	}
        	}
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                
            	int id = R.id.repeat_mode_off;
            	
                switch (this.getRepeatMode()) {
                
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                
                MenuItem repeatMenuItem = repeatModeMenu.findItem(id);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
                
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = true;

        switch (item.getItemId()) {
        
        case R.id.share:
            
            // The message is built from the service's now-playing text plus the remote URI, else
            // from the local current item, else from the label fallback.
            String message = "";

            if (audioService != null && audioService.hasTrack()) {
                
                //get track title
            	String title = audioService.getNowPlayingText();
                
            	// A title equal to the no_track text is treated as no title, so the share text
            	// never says the user is listening to no track.
            	if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }

                // append the track's link
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += currentItem.uri;
                }
                
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = describeTrack(playlist.getCurrentItem());
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to, AudioLabels.getLabel(Audio39502.this, this.currentTrackIndex));
            }

            // create a share intent
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            
            // start the activity
            startActivity(intent);
            
            break;
            
        case R.id.goto_current_track:
            
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            
            break;
            
        case R.id.refresh:
            
            // save the current playback state
            savePlaybackState();
            
            // expand the playlist
            expandPlaylist();

            getEventName();
            getString(R.string.Audio39502_activity_title);
            Analytics.trackEvent(getActivityType(), "Refresh", "Audio39502");
            Analytics.trackEvent(getActivityType(), "Refresh", null);
            
            break;
            
        case R.id.repeat_mode_off:
            
            // set repeat mode to OFF
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                consumed = false;
            }
            
            break;
            
        case R.id.repeat_mode_all:
            
            // set repeat mode to ALL_TRACKS
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                consumed = false;
            }
            
            break;
         
        case R.id.repeat_mode_single:
            
            // set repeat mode to ONE_TRACK
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                consumed = false;
            }
            
            break;
            
        case R.id.shuffle_mode_on:
            
            // set shuffle mode to SHUFFLE
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            // Shuffle entries change the mode but still report not consumed, so the base class
            // also sees them.
            consumed = false;
            break;
            
        case R.id.shuffle_mode_off:
            
            // set shuffle mode to SEQUENTIAL
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumed = false;
            break;
            
        case R.id.stop:
            
            if (audioService != null) {
                // stop playback
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            
            break;
            
        default:
            consumed = false;
        }
        
        // The base class is only called when this switch did not consume the item, because ||
        // short-circuits.
        consumed = consumed || super.onOptionsItemSelected(item);

        return consumed;
        
    }

    /**
     * True when the service holds this playlist, whatever its play state; most receivers and
     * controls act only then.
     */
    private boolean isServicePlayingPlaylist() {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        
        // make sure that the item's position is valid (a playlist should be loaded for context menu to work)
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
        
            // get the selected item
            AudioItem item = playlist.getItem(itemIndex);
            
            if (item != null) {

                // set context menu's title to the name of the item
                menu.setHeaderTitle(item.title);
                
                // add Track Info menu item
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry needs both the feature flag and a device with a phone radio.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationEnabled) {
                // add Set As Notification Sound menu item
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmEnabled) {
                // add Set As Alarm Sound menu item
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareEnabled) {
                // add Share menu item
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
        
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        // -1 marks an entry not made by this menu, so it goes to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        
        int groupId = item.getGroupId();
        switch (groupId) {
        
        // Storing the item and showing the progress dialog hands off to onPrepareDialog, which
        // starts the fetch.
        case 6: // track info
            
            // get the selected item
            if (this.playlist != null) {
                AudioItem descItem = playlist.getItem(index);
                if (descItem != null) {
                    descItem.type.isLiveStream();
                    pendingItem = descItem;
                    showDialog(DESCRIPTION_DIALOG_ID);
                }
            }
            
            break;

        // The three sound actions share one flow: without the system write-settings grant, that
        // screen is requested first; with it, the flow moves on to the storage permission.
        case 1: // set as ringtone

            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(1, index);
                }
                else {
                    requestWriteSettingsPermission(1, index);
                }
            }

            break;

        case 2: // set as notification sound

            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(2, index);
                }
                else {
                    requestWriteSettingsPermission(2, index);
                }
            }

            break;

        case 3: // set as alarm sound

            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(3, index);
                }
                else {
                    requestWriteSettingsPermission(3, index);
                }
            }

            break;

        case 4: // share

            if (shareEnabled) {

                Intent shareIntent = null;

                if (this.playlist != null) {
                    AudioItem shareItem = this.playlist.getItem(index);
                    if (shareItem != null) {
                        String message = describeTrack(shareItem);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, AudioLabels.getLabel(this, this.currentTrackIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }

            break;
            
        // Builds a PendingIntent that makes AudioService play the track once its download
        // finishes, and queues the download at the front.
        case 11: // download and play
            
            if (this.playlist != null) {
                
                // get the item
                AudioItem downloadItem = playlist.getItem(index);
                if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                    
                    // Each PendingIntent gets its own request code from IdGenerator, because
                    // PendingIntents that differ only in extras are otherwise treated as the same
                    // and would overwrite one another.
                    int requestCode = IdGenerator.next();

                    Playlist currentPlaylist = playlist;

                    String title = downloadItem.title;
                    
                    //Autoplay intent
                    Intent autoplayIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
                    autoplayIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
                    autoplayIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        autoplayIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    autoplayIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39502_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        autoplayIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                    }

                    // playlist load intent
                    Intent loadIntent = Audio39502_PlaylistManager.createLoadIntent(this, "Audio39502_playlist.json");
                    // The nested load intent lets the service reload this playlist's saved file
                    // before playing.
                    autoplayIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    // a pending intent to play the selected track
                    PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                    
                    if (autoplayPendingIntent != null) {
                        
                        // With the cache service bound it is called directly; otherwise a DOWNLOAD
                        // intent carrying the same URI and PendingIntent starts the service.
                        if (audioCacheService != null) {
                            
                            // add the item to the front of the cache queue
                            audioCacheService.download(downloadItem.uri, false, true, autoplayPendingIntent);
                        }
                        else {
                            
                            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                            startService(intent);
                        }

                        getEventName();
                        getString(R.string.Audio39502_activity_title);
                        Analytics.trackEvent(getActivityType(), "Play", "Audio39502");

                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            
            break;
            
        case 12: // download
            
            if (this.playlist != null) {
                
                // get the item
                AudioItem downloadItem = playlist.getItem(index);
                // Only downloadable, non-live items are queued, matching the download-and-play
                // case.
                if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {

                    if (audioCacheService != null) {
                        audioCacheService.downloadUrl(downloadItem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", downloadItem.uri);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            
            break;
            
        case 13: // cancel download
            
            // Cancelling needs the bound service; without it the request is dropped.
            if (this.playlist != null && audioCacheService != null) {
                
                // get the item
                AudioItem downloadItem = playlist.getItem(index);
                if (downloadItem != null) {

                    // cancel the download
                    audioCacheService.cancelDownload(downloadItem.uri);
                }
            }
            
            break;
            
        case 14:
            
            playTrack(index);

            getEventName();
            getString(R.string.Audio39502_activity_title);
            Analytics.trackEvent(getActivityType(), "Play", "Audio39502");
            
            break;
            
        case 15:
            
            playTrack(index);

            getEventName();
            getString(R.string.Audio39502_activity_title);
            Analytics.trackEvent(getActivityType(), "Play", "Audio39502");
            
            break;
            
        // Pause, stop and reset act only when the service plays this playlist and the chosen row
        // is its current index.
        case 16:
            
            if (audioService != null && playlist != null) {

                // pause playback if this track is playing
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isCurrentTrack) {
                    
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // pause service playback
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

                }
            }
            
            break;
            
        case 17:
            
            if (audioService != null && playlist != null) {

                // stop playback if this track is playing
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isCurrentTrack) {
                    
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // stop service playback
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                }
            }
            
            break;
            
        // Resets saved progress to 0: for the current track it also seeks the service to 0; for
        // another track only the cached progress changes. The list refreshes in both cases.
        case 18:
            
            if (audioService != null && playlist != null) {

                boolean refreshAdapter = false;

                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isCurrentTrack) {
                    
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // reset service playback
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    }

                    refreshAdapter = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(index), 0);
                    refreshAdapter = true;
                }

                if (refreshAdapter) {
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
            }
            
            break;
            
        // Deletes the cached copy directly when bound, or by a DELETE intent to the cache service
        // otherwise.
        case 19: // delete downloaded file

            if (this.playlist != null) {
            
                // get the item
                AudioItem downloadItem = playlist.getItem(index);
                if (downloadItem != null) {
                	
                    if (audioCacheService != null) {
                    	audioCacheService.deleteCached(downloadItem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", downloadItem.uri);
                        startService(intent);
                    }
                }
            }
            
            break;
            
        default:
            return super.onContextItemSelected(item);
        }
        
        // Every handled group reports the item consumed, even when its feature flag blocked the
        // action.
        return true; //consumed
    
    }
    
    /**
     * Runs the storage permission step for setting a sound: requests it if missing, first showing
     * a rationale when the platform asks for one, and applies the sound at once when already
     * granted.
     */
    private void requestRingtonePermission(int type, int index) {

        pendingPermissionType = type; //remember the request type
        pendingTrackIndex = index; //remember the item index

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // show an explanation dialog asynchronously
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request file save permission
                                        ActivityCompat.requestPermissions(Audio39502.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // clear request
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // clear request
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // Uses the type as the request code for the same reason as the rationale path.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {

            // we already have write permission, so set the sound now
            switch (type) {

                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by the button constant it receives; a
     * back-press or outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {

        // create dialog builder
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        // create the dialog and display the message
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // we can now make the call
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                
                break;

            case 2:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // we can now make the call
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                
                break;

            case 3:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // we can now make the call
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        // Cleared on every path, whether granted, denied or unrelated, so a stale index never
        // carries into a later request.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Remembers the request and, after a confirmation, opens the system screen that lets this app
     * modify settings; onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {

        this.pendingPermissionType = type; //remember the request type
        this.pendingTrackIndex = index; //remember the item index

        // show an explanation dialog asynchronously
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                            
                                // open app write settings screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Scopes the settings screen to this app's own package.
                                intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // clear request
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // clear request
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 no separate grant exists, so writing settings is assumed allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        else {
            return Settings.System.canWrite(this);
        }
    }

    boolean showingTrackInfo;

    /**
     * False for null and for the stream already recorded as returning no metadata, so that stream
     * is not fetched again.
     */
    private boolean isNewInfoUrl(String url) {
        return url != null && !url.equals(lastInfoHtml);
    }

    /**
     * Called from a task listener; it clears the task state, then on the handler's thread swaps
     * the progress dialog for the info dialog filled from the item and any metadata.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        
        infoTask = null;
        pendingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public final void run() {

                    // invalidate the dialog
                    removeDialog(DESCRIPTION_DIALOG_ID);

                    // set trackInfoTitle
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        
                        String newLine = System.getProperty("line.separator");
                        
                        String metadataTitle = metadata.getSongTitle();
                        
                        // Example: item title "A" with song title "B" gives "A", a blank line,
                        // then "B"; an empty song title leaves just "A".
                        if (metadataTitle.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadataTitle;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        
                        // update trackInfoShoutcast
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so their sections stay hidden for every
                    // track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    
                    // show the dialog
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    // The event label records whether the URI is new or is the stored failed
                    // stream.
                    if (isNewInfoUrl(item.uri)) {
                        Analytics.trackEvent(getActivityType(), "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.trackEvent(getActivityType(), "Show Track Info", "Invalid 7.html");
                    }
                    
                }
                
            });
            
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
        case TRACK_INFO_DIALOG_ID:
            
            // inflate the dialog
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
            
            // make and return the dialog
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing the flag stops onSaveInstanceState from reopening the
                            // dialog after recreation.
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
        
        case DESCRIPTION_DIALOG_ID:
            
            // create the dialog and display it
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            
            // Cancelling the progress dialog stops the fetch and removes the dialog; without a
            // running task, nothing else happens.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        
                        removeDialog(DESCRIPTION_DIALOG_ID);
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
     * The ids select the dialog kind in onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int DESCRIPTION_DIALOG_ID = 3;

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == TRACK_INFO_DIALOG_ID) {

            if (showingTrackInfo && trackInfoView != null) {
                
                TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    
                    // Falls back to a fixed text when no title is known.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        t.setText(trackInfoTitle);
                    }
                    else {
                        t.setText(getString(R.string.track_has_no_title));
                    }
                    
                }
                
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                t = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section follows one rule: heading, divider and text are shown together when
                // the string is non-empty and hidden together otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    
                    // show the artist text
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                    
                }
                else {
                    
                    // hide the artist text
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                    
                }
                
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                t = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    
                    // show the album text
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                    
                }
                else {
                    
                    // hide the album text
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                    
                }
                
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                t = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    
                    // show the year text
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                    
                }
                else {
                    
                    // hide the year text
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    
                    // show the live stream (shoutcast) text
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                    
                }
                else {
                    
                    // hide the live stream (shoutcast) text
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                    
                }
                
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                t = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    
                    // show the description text
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        
                        t.setText(trackInfoDescription);
                        t.setVisibility(View.VISIBLE);
                        
                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            
                            // Posted so the scroll is applied after the text has been laid out;
                            // scrolling earlier could be clamped to a smaller height.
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
                    
                    // hide the description text
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                    
                }

            }
            
        }
        else if (dialogId == DESCRIPTION_DIALOG_ID) {
            
            final AudioItem item = this.pendingItem;
            
            // With no item the progress dialog is removed by a posted runnable, after the current
            // show finishes.
            if (item == null) {

                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DESCRIPTION_DIALOG_ID);
                        }
                    });
                }

                Analytics.trackEvent(getActivityType(), "Show Track Info", "Error (AudioItem null)");
                
            }
            else if (item.type.isLiveStream()) {

                // Live streams are queried for metadata from the server, unless the stream is
                // recorded as having returned none.
                String infoUrl = item.uri;
                
                if (isNewInfoUrl(infoUrl)) {

                    // get metadata from Shoutcast server
                    pendingItem = item;
                    
                    TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                        
                        @Override
                        public final void onTrackInfo(StreamMetadata metadata) {
                            // Recording the URI on a null result makes the next request skip
                            // straight to showing the item with empty metadata.
                            if (metadata == null) lastInfoHtml = item.uri;
                            showTrackInfo(item, metadata);
                        }
                        
                    };
                    
                    MetadataFetchTask fetchTask = new MetadataFetchTask(metadataListener);
                    infoTask = fetchTask;
                    fetchTask.execute(new String[]{item.uri});

                }
                else {
                    
                    // don't get metadata
                    showTrackInfo(item, StreamMetadata.empty());
                    
                }
            }
            else {

                // Non-live items read metadata from the asset or the local file; the listener only
                // forwards the result.
                pendingItem = item;
                
                TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                    
                    @Override
                    public final void onTrackInfo(StreamMetadata metadata) {
                        showTrackInfo(item, metadata);
                    }
                    
                };

                if (item.isAsset()) {
                    
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    infoTask = assetTask;
    
                    try {
                        
                        // get the file descriptor of the named asset
                        String resName = item.uri;
                        // Example: playlist folder "f" and URI "a.mp3" open asset "f/a.mp3"; an
                        // empty or null folder uses the URI alone.
                        String path = (playlist != null) ? playlist.folder : null;
                        if (path != null && !"".equals(path)) {
                            resName = path + "/" + resName;
                        }
                        
                        // openFd throws IOException for a missing or compressed asset; the catch
                        // clears the task state and removes the progress dialog.
                        AssetFileDescriptor afd = getAssets().openFd(resName);
    
                        // start task and update text view
                        assetTask.execute(new AssetFileDescriptor[]{afd});
    
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        
                        // invalidate the dialog
                        infoTask = null;
                        pendingItem = null;
                        
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DESCRIPTION_DIALOG_ID);
                                }
                            });
                        }
                        
                    }
                }
                else {
    
                    FileMetadataTask localTask = new FileMetadataTask(metadataListener);
                    infoTask = localTask;
    
                    // start task and update text view
                    localTask.execute(new String[]{item.uri});
                }
            }
            
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case WRITE_SETTINGS_REQUEST: {

                if (canWriteSettings()) {

                    // we can now make the call
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {

                    // clear request
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;

                }
                
            }

        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * A null TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE blocks
     * ringtones.
     */
    private boolean isPhone() {

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        
    }

    /**
     * Checks external storage, the playlist and the index, refuses live streams, and allows
     * ringtones only on phones; it then hands the item, folder and type to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {

        boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        
        if (storageMounted) {
            
            if (playlist != null) {

                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {

                        // show an error toast
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {

                        // set item as a sound (ringtone, notification, alarm)
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                    else {

                        // show an error toast
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    }
                }
                else {

                    // show an error toast
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {

                // show an error toast
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {

            // show an error toast
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the share text: the title with any album, artist and year in brackets, then the URI
     * for remote items, all wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {

            description = item.title;
            
            // Without a title the URI stands in, and the metadata and URI suffix are skipped so
            // the URI is not repeated.
            if (description == null || description.length() == 0) {

                // use the url as a description
                description = item.uri;
                if (description == null || description.length() == 0) {
                    description = "";
                }
            }
            else {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Example: title "T", album "Al", no artist, year "Y" gives "T (Al, Y)"; artist
                // "Ar" and year "Y" without album give "T (Ar, Y)".
                if (hasAlbum || hasArtist || hasYear) {

                    // append metadata missing from title
                    String newDescription;

                    newDescription = description + " (";

                    if (hasAlbum) {

                        // append album
                        newDescription += album;
                        if (hasArtist) {
                            newDescription += ", " + artist;
                        }

                        if (hasYear) {
                            newDescription += ", " + year;
                        }

                    }
                    else if (hasArtist) {

                        // append artist
                        newDescription += artist;

                        if (hasYear) {
                            newDescription += ", " + year;
                        }

                    }
                    else {

                        // append year
                        newDescription += year;
                    }

                    newDescription += ")";

                    // use new description
                    description = newDescription;
                }

                if (item.isRemote()) {

                    // append the link
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }
            }

        }

        description = getString(R.string.listening_to, description);

        return description;
    }
    
	@Override
	public void onClick(View v) {
		
		if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
            	
            	if (audioService != null) {

		            // send current album to service
		            audioService.setPlaylist(playlist);
		            audioService.startPosition = 0;

		            // start playing current track
		            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		            // Plays the local current index, or 0 when no playlist exists.
		            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
		            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
		            startService(playIntent);

		            getEventName();
		            getString(R.string.Audio39502_activity_title);
		            Analytics.trackEvent(getActivityType(), "Play", "Audio39502");
		            
            	}
            }
            else if (id == R.id.pause) {

                // tell the audio service to pause

                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {

                // tell the audio service to stop playing

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {

                // tell the audio service to play previous track
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {

                    // we're not playing - move to the previous track in the list
                    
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

                // tell the audio service to play next track
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {

                    // we're not playing - move to the next track in the list
                    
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

                // Toggles between SEQUENTIAL and SHUFFLE from the stored mode, with a toast naming
                // the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                    // set ShuffleMode to SHUFFLE
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {

                    // set ShuffleMode to SEQUENTIAL
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    // set RepeatMode to ONE_TRACK
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    // set RepeatMode to ALL_TRACKS
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    // set RepeatMode to OFF
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
	}

    /**
     * Before the options menu exists there is no item to animate, so the request is kept in
     * progressPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        
        // show the refresh progress, or remember to show it once the menu exists
        if (refreshMenuItem != null) {

            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
        
    }
    
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service when it plays this
     * playlist, or resets them to the idle state otherwise.
     */
    private void updateControls() {

        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isServicePlayingPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    
                	seekBar.setMax(audioService.getDuration());
                
                    // A title already set, such as an error message, is kept unless it is missing
                    // or is the no_track placeholder.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {

                        // use service status/title text
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                	
                    int currentSeekPosition = audioService.getPosition();
                    if (currentSeekPosition != -1) {
                    	seekBar.setProgress(currentSeekPosition);
                        setCurrentTime(TimeFormatter.format(currentSeekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                    	// Starts the once-a-second position updates, which repeat while the
                    	// service keeps playing.
                    	seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                	seekBar.setProgress(0);
                }

                // attach seek bar listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    
                	@Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the progress set by the code also fires this
                        // listener but has fromUser false.
                        if (fromUser && audioService != null) {

                            if (isServicePlayingPlaylist()) {
                                
                            	// update the audio track position
                                audioService.seekTo(progress);
                            }

                            // always update the controls to show the user's new position selection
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

                updatePlayPauseButtons(audioService.isPlaying());

            }
            else {

            	seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                
            	// notify the adapter to update the item icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
	                adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * 24 × 60 × 60 × 1000 milliseconds, the age limit passed to loadPlaylist.
     */
    private static final long DAY_IN_MILLISECS = 86400000L;

    /**
     * Asks the manager to load the saved playlist file; the result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        
        // start the service
        Intent startIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39502.PlaylistManager.action.LOAD", null, this, Audio39502_PlaylistManager.class);
        startIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39502_playlist.json");
        startIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        
        startService(startIntent);
    }

    private void savePlaylist() {
        
        // start the service
        Intent startIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39502.PlaylistManager.action.SAVE", null, this, Audio39502_PlaylistManager.class);
        startIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39502_playlist.json");
        
        // The playlist to write is handed to the manager before the SAVE intent is sent.
        Audio39502_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(startIntent);
    }

    /**
     * The pause button shows only while the service is playing this playlist; otherwise the play
     * button shows, so one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        
        playing = playing && isServicePlayingPlaylist();

        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null) {
        	playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
        	pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
        }
        
    }
    
    /**
     * Copies the service position to the seek bar and elapsed time, then schedules itself again
     * after a second while playback continues.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            
            if (audioService != null) {

                if (seekBar != null) {

                    int currentSeekPosition = audioService.getPosition();

                    if (currentSeekPosition != -1) {
                    	
                    	seekBar.setProgress(currentSeekPosition);
                    	setCurrentTime(TimeFormatter.format(currentSeekPosition));
                    } 
                    else {
                    	
                    	seekBar.setProgress(currentSeekPosition);
                    	setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // re-run in a second or so
                    	seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * SHUFFLE only recolours the current icon with the accent; every other mode restores the plain
     * shuffle icon with the dimmer tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Each repeat mode selects its icon and colour: OFF uses the tint, ONE_TRACK the single-repeat
     * icon in accent, and ALL_TRACKS the repeat icon in accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (imageView != null) {

            switch (mode) {

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    
                    //apply primary color
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

                    //then apply accent color
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }

    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String title) {
        
        if (title != null && title.length() > 0) {
            
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null) {
                toast.setText(title);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String trackTitle) {
        
        // Stored even when the view is missing, because onSaveInstanceState saves it and
        // updateControls compares against it.
        statusText = trackTitle;
        
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }
    
    // stop blinking the current time and leave it visible
    private void stopTimeBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // hand the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Callers pass the playlist field itself, so the equality test below compares the
        // service's copy with the new playlist.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.checkState();

                if (!servicePlaylist.isEqualTo(playlist)) {

                    // A service playing another playlist is left untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept if it still points at the playing item;
                    // otherwise the item is searched in the new playlist, first as an item, then
                    // by URI.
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

                    // Example: the service plays the item now at position 6 of the new list, so
                    // index 6 is selected; an item not found leaves the index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copies the service's state and hands the playlist over, resetting the start
                // position.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * Reconciles the cache service's records for every track with the files on disk and the
     * service's playback state, returning whether anything changed so onPostExecute can refresh
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {
        
    	Audio39502 activity;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            
            boolean changed = false;

            // With no playlist or no bound cache service, nothing runs and the result is false.
            if (activity.playlist == null || activity.audioCacheService == null) {
            } else {
                
                // With caching disabled, stillExists stays false, so every cached record is marked
                // not saved.
                boolean useExternalStorage = CacheSettings.isCacheEnabled();
                boolean clearQueue = CacheSettings.isAutoDownloadEnabled();
                
                if (activity.audioService != null) {
                    
                    boolean playlistServicePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in so no
                    // track matches it.
                    AudioItem serviceItem = playlistServicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        } else {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                
                                String uri = item.uri;
                                boolean same = item.isSameAs(serviceItem);
                                
                                if (activity.audioCacheService.containsItem(uri)) {
                                    
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                    // A cached record whose file is gone, or whose caching is
                                    // disabled, is marked not saved.
                                    if (cacheItem.cached) {
                                        
                                        boolean stillExists = useExternalStorage;
                                        if (stillExists) {
                                            stillExists = activity.audioCacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                        
                                        if (!stillExists) {
                                            activity.audioCacheService.setSaved(uri, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    
                                        boolean stillExists = useExternalStorage;
                                        if (stillExists) {
                                            stillExists = activity.audioCacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                        
                                        if (stillExists) {
                                            activity.audioCacheService.setSaved(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE); //no local copy
                                        }
                    
                                        changed = true;
                                        
                                    }
                                    
                                    CacheItem.CacheState currentState = cacheItem.state;
                                    // With auto-download on, queued downloadable tracks are
                                    // requested again.
                                    if (clearQueue && currentState == CacheItem.CacheState.QUEUED) {
                                        
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadUrl(item.uri);
                                        }
                                        
                                    } else if (currentState == CacheItem.CacheState.PLAYING
                                    			|| currentState == CacheItem.CacheState.STREAMING) {
                                        
                                        // A track still marked playing or streaming that the
                                        // service no longer plays is set to STOPPED.
                                        if (!playlistServicePlaying || !same) {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED); //no longer playing
                                            
                                            changed = true;
                                        }
                                    }
                                    
                                }
                    
                                // The service's current item is tagged STREAMING, PLAYING or
                                // PAUSED from the service's live state.
                                if (playlistServicePlaying) {
                                    
                                    // tag the service's current item as playing or paused
                                    if (same) {
                                        
                                        if (activity.audioService.isPlaying()) {
                                            if (activity.audioService.isStreaming()) {
                                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                            } else {
                                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                            }
                                            changed = true;
                                        } else if (activity.audioService.isPaused()) {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    
                    // Without a service only the file checks run; playback tags are left as they
                    // are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        } else {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                
                                String uri = item.uri;
                                if (activity.audioCacheService.containsItem(uri)) {
                                    
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                    if (cacheItem.cached) {
                                        
                                        boolean stillExists = useExternalStorage;
                                        if (stillExists) {
                                            stillExists = activity.audioCacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                        
                                        if (!stillExists) {
                                            activity.audioCacheService.setSaved(uri, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    
                                        boolean stillExists = useExternalStorage;
                                        if (stillExists) {
                                            stillExists = activity.audioCacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                        
                                        if (stillExists) {
                                            activity.audioCacheService.setSaved(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE); //no local copy
                                        }
                    
                                        changed = true;
                                    }
                                    
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);

        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            
            boolean changed = ((Boolean) result).booleanValue();
            
            // A cancelled task or no change leaves the list as it is.
            if (!isCancelled() && changed) {
                
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                
            }
            
        }
        
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Updates the controls from the service's broadcasts; every broadcast is ignored unless the
     * service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
    	public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
            	return;
            }
            
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                
            	String stateName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                
                // valueOf throws IllegalArgumentException for an unknown state name, and
                // NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
	                case Preparing:
	                    
	                    if (audioService != null) {
	                        setTrackTitle(audioService.getNowPlayingText());
	                    }
	                    
	                    updatePlayPauseButtons(true);
	                    stopTimeBlink();
	                    
	                    if (seekBar != null) {
	                    	seekBar.setProgress(0);
	                    }
	                    
	                    setCurrentTime("0:00");
	                    
	                    break;
	                    
	                // Resets the position and buttons, and blanks the title unless it already
	                // shows the no_track text.
	                case Stopped:
	                    
	                    if (seekBar == null) {
	                        seekBar = (SeekBar) findViewById(R.id.seekbar);
	                    }
	                    if (seekBar != null) {
	                    	seekBar.setProgress(0);
	                    }
	                    
	                    setCurrentTime("0:00");
	                    
	                    updatePlayPauseButtons(false);
	                    
	                    stopTimeBlink();
	                    
	                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                        setTrackTitle("");
	                    }
	                    
	                    break;
                    
	                case Playing:
                        // updateControls restarts the position updates and refreshes the title.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                        
	                case Paused:
                        // Paused shows the play button and starts the blinking elapsed time.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                }
                
            	// notify the adapter to update the item icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                	// The seek bar follows the service's reported position; before updateControls
                	// has found it, the update is skipped.
                	int seekPosition = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(seekPosition);
    				setCurrentTime(TimeFormatter.format(seekPosition));
    				
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            	String param = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
            	
                // An empty text shows no_track; while the service is stopped, a real text is
                // blanked unless the title already shows no_track, matching the Stopped case.
                if (param == null || param.length() == 0) {
                    param = getString(R.string.no_track);
                }
                else {
                
                	if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                			param = "";
                		}
                	}
                    
                }
                
                setTrackTitle(param);
                
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                
            	String param = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                
            	if (param != null) {
                	setTrackTitle(param);
                }
            }
        }
    
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    
	/**
	 * Applies the manager's results: installs a loaded or expanded playlist, falls back to
	 * expanding when nothing was loaded, and stops the refresh animation on completion or
	 * expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
		public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39502.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                
                // Computed before the playlist field is replaced, because it compares the service
                // with the old playlist.
                boolean reattachToPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                
                // update playlist
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();
                
                Playlist currentPlaylist = Audio39502_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    
                	// The stored modes override those saved in the file, so the user's current
                	// choice wins.
                	playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();
                    
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    //update saved playlist in case it changed
                    savePlaylist();
                    
                    // Hands the new playlist to the service when it had none or held the same one.
                    if (reattachToPlaylist) {
                        // reattach service to playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

            		updateControls();

                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
        			}
                }
                
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                
            	// With no usable saved playlist, it is rebuilt from the resources.
            	expandPlaylist();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39502.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                
            	// Same install steps as a load, minus the save, since the expand request already
            	// asked the manager to save.
            	boolean reattachToPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                
            	//update playlist
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();
                
                Playlist currentPlaylist = Audio39502_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();
                    
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    if (reattachToPlaylist) {
                        // reattach service to playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                
                // hide the refresh icon and stop animation
                hideRefreshButton();
                
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39502.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39502.PlaylistManager.broadcast.ERROR".equals(action)) {
                
            	String param = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (param != null) {
                    
                    // valueOf throws IllegalArgumentException for an unknown status name; only
                    // expansion errors change the interface.
                    PlaylistStatus status = PlaylistStatus.valueOf(param);
                    switch (status) {
                    
                    case ERROR_EXPANDING:
	                    // hide the refresh icon and stop animation
	                    hideRefreshButton();
	                    break;
                    
                    case ERROR_SAVING:
                        break;
                    
                    case ERROR_LOADING:
                        break;
                    }
                }
                
            }
        }
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }
	
}
