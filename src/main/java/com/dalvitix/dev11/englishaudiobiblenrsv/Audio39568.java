/*
 * An Android activity that shows one audio playlist with a transport bar (play, pause, previous,
 * next, shuffle, repeat and a seek bar) and controls playback through a bound AudioService and
 * downloads through a bound AudioCacheService. onStart binds both services and registers three
 * local broadcast receivers. From then on the player's broadcasts drive the seek bar, title and
 * buttons, and the playlist manager's broadcasts swap in a loaded or expanded playlist. The
 * playlist is either built directly from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio39568_PlaylistManager through service intents, with the results handed over
 * through its static last-playlist slot. Context menu choices are routed by group id to ringtone
 * setting (gated by two permission steps), sharing, a track info dialog and cache actions, while
 * shuffle and repeat modes persist in shared preferences and are pushed to both the local and the
 * service playlist.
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
 * Acts as the click listener for the transport buttons and as both PlaylistAdapter listeners:
 * onTrackClick receives row taps and onCreateTrackContextMenu builds each row's context menu.
 */
public class Audio39568 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener
{
    // Used to create analytics key
    private static final String ANALYTICS_NAME = "Audio";

    /**
     * Ids for the legacy managed dialogs. Showing DIALOG_LOADING_TRACK_INFO starts the metadata
     * fetch in onPrepareDialog, and the fetch result then shows DIALOG_VIEWING_TRACK_INFO.
     */
    private static final int DIALOG_VIEWING_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;
    /**
     * Request code used when opening the system write-settings screen; onActivityResult matches it
     * to resume a pending sound request.
     */
    private static final int RC_CHANGE_SYSTEM_SETTINGS = 50;

    private static boolean sAutoLoadEnabled = true;

    /**
     * Static, so every instance of this activity shares one helper; isAdEnabled queries it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Background color last applied to the controls bar by applyThemeColors; a value of -1 passed
     * there leaves the background untouched.
     */
    private int musicControlsColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found. It is saved
     * across recreation and compared with the no_track string to decide whether the service's
     * now-playing text may replace it.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can be null
     * before the first connection; nearly every use is null-checked.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when the cache connection binds. While it is null, the cache actions fall back to
     * starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All three receivers are registered with this manager in onStart and unregistered in onStop,
     * so broadcasts reach the activity only while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Inflated when the track info dialog is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // These instance values are saved/restored via a saved instance state
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, filled by loadTrackInfo; onPrepareDialog shows each section
     * only when its text is non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the loading dialog appears and cleared
     * when the result arrives or the fetch is cancelled; if it is restored non-null, onCreate
     * treats the info dialog as still showing.
     */
    AudioItem pendingAudioItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value gets empty metadata instead of a network fetch
     * (see isNewTrackInfo). It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastInvalidInfoUrl;
    /**
     * True when the resource arrays call for expansion by the playlist manager; only then is the
     * playlist loaded, saved on stop, re-synced on restart and refreshable from the menu.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays as soon as both the playlist and the service are available;
     * onCreate starts it false and both autoplay paths clear it after use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu applies it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; saved so that a recreated activity knows the
     * dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. onServiceConnected or the playlist manager may replace it with
     * another instance, so comparisons with the service use isSamePlaylist rather than reference
     * equality.
     */
    private Playlist playlist;
    private MetadataLoader audioCacheTask;
    /**
     * Views are looked up lazily and cached. onStop nulls seekBar and trackTitleView so the next
     * refresh finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 in the shown code. The share fallbacks pass it to AudioLabels.getLabel.
     */
    int currentTrackIndex = -1;
    /**
     * Pending sound kind (1 ringtone, 2 notification, 3 alarm) awaiting a permission step, or -1
     * when nothing is pending; the same number doubles as the storage permission request code.
     */
    private int pendingSetKind = -1;
    /**
     * Track index that goes with pendingSetKind; both are reset to -1 together on every completion
     * or refusal path.
     */
    private int pendingSetIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default tint for the controls until applyControlColors replaces it with a color from the
     * toolbar theme or from the caller.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean serviceBound = false;
    /**
     * Prevents a second bindService call while one is still pending. onStop clears it together
     * with serviceBound after unbinding, so the next onStart binds again.
     */
    private boolean serviceBindRequested = false;

    // Context menu options
    private boolean enableSetRingtone = false;
    private boolean enableSetNotificationSound = false;
    private boolean enableSetAlarmSound = false;
    private boolean enableShareInContextMenu = true;
    /**
     * Governs the share action in the options menu, separately from enableShareInContextMenu,
     * which governs the per-track context menu item.
     */
    private boolean shareOptionEnabled = true;

    /**
     * Blink phase: each timer tick shows the current-time view when this is true, hides it when
     * false, then flips the value.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created during field initialization on the thread that builds the activity; dialog updates
     * from the track info callbacks are posted through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // When set to -1, the autoplay feature is disabled. Otherwise,
    //  autoplay happens for the specified track index.
    private int autoPlayTrackIndex = -1;

    /**
     * On connection, the service's playlist is adopted when it describes the same list, so the
     * current index and player state match what is playing; otherwise this activity's playlist is
     * handed to the service. A pending autoplay then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            // The binder exposes the service through serviceRef; get() may yield null, which is
            // why the following steps test audioService before use.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so the seek bar reflects
            // whatever the service holds right now.
            refreshPlaybackUi();
            // A paused session of this playlist is signalled by blinking the current-time text.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTitleBlink();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that is null or has zero items counts as unset, and this
                // activity's playlist is given to the service instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // The service's instance replaces the local one so both share current
                        // index and state, and the adapter is repointed so its rows reflect it.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The playlist isn't set in the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A track requested through the AutoPlayTrack extra plays only when the service is
                // stopped, or paused on a different playlist; if the service is playing, or paused
                // on this playlist, the request is dropped. Either way the index is cleared so it
                // fires at most once.
                if (autoPlayTrackIndex >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Unlike refreshPlaylistView, this path plays track 0 without checking the
                    // service's state.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat indicators are redrawn from the saved preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            // On every connection the service is asked to merge and delete the file
            // "audio_cache.dat", and only then is "Audio39568_cache.dat" set as its current file.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio39568_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            // The metadata loader is dropped together with the cache service it belongs to.
            audioCacheTask = null;
        }
    };

    /**
     * BlinkTimer runs this runnable repeatedly while started. startTitleBlink starts it for paused
     * playback, and resetTitleBlink stops it and leaves the time visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Nothing blinks until setCurrentTime has looked up the view at least once.
            if (currentTimeView != null)
            {
                if (titleBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second. It reschedules itself only while isPlaying is true, so a
     * pause or stop ends the loop, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int progress = audioService.getPosition();
                // A position of -1 means the service has no position; the label then reads 0:00.
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else
                {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                // The qualified name is required because a field initializer cannot refer to the
                // field by its simple name inside its own initializer.
                if (audioService.isPlaying())
                    seekBar.postDelayed(Audio39568.this.progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected final boolean isAdEnabled()
    {
        // Ads are enabled or disabled through the shared helper, queried with the key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio39568_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores dialog and refresh state, reads the autoplay extra, and then
     * either builds the playlist from resources or leaves it to the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39568_activity_title);

        // The controls bar is a ViewStub inflated with the music_controls layout. NO_ID leaves the
        // inflated root with the id from its own layout file, and the stub is hidden if inflation
        // returns nothing.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached here because updatePlayPauseButtons toggles their
        // visibility so that only one of them shows at a time.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null)
            ib.setOnClickListener(this);
        // The layout must provide R.id.recycler, since the calls below do not check for null;
        // setHasFixedSize tells the RecyclerView that adapter changes do not resize it.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        boolean showTrackInfo;
        // The info dialog counts as showing if it was open or if a fetch was in flight
        // (pendingAudioItem restored), and either case sets the playlist max age below to zero.
        if (savedInstanceState != null)
        {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
                showTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", /*default*/0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title goes through setTrackTitle so the view shows it immediately and
            // statusText stays in step.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            showTrackInfo = false;

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so a recreated activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // If the manager is already loading or expanding, the playlist stays null here and arrives
        // later through PlaylistManagerReceiver.
        if (!Audio39568_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39568_track_types,
                    R.array.Audio39568_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) when no info dialog
                // is involved, and 0 when the activity is reopening with the dialog.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
            else
            {
                // A playlist that does not need expanding is built synchronously from the four
                // resource arrays, using the shuffle and repeat modes saved in preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio39568/playlist_342287_214224_39568";
                // addTracks returns the builder, so the following assignments configure the same
                // expander.
                Playlist.PlaylistExpander resources = expander.addTracks(this,
                        R.array.Audio39568_track_files,
                        R.array.Audio39568_track_titles,
                        R.array.Audio39568_track_descriptions,
                        R.array.Audio39568_track_types);
                resources.loadMode = Playlist.LoadMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh launch while the manager is busy, expandability is recomputed; after
            // recreation the restored value stands.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39568_track_types,
                        R.array.Audio39568_track_files);
            }
            // If the menu does not exist yet, showRefreshItem only records the request, and
            // onCreateOptionsMenu applies it later.
            if (Audio39568_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Create the ad
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 selects the toolbar theme's text color for the controls.
        applyControlColors(-1);
    }

    /**
     * A color of -1 means use the toolbar theme's text color, so a caller cannot request opaque
     * white, whose ARGB value is also -1. Play, pause, previous, next and the time and title texts
     * take the primary color; the shuffle and repeat indicators take the secondary one.
     */
    private void applyControlColors(int color)
    {
        if (color == -1)
        {
            // use the primary color
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeResId));
        }
        else
        {
            // use the color passed to us.
            primaryColor = color;
        }
        // The secondary color starts equal to the primary one and is derived from the theme color
        // and the primary color only when a toolbar theme exists.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, themeResId), primaryColor);
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    @Override
    protected final void applyThemeColors(int musicControlsColor,
                                        int pointOfInterestColor)
    {
        // The controls background changes only for a real color; the point-of-interest color
        // always goes to applyControlColors, where -1 again means the theme default.
        if (musicControlsColor != -1)
        {
            this.musicControlsColor = musicControlsColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.musicControlsColor);
        }
        applyControlColors(pointOfInterestColor);
    }

    /**
     * Lowercases ANALYTICS_NAME and appends "_event": "Audio" becomes "audio_event".
     */
    private static String getEventName()
    {
        return ANALYTICS_NAME.toLowerCase() + "_event";
    }

    /**
     * Binds the player with the START action and player type 0, binds the cache service, and
     * registers the receivers. The bind and request flags keep a repeated onStart from binding the
     * player twice before its connection callback arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache bind is skipped while the cache service is still bound.
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // onStop nulls each receiver after unregistering it, so each start registers exactly one
        // of each.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39568.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39568.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39568.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Refresh the playback state
        refreshPlaybackUi();
    }

    /**
     * On return from the stopped state, an expandable playlist is re-synced from the manager's
     * status: EXPANDED starts a fresh expansion, and SAVED reloads it with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio39568_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000L);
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
     * The scroll position and playback state are written on every pause, so they survive the
     * activity being killed afterwards.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * background work, unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable &&
                !Audio39568_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (playlistCacheTask != null)
        {
            playlistCacheTask.cancel(true/*mayInterruptIfRunning*/);
            playlistCacheTask = null;
        }

        // Clearing serviceBindRequested together with serviceBound lets the next onStart bind
        // again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // Dropping these views makes the next refreshPlaybackUi look them up again; a null
        // trackTitleView also lets it replace the title with the service's now-playing text.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Cancels any running info fetch and stops the blink timer so it cannot keep touching the
     * views after destruction.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true/*mayInterruptIfRunning*/);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag stays true from here until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info scroll offset is saved only while that
     * dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null)
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        outState.putString("LastBad7Html", lastInvalidInfoUrl);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager service to expand the playlist from the four resource arrays into
     * "Audio39568_playlist.json" and to save it afterwards. The result arrives as a
     * PLAYLIST_EXPANDED broadcast, and the refresh progress is shown meanwhile.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39568.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39568_PlaylistManager.class);
        // The builder gets only path and modes, no tracks; the built playlist is parked in the
        // manager's static slot for it to read.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio39568/playlist_342287_214224_39568";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio39568_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39568_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39568_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39568_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39568_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39568_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, scrolls back
     * to the row saved by savePlaybackState, and then runs any pending autoplay.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
            return;
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio39568));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // getPreferences is this activity's own preference file, unlike getPreferencesStore, which
        // holds the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null)
                playlistLayoutManager.scrollToPosition(listIndex);
        }
        // Autoplay runs either here or in onServiceConnected, whichever first finds both a
        // playlist and a service; both paths clear the request so it runs once. The rule matches:
        // play only if the service is stopped, or paused on a different playlist.
        if (playlist != null && audioService != null && autoPlayTrackIndex >= 0)
        {
            // We've been asked to start playing a specific track
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
            {
                playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending && playlist != null && audioService != null)
        {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
            {
                // Play the first track in the list.
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClick(int index)
    {
        // Negative indices are ignored and produce no analytics event.
        if (index < 0)
            return;
        playTrackAt(index);
        getEventName();
        getString(R.string.Audio39568_activity_title);
        Analytics.trackEvent(ANALYTICS_NAME, "Play", "Audio39568");
    }

    /**
     * Marks the index as current, then, if the adapter has an item there and the service is
     * connected, hands the playlist to the service and sends the play action with TRACK_INDEX.
     * Without a service, only the index changes.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // playlistView must already exist; the adapter may still be null, in which case nothing
        // plays.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem ae = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (ae != null && audioService != null)
        {
            // This playlist is now the current one
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes the next refreshPlaybackUi overwrite the title with
            // the service's now-playing text.
            trackTitleView = null;
            // If the connection has dropped, binding with the same intent reconnects, and
            // onServiceConnected refreshes the UI later.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Shared preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys.
     */
    private SharedPreferences getPreferencesStore()
    {
        return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, persists the
     * mode name under REPEAT_MODE and shows a toast only when one is given; the options menu
     * passes null, so no toast appears there.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum name is stored so getRepeatMode can restore it with valueOf; commit
                // writes it synchronously.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Shuffles the local playlist when switching to SHUFFLE. The service's playlist is reshuffled
     * only when it does not already have the same order as the local one, so a playlist whose
     * order already matches keeps it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Reads REPEAT_MODE, defaulting to "OFF". Enum valueOf throws IllegalArgumentException for an
     * unknown stored name, and the fallback chain through the playlist and the service runs only
     * when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode with key PLAYLIST_MODE and default SEQUENTIAL; example: with
     * nothing stored, "SEQUENTIAL" yields ShuffleMode.SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex, plus the playlist's player state name and
     * current index.
     */
    private void savePlaybackState()
    {
        if (playlistLayoutManager == null)
            return;
        int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION occurs, for example, with an empty list or a row taller than the screen; 0
        // then scrolls to the top.
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE/* activity specific */);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The share action is forced into the action bar with its icon, or removed. The refresh item
     * is kept only when needRefreshAction is set, and a progress request recorded earlier is
     * applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled)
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's createOptionsMenu produces the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
     * saved preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null)
        {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int selectedId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(selectedId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null)
        {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                // Any mode other than ONE_TRACK or ALL_TRACKS leaves the "off" entry checked.
                switch (mode)
                {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(selectedId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled return true here; all others, including the two shuffle entries, also
     * pass through super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Shows the no-current-track toast and does nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position before starting expansion, then logs two Refresh events, one
            // labelled with the activity id and one unlabelled.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio39568_activity_title);
                Analytics.trackEvent(ANALYTICS_NAME, "Refresh", "Audio39568");
                Analytics.trackEvent(ANALYTICS_NAME, "Refresh", null);
                handled = true;
                break;
            // Stop is sent as a service intent carrying the service's own stop action.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries act only when a playlist exists; otherwise they fall through to
            // super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                {
                    // Share text fallback chain. First, while the service plays, the now-playing
                    // text (unless it is the no-track text) plus a stream's address. Otherwise the
                    // selected track's text. If both are empty, the title from AudioLabels.
                    Intent shareIntent = null;
                    String text = "";
                    // The service path wins whenever it has a track, even when that track belongs
                    // to another playlist.
                    if (audioService != null && audioService.hasTrack())
                    {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0 &&
                                !nowPlaying.equals(getString(R.string.no_track)))
                        {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        // A remote item appends its uri after a space, giving the listening_to
                        // text around the now-playing text, then a space, then the uri.
                        if (nowPlayingItem != null && nowPlayingItem.isRemote())
                        {
                            if (text.length() > 0)
                                text = text + ' ';
                            text = text + nowPlayingItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    // When nothing is playing, the current playlist item's text is used; only a
                    // still empty result falls back to the AudioLabels title.
                    if (text.length() == 0)
                        text = getString(R.string.listening_to,
                                AudioLabels.getLabel(this, currentTrackIndex));
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(shareIntent);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * True when the service holds a playlist that isSamePlaylist with this one. Most
     * service-driven UI updates are gated on it, so playback of another list leaves this screen
     * alone.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Each item's id is the track index and its group id is the action: 6 track info, 1 ringtone,
     * 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int track)
    {
        // An invalid index leaves the menu with no header and no items.
        if (playlist == null || !playlist.isValidIndex(track))
            return;
        AudioItem ae = playlist.getItem(track);
        if (ae != null)
        {
            menu.setHeaderTitle(ae.title);
            // The info entry is offered only when the track's item exists.
            menu.add(6, track, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry also requires telephony (see isPhoneDevice).
        if (enableSetRingtone && isPhoneDevice())
            menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
        if (enableSetNotificationSound)
            menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
        if (enableSetAlarmSound)
            menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
        if (enableShareInContextMenu)
            menu.add(4, track, 0, R.string.audio_context_menu_share);
    }

    /**
     * Dispatches on group id with the track index from the item id. Every recognised group returns
     * true, even when its guard skipped the action; unknown groups and id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int track = item.getItemId();
        if (track == -1)
            return super.onContextItemSelected(item);
        // The group id identifies the context menu action
        switch (item.getGroupId())
        {
            // Groups 1 to 3 first need the system write-settings grant, then storage permission;
            // the storage step ends in setItemAsSound.
            case 1:
                if (enableSetRingtone)
                {
                    if (canWriteSettings())
                        requestStoragePermission(1, track);
                    else
                        requestWriteSettingsPermission(1, track);
                }
                break;
            case 2:
                if (enableSetNotificationSound)
                {
                    if (canWriteSettings())
                        requestStoragePermission(2, track);
                    else
                        requestWriteSettingsPermission(2, track);
                }
                break;
            case 3:
                if (enableSetAlarmSound)
                {
                    if (canWriteSettings())
                        requestStoragePermission(3, track);
                    else
                        requestWriteSettingsPermission(3, track);
                }
                break;
            case 4:
                // Builds the share text for this track rather than for whatever is playing.
                if (enableShareInContextMenu)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem ae = playlist.getItem(track);
                        if (ae != null)
                        {
                            String text = buildNowPlayingText(ae);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to,
                                        AudioLabels.getLabel(this, currentTrackIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 6:
                if (playlist != null)
                {
                    AudioItem ae = playlist.getItem(track);
                    if (ae != null)
                    {
                        ae.type.isLiveStream();
                        // The chosen item is stored before showing the dialog, because
                        // onPrepareDialog reads pendingAudioItem to start the fetch.
                        pendingAudioItem = ae;
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
                break;
            // Download, then play. A PendingIntent that plays this track through AudioService
            // (with playlist id, manager prefix, title and a nested PendingIntent that reloads the
            // saved playlist JSON) goes to the cache service, which is given autoplay true.
            case 11:
                if (playlist != null)
                {
                    AudioItem ae = playlist.getItem(track);
                    if (ae != null && ae.isDownloadable() && !ae.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator;
                        // PendingIntent matching ignores extras, so this keeps each one distinct
                        // from earlier ones.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = ae.title;
                        Intent autoplayIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoplayIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", track);
                        autoplayIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            autoplayIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        autoplayIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39568_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            autoplayIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", itemTitle);
                        Intent loadIntent = Audio39568_PlaylistManager.createLoadIntent(this, "Audio39568_playlist.json");
                        autoplayIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent,
                                        0/*flags*/));
                        PendingIntent playIntent = PendingIntent.getService(this,
                                requestCode, autoplayIntent, 0/*flags*/);
                        if (playIntent != null)
                        {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent carrying the same autoplay PendingIntent
                            // starts it.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(ae.uri, false/*showPlayer*/,
                                    true/*autoplay*/, playIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", ae.uri);
                                cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getString(R.string.Audio39568_activity_title);
                            Analytics.trackEvent(ANALYTICS_NAME, "Play", "Audio39568");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with autoplay off, using the same direct-or-intent fallback.
            case 12:
                if (playlist != null)
                {
                    AudioItem ae = playlist.getItem(track);
                    if (ae != null && ae.isDownloadable() && !ae.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadUrl(ae.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", ae.uri);
                            cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling a download requires the cache service to be bound; there is no intent
            // fallback.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem ae = playlist.getItem(track);
                    if (ae != null)
                        audioCacheService.cancelDownload(ae.uri);
                }
                break;
            // Groups 14 and 15 behave the same: play the track and log a Play event.
            case 14:
                playTrackAt(track);
                getEventName();
                getString(R.string.Audio39568_activity_title);
                Analytics.trackEvent(ANALYTICS_NAME, "Play", "Audio39568");
                break;
            case 15:
                playTrackAt(track);
                getEventName();
                getString(R.string.Audio39568_activity_title);
                Analytics.trackEvent(ANALYTICS_NAME, "Play", "Audio39568");
                break;
            // Pause is sent only when this track is the current one in the playlist the service is
            // playing.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(track))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(track))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            // Rewinds progress. For the track now playing in the service, it seeks to 0 and clears
            // its saved progress; for any other track, it clears only the saved progress, which
            // needs the cache service.
            case 18:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(track))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(track), 0);
                        handled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(track), 0);
                        handled = true;
                    }
                    // Rows are redrawn only when a reset actually happened.
                    if (handled)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file directly when the cache service is bound, or through a
            // DELETE intent otherwise.
            case 19:
                if (playlist != null)
                {
                    AudioItem ae = playlist.getItem(track);
                    if (ae != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(ae.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", ae.uri);
                            startService(cacheIntent);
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
     * Records the pending kind and index. If storage permission is missing, it either explains
     * first or requests directly, using the kind as request code; if permission is already
     * granted, it sets the sound now and clears the pending state.
     */
    private void requestStoragePermission(int soundKind, int track)
    {
        pendingSetKind = soundKind;
        pendingSetIndex = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The explanation dialog's OK button issues the actual permission request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingSetKind is read when the button is pressed, so
                                        // onRequestPermissionsResult receives the kind stored
                                        // above.
                                        ActivityCompat.requestPermissions(Audio39568.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSetKind);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, and any other button value, abandons the pending
                                        // request.
                                        pendingSetKind = -1;
                                        pendingSetIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingSetKind = -1;
                                pendingSetIndex = -1;
                            }
                        });
            }
            else
            {
                // The request code is the sound kind (1, 2 or 3), which onRequestPermissionsResult
                // maps back to a RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundKind);
            }
        }
        else
        {
            // Choose the proper type, using the soundKind.
            switch (soundKind)
            {
                // Maps kind to type: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM;
                // any other kind does nothing.
                case 1:
                    setItemAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSetKind = -1;
            pendingSetIndex = -1;
        }
    }

    /**
     * The same click handler serves both buttons, so handlers switch on the button value;
     * dismissing the dialog without a button calls the cancel handler.
     */
    private void showPermissionDialog(String prompt,
                                      DialogInterface.OnClickListener clickHandler,
                                      DialogInterface.OnCancelListener cancelHandler)
    {
        // AppCompat AlertDialog; the activity's theme styles it.
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 belong to the storage step. An empty grantResults array counts as
     * denied, and the pending request is cleared afterwards in every case, including codes passed
     * to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingSetIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingSetIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingSetIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSetKind = -1;
        pendingSetIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package;
     * onActivityResult continues the flow.
     */
    private void requestWriteSettingsPermission(int soundKind, final int track)
    {
        pendingSetKind = soundKind;
        pendingSetIndex = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                // The package uri scopes the settings screen to this app.
                                startActivityForResult(intent, RC_CHANGE_SYSTEM_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSetKind = -1;
                                pendingSetIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingSetKind = -1;
                        pendingSetIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) write-settings access needs no runtime grant, so the check returns true
     * there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Receives the fetch result, clears the task and pending item at once, then on the handler
     * dismisses the loading dialog, fills the info fields and shows the info dialog.
     */
    private void loadTrackInfo(final AudioItem ae, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null)
        {
            // Posting puts the dialog changes on the handler's thread whatever thread delivered
            // the callback.
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);

                    // No metadata, or the shared empty() value, shows only the track title and an
                    // empty stream section, which onPrepareDialog hides.
                    if (metadata == null || metadata == StreamMetadata.empty())
                    {
                        // No stream metadata available
                        trackInfoTitle = ae.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is added after a blank line: item "Track A" with
                        // song "Song X" gives "Track A", two line separators, then "Song X".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = ae.title +
                                lineSeparator + lineSeparator +
                                metadata.getSongTitle();
                        else
                            trackInfoTitle = ae.title;
                        // Five lines joined by the platform line separator: status online or
                        // offline, current and unique listeners, peak, maximum, and bitrate. Any
                        // non-zero status counts as online.
                        trackInfoShoutcast =
                                getString(metadata.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    // Artist, album and year are always blanked here, so those dialog sections
                    // stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ae.description;
                    // New info opens scrolled to the top; only a restored dialog reuses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_VIEWING_TRACK_INFO);
                    // The analytics label is "Valid 7.html" unless the uri equals the remembered
                    // invalid url.
                    if (isNewTrackInfo(ae.uri))
                    {
                        Analytics.trackEvent(ANALYTICS_NAME,
                                "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.trackEvent(ANALYTICS_NAME,
                                "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null uri or one equal to lastInvalidInfoUrl; true otherwise.
     */
    private boolean isNewTrackInfo(String filename)
    {
        return filename != null && !filename.equals(lastInvalidInfoUrl);
    }

    /**
     * Legacy managed dialogs are created once per id and reused until removeDialog;
     * onPrepareDialog refreshes their contents on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_VIEWING_TRACK_INFO:
                {
                    // The inflated view is kept so onPrepareDialog and onSaveInstanceState can
                    // reach its children.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    dialog = new AlertDialog.Builder(this).
                            setTitle(R.string.track_info_dialog_title).
                            setView(trackInfoView).
                            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which)
                                {
                                    // Closing by OK or by cancelling clears the flag, so a
                                    // recreated activity does not reopen the dialog.
                                    showingTrackInfo = false;
                                }
                            }).
                            setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            }).
                            create();
                }
                break;
            case DIALOG_LOADING_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the fetch and discards the dialog
                    // instance; with no fetch running, nothing is done.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingAudioItem = null;
                                removeDialog(DIALOG_LOADING_TRACK_INFO);
                            }
                        }
                    });
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog: for the info dialog it fills the sections, and
        // for the loading dialog it starts the fetch.
        if (id == DIALOG_VIEWING_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A missing or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown or hidden together
                // depending on whether its text is empty; the same pattern repeats for album,
                // year, stream info and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.
                                findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier could not reach the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_LOADING_TRACK_INFO)
        {
            // Chooses a fetcher by item type: live streams use MetadataFetchTask, assets use
            // AssetInfoTask, and anything else uses FileMetadataTask. Every path eventually calls
            // loadTrackInfo.
            final AudioItem ae = pendingAudioItem;
            if (ae != null)
            {
                if (ae.type.isLiveStream())
                {
                    // A stream whose uri matches the remembered invalid url skips the network and
                    // goes straight to empty metadata.
                    if (isNewTrackInfo(ae.uri))
                    {
                        pendingAudioItem = ae;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata)
                            {
                                loadTrackInfo(ae, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ae.uri});
                    }
                    else
                    {
                        loadTrackInfo(ae, StreamMetadata.empty());
                    }
                    return;
                }
                pendingAudioItem = ae;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamMetadata metadata)
                    {
                        loadTrackInfo(ae, metadata);
                    }
                };
                if (ae.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try
                    {
                        String filename = ae.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder is prepended to the asset name: folder "audio" and
                        // uri "a.mp3" open "audio/a.mp3".
                        if (folder != null && !"".equals(folder))
                            filename = folder + '/' + filename;
                        task.execute(getAssets().openFd(filename));
                    }
                    catch (IOException err)
                    {
                        // If the asset cannot be opened, the task state is cleared and empty
                        // metadata is shown through the handler.
                        err.printStackTrace();
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    loadTrackInfo(ae, StreamMetadata.empty());
                                }
                            });
                        }
                    }
                }
                else
                {
                    FileMetadataTask task = new FileMetadataTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{ae.uri});
                }
            }
            else
            {
                // With no pending item, the loading dialog is simply removed and an error event is
                // logged.
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    });
                }
                Analytics.trackEvent(ANALYTICS_NAME,
                    "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Back from the write-settings screen: without the grant, the pending request is dropped; with
     * it, and with a request still pending, the flow continues to the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == RC_CHANGE_SYSTEM_SETTINGS)
        {
            if (!canWriteSettings())
            {
                // Failed to get permission to write system settings.
                pendingSetKind = -1;
                pendingSetIndex = -1;
            }
            else if (pendingSetKind != -1 && pendingSetIndex != -1)
            {
                // We have write settings permission, so execute the set
                //  command.
                requestStoragePermission(pendingSetKind, pendingSetIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device without a TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * soundKind here is a RingtoneManager type, not the 1 to 3 kind. External storage must be
     * mounted, live streams are refused, and a ringtone is refused on non-phone devices; otherwise
     * SetRingtoneService receives the item, playlist folder and type.
     */
    private void setItemAsSound(int track, int soundKind)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(track) ?
                    playlist.getItem(track) : null;
                if (item != null)
                {
                    // Live streams have no file to install as a sound, so a toast names the
                    // refused sound type.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundKind)), Toast.LENGTH_LONG).show();
                    }
                    else if (isPhoneDevice() || soundKind != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE",
                                soundKind);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundKind)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name for the three RingtoneManager types and throws
     * IllegalArgumentException for any other value; every caller passes one of the three.
     */
    private String getSoundTypeName(int soundKind)
    {
        switch (soundKind)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundKind);
        }
    }

    /**
     * Formats a title with optional details in parentheses, then wraps the result in the
     * listening_to string. Title "Genesis 1", album "Old", no artist and year "2001" gives
     * "Genesis 1 (Old, 2001)"; artist and year without an album give "Title (Artist, Year)".
     */
    private String buildNowPlayingText(AudioItem ae)
    {
        String nowPlaying = "";
        if (ae != null)
        {
            String title = ae.title;
            if (title != null && title.length() > 0)
            {
                String album = ae.album;
                String artist = ae.artist;
                String year = ae.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlaying = title + " (";
                    if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasArtist)
                        {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    }
                    else if (hasYear)
                        nowPlaying += year;
                    nowPlaying += ')';
                }
                else
                    nowPlaying = title;
                // Remote items append their uri after a space, as the share path does.
                if (ae.isRemote())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += ' ';
                    nowPlaying += ae.uri;
                }
            }
            else
            {
                // Without a title, the item's uri is used as the text; with neither, the
                // listening_to string gets an empty argument.
                String filename = ae.uri;
                if (filename != null && filename.length() > 0)
                {
                    nowPlaying = ae.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Play hands the playlist to the service and starts its current index (0 with no playlist).
     * Previous and next go to the service while it plays this playlist; otherwise they only move
     * the local index and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Set the playlist for the audio service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // The current index may be -1 when no track has been selected; it is passed on
                    // unchanged.
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio39568_activity_title);
                    Analytics.trackEvent(ANALYTICS_NAME, "Play", "Audio39568");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // Goes to the service only when it is playing this playlist; otherwise the step
                // stays local and starts no playback.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode and announces the
                // new state with a toast.
                Playlist.ShuffleMode newMode = null;
                int msgResId = 0;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    msgResId = R.string.audio_shuffle_is_on;
                }
                else
                {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msgResId = R.string.audio_shuffle_is_off;
                }
                setShuffleMode(newMode, getString(msgResId));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a mode outside these
                // three returns without changes.
                Playlist.RepeatMode current = getRepeatMode();
                Playlist.RepeatMode next;
                int msgResId = 0;
                switch (current)
                {
                    case OFF:
                        next = Playlist.RepeatMode.ONE_TRACK;
                        msgResId = R.string.repeating_current_song;
                        break;
                    case ONE_TRACK:
                        next = Playlist.RepeatMode.ALL_TRACKS;
                        msgResId = R.string.repeating_all_songs;
                        break;
                    case ALL_TRACKS:
                        next = Playlist.RepeatMode.OFF;
                        msgResId = R.string.repeat_is_off;
                        break;
                    default:
                        return;
                }
                setRepeatMode(next, getString(msgResId));
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows its progress. With no item yet, the request
     * is remembered for onCreateOptionsMenu.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the progress and also drops any remembered request.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call. The bar is live only while the service plays this
     * playlist; otherwise every control is reset to the no-track state and the rows are redrawn.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service's text only when the view was
                    // dropped, nothing was set yet, or the title still reads no_track, so an error
                    // or status message set from a broadcast survives.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    // An unknown position (-1) shows as 0 and 0:00; an unknown duration also shows
                    // 0:00.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    // The per-second updater starts only while playing; it stops itself once
                    // playback ends.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L/*millisec*/);
                    }
                }
                else
                    seekBar.setProgress(0);
                // The listener is replaced on each refresh. Only user drags seek, and only while
                // this playlist is playing; the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seek, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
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
            else
            {
                // The disabled state also stops the blink so the time text stays visible.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load "Audio39568_playlist.json" if it is no older than the given age;
     * the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxDownloadAgeMillis)
    {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39568.PlaylistManager.action.LOAD", null,
                this, Audio39568_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39568_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxDownloadAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39568.PlaylistManager.action.SAVE", null,
                this, Audio39568_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39568_playlist.json");
        // The intent carries only the file name, so the playlist to save is parked in the
        // manager's static slot before the service starts.
        Audio39568_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only when playing is true and the service is playing this playlist;
     * otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = false;
        if (playing)
            isPlaying = isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is current and tints it with the primary color; every other
     * mode resets the shuffle icon and uses the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
     * told apart by secondary versus primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    // The final tint is primaryColor, set by the next call.
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick taps replace the text rather than queuing several messages;
     * empty or null text shows nothing.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Lazy lookup; the setter does nothing if the view is not in the layout.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and comparisons
     * stay correct.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Only acts once currentTimeView has been looked up.
     */
    private void resetTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with the cache service bound, a non-empty name, and an existing file at the path
     * the service reports.
     */
    private boolean isCacheFilePresent(String audioFile)
    {
        return audioCacheService != null && audioFile != null && audioFile.length() > 0 &&
                new File(audioCacheService.getFilePath(audioFile)).exists();
    }

    /**
     * Unlike refreshPlaybackUi, this keeps the existing seek bar reference if one is cached.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void startTitleBlink()
    {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands the given playlist to the audio service. When the service holds a different
        // instance of the same list, the current track is carried over: the service's index if its
        // item still matches what is playing, otherwise the now-playing item found by identity,
        // then by uri. A service playlist for a different list makes the method return without
        // handing anything over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Called before the comparison; its effect is defined in Playlist.
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Example: service index 3 whose item matches the current item is reused as
                    // is; a mismatch triggers the search in newPlaylist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null)
                        {
                            index = newPlaylist.indexOf(nowPlaying);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(nowPlaying.uri);
                        }
                        else
                            index = -1;
                    }
                    // A failed search (-1) or an out-of-range index leaves newPlaylist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied so saved state and row rendering reflect actual
                // playback.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Both indicators are redrawn from the saved preferences rather than from the playlist
     * objects.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected final String getActivityType()
    {
        return ANALYTICS_NAME;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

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
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's last playlist with
     * the saved modes and sync it with the service; LOADED also saves it and refreshes the
     * playback UI, and EXPANDED hides the progress. NOT_LOADED falls back to expansion, and ERROR
     * hides the progress only for expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39568.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or is playing the same list as the old local one.
                boolean updateService = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist lastPlaylist = Audio39568_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null)
                {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // After getting a new playlist, save it
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39568.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist lastPlaylist = Audio39568_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null)
                {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved playlist, the list is expanded from resources, and the manager
                // saves it afterwards.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39568.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String value = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    // Enum valueOf throws IllegalArgumentException for a status name it does not
                    // know.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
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

    /**
     * Mirrors the player's broadcasts into the controls, but ignores every broadcast while the
     * service is not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                // A missing state extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing already shows the pause button and resets the time, before audio
                    // starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped blanks the title unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so per-track state icons follow.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    // Text that arrives while the service is stopped is blanked unless the title
                    // reads no_track; empty or missing text becomes the no_track string.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                    text = getString(R.string.no_track);
                setTrackTitle(text);
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    // Brings the cache state of the playlist's tracks in line with the files and the player
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Everything is read through this reference, so it must be set before execute;
         * doInBackground reads activity fields from the worker thread.
         */
        Audio39568 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean found = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // With verification off, isCacheFilePresent is never consulted, so every entry
                // marked cached is marked unsaved and downloaded entries drop to NONE.
                boolean verifyCache = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlayingTrack = playingPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    found = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem ae = activity.playlist.getItem(i);
                        if (ae != null)
                        {
                            String filename = ae.uri;
                            boolean isNowPlaying = ae.isSameAs(nowPlayingTrack);
                            if (activity.audioCacheService.containsItem(filename))
                            {
                                CacheItem item = activity.audioCacheService.getCacheItem(filename);
                                // A cached entry whose file is missing (or is not checked) is
                                // marked unsaved.
                                if (item.cached)
                                {
                                    if (!(verifyCache && activity.isCacheFilePresent(item.fileName)))
                                    {
                                        // File was cached, but now it's not... fix it
                                        activity.audioCacheService.setSaved(filename, false);
                                        found = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download becomes saved if its file exists,
                                    // otherwise its state resets to NONE; either way the rows need
                                    // redrawing.
                                    if (verifyCache && activity.isCacheFilePresent(item.fileName))
                                    {
                                        activity.audioCacheService.setSaved(filename, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(filename,
                                                CacheItem.CacheState.NONE);
                                    }
                                    found = true;
                                }
                                CacheItem.CacheState status = item.state;
                                // Queued downloads restart only when auto-download is on, and
                                // never for non-downloadable items or live streams.
                                if (resumeQueued && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (ae.isDownloadable() && !ae.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadUrl(ae.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!playingPlaylist || !isNowPlaying))
                                {
                                    // An entry still marked PLAYING or STREAMING whose track is
                                    // not now playing is reset to STOPPED.
                                    activity.audioCacheService.setState(filename,
                                            CacheItem.CacheState.STOPPED);
                                    found = true;
                                }
                            }
                            // The now-playing entry becomes STREAMING or PLAYING while playing,
                            // PAUSED while paused; in any other state it is skipped without
                            // setting found.
                            if (playingPlaylist && isNowPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(
                                                filename, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(
                                                filename, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    activity.audioCacheService.setState(
                                            filename, CacheItem.CacheState.PAUSED);
                                }
                                found = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player connection, only the saved and downloaded states are
                    // reconciled, with the same file checks.
                    int size = activity.playlist.size();
                    found = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem ae = activity.playlist.getItem(i);
                        if (ae != null)
                        {
                            String filename = ae.uri;
                            if (activity.audioCacheService.containsItem(filename))
                            {
                                CacheItem item = activity.audioCacheService.getCacheItem(filename);
                                if (item.cached)
                                {
                                    if (verifyCache && activity.isCacheFilePresent(item.fileName))
                                        continue;
                                    // File was cached, but now it's not... fix it
                                    activity.audioCacheService.setSaved(filename, false);
                                }
                                else
                                {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (verifyCache && activity.isCacheFilePresent(item.fileName))
                                    {
                                        activity.audioCacheService.setSaved(filename, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(filename,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                found = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService acService = activity.audioCacheService;
            }
            return new Boolean(found);
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean needToRefresh = (Boolean)result;
            if (!isCancelled() && needToRefresh && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
