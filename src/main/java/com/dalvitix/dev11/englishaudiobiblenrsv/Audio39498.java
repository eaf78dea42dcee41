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
import android.graphics.drawable.Drawable;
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

import com.dalvitix.dev11.englishaudiobiblenrsv.CacheItem.CacheState;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.AdvanceReason;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.RepeatMode;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/** Display an audio player with a playlist. */
public class Audio39498 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
            PlaylistAdapter.TrackClickListener {

    /**
     * Process-local broadcast hub, obtained in onCreate before onStart uses it to register the
     * three receivers and onStop uses it to unregister them; receivers registered here get only
     * broadcasts sent through the same LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected final boolean isAdEnabled() {
        // Delegates to the shared static adHelper, passing this activity and a fixed key string;
        // the result decides whether the base activity shows ads for this screen.
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a string array resource, so changing it needs no
        // code change here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39498_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set only by the two-argument applyThemeColors when it is given a colour other than -1, and
     * then painted behind the music controls bar.
     */
    private int toolbarBackgroundColor;
    /**
     * Copy of the last text passed to setTrackTitle. It is saved in the instance state, and
     * comparing it with the no_track string decides whether updatePlaybackUi and the Stopped
     * handler may replace or blank the title.
     */
    private String statusText;

    /**
     * Taken from the binder in playerConnection; null before the first connection and after
     * onDestroy, which is why almost every use first checks it.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Taken from the binder in cacheConnection. When it is null, the download and delete paths in
     * onContextItemSelected fall back to sending intents to AudioCacheService instead of calling
     * it directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * Created and registered in onStart and unregistered and set to null in onStop; null therefore
     * means not registered, which keeps onStart from registering a receiver twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Cancelled and cleared in onStop so a sweep over the cache cannot post results to a stopped
     * screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; the string value, not the constant
     * name, is what the Bundle stores, so a write and its read must use the same constant.
     */
    private static final String STATE_GETTING_TACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track info dialog; saved in the Bundle, reapplied
     * by a posted scrollTo in onPrepareDialog, and reset to 0 whenever showTrackInfo shows new
     * details.
     */
    int trackInfoScrollY; // package

    /**
     * Text shown in the track info dialog. showTrackInfo fills these and sets artist, album and
     * year to empty strings, so those sections stay hidden unless a restored Bundle brought other
     * values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null while the progress dialog is working. It is
     * stored in the Bundle, and on restore onCreate counts it as showing track info.
     */
    AudioItem pendingItem; // package
    /**
     * Background fetch of track details; cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask metadataTask; // package
    /**
     * URI of the last live stream whose fetch returned null metadata; isNewTrackInfoSource
     * compares against it so that stream is not fetched again. It is written from a task listener
     * and read on the main thread, and volatile makes each write visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist goes through the playlist manager rather than being built in onCreate;
     * it gates the save in onStop, the reload in onRestart and, through needRefreshAction, the
     * refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate; while it is true, refreshPlaylistAdapter or onServiceConnected
     * starts track 0 and then clears it.
     */
    private boolean pendingScrollToCurrent;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action found in onCreateOptionsMenu; null until the menu exists or when the menu
     * drops the refresh item, in which case startRefreshIndicator only records
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner that was requested before the menu existed; onCreateOptionsMenu
     * starts it once refreshMenuItem is found. It is saved in the Bundle so a rotation mid-refresh
     * keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; onPrepareDialog does nothing for
     * that dialog when it is false, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo; // package

    /**
     * The playlist shown in the list. PlaylistManagerReceiver replaces it with the manager's copy,
     * and onServiceConnected replaces it with the service's own instance when both describe the
     * same playlist, so both sides then share one object.
     */
    private Playlist playlist;
    private MetadataLoader metadataRequest;

    /**
     * View lookups are cached lazily. onStop sets seekBar and trackTitleView to null, so later
     * updates search again, and a null trackTitleView also lets updatePlaybackUi rewrite the
     * title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Only one of these two is visible at a time; setPlayPauseVisible switches them, and each is
     * looked up lazily because the controls come from an inflated ViewStub.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index passed to AudioLabels.getLabel when no other share text can be built; starts at -1.
     */
    int currentPosition = -1; // package

    /**
     * Intent extra keys. The auto-play index is read only on a fresh start, and the last two are
     * used as SharedPreferences keys by saveListPosition.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_CURRENT_PLAYER_STATE = "playerState";
    private static final String EXTRA_CURRENT_TRACK = "currentTrack";

    /**
     * A ringtone request waiting on a permission dialog, the storage permission prompt or the
     * system write settings screen. Type 1, 2 or 3 selects ringtone, notification or alarm and
     * doubles as the permission request code; -1 in either field means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated taps replace its text instead of queueing
     * new toasts.
     */
    private Toast toast = null;

    /**
     * Foreground tints for the control icons and texts; applyThemeColors overwrites both from the
     * theme or from its caller.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * bindRequested is set as soon as bindService is called and serviceBound only once
     * onServiceConnected runs; onStart checks both so a bind still in flight is not repeated.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for context menu entries and their handlers; of these only share starts enabled, so
     * the ringtone, notification and alarm entries are not offered unless a flag is changed.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the share item is pinned to the toolbar with an icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionVisible = true;
    /**
     * Phase of the current-time blink; each blinker tick applies it and then flips it.
     */
    private boolean statusBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here from task callbacks
     * run on the main thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from EXTRA_AUTO_PLAY_TRACK, or -1. It waits until both playlist and service
     * exist and is reset to -1 after the first attempt, whether or not the track was started.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which uses it to register the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        int titleResId = R.string.Audio39498_activity_title;
        setActivityTitle(titleResId);

        // inflate the playback controls

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls live in a ViewStub. View.NO_ID as the inflated id leaves the inflated root
        // with the id its own layout gives it; if inflation yields nothing, the stub is hidden.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The activity is the click listener for all six controls, and onClick tells them apart by
        // view id; any control missing from the layout is skipped.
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

        // The layout must contain R.id.recycler, because this call and later adapter calls have no
        // null check. setHasFixedSize tells the RecyclerView that item changes do not alter its
        // own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restore shared instance state

        boolean restoredShowingTrackInfo = false;
        // Restores the state written by onSaveInstanceState. A saved pendingItem means a details
        // fetch was in progress, so it counts as showing track info; that choice later sets the
        // playlist load age to 0.
        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoredShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            AudioItem pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TACK_INFO);
            if (pendingItem != null) {
                restoredShowingTrackInfo = true;
                this.pendingItem = pendingItem;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Shows the restored status text at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the refresh spinner request and the refresh menu flag so
            // onCreateOptionsMenu rebuilds the same menu as before recreation.
            startProgressWhenReady =
                savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction =
                savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable =
                savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
        }

        // Extra containing integer index of track that should automatically be played
        Intent intent = getIntent();
        // Read only on a fresh start; after recreation savedInstanceState is non-null, so a
        // rotation does not start the requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        pendingScrollToCurrent = false;
        // If the manager is already loading or expanding, a second request is not sent; the result
        // will come back through PlaylistManagerReceiver once onStart registers it.
        boolean managed = Audio39498_PlaylistManager.isLoadingOrExpanding(this);
        if (!managed) {
            // Expandable playlists are loaded by the manager service. The maximum age is 0 when
            // track info was being shown and otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, and
            // the manager's answer arrives as a broadcast.
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio39498_track_types, R.array.Audio39498_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0;
                if (!restoredShowingTrackInfo) {
                    maxAgeMillis = 24 * 60 * 60 * 1000; // Age in milliseconds after which playlist expires
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Playlists that are not expandable are built here from the four resource arrays,
                // with the stored shuffle and repeat modes, and handed straight to the adapter
                // without going through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio39498/playlist_342287_214224_39498";
                expander = expander.addTracks(this, R.array.Audio39498_track_files, R.array.Audio39498_track_titles, R.array.Audio39498_track_descriptions, R.array.Audio39498_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are worked out again; after recreation they already came
            // from the Bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39498_track_types, R.array.Audio39498_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner when an expansion is already running; if the menu does not exist
            // yet, startRefreshIndicator only records the request.
            if (Audio39498_PlaylistManager.isExpanding(this)) {
                // we're in the middle of expanding the playlist
                startRefreshIndicator();
            }
        }

        // Set volume to always adjust media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show ads
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation gives one of the Surface rotation constants.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its colours from the toolbar theme.
        applyThemeColors(-1);

    }

    private void applyThemeColors(int primaryColor)
    {
        // -1 is a sentinel: any other value becomes the primary tint, while -1 makes the primary
        // colour the text colour of the toolbar theme; if the theme attribute is missing, the
        // earlier primaryColor is kept.
        if (primaryColor != -1) {
            this.primaryColor = primaryColor;
        } else {
            int controlBackgroundTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (controlBackgroundTheme != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, controlBackgroundTheme));
            }
        }
        // The secondary tint starts equal to the primary and is then derived from the toolbar
        // theme and the primary, so without a toolbar theme both icon tints match.
        this.secondaryColor = this.primaryColor;
        int controlBackgroundTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (controlBackgroundTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, controlBackgroundTheme), this.primaryColor);
        }
        // SRC_IN keeps each icon's shape and replaces its colour with the tint. Shuffle and repeat
        // get the secondary colour here, and updateShuffleIcon and updateRepeatIcon switch them to
        // the primary when their mode is on.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected final void applyThemeColors(int primaryColor, int secondaryColor) {
        // The arguments change roles: the first is the background colour of the controls bar and
        // the second becomes the foreground tint handed to the one-argument overload. For example,
        // (dark, light) paints the bar dark and tints the icons light.
        if (primaryColor != -1) {
            toolbarBackgroundColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    private static String getEventName() {
        // Lower-casing "Audio" gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a change to the player preference is picked up after returning
        // to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start with a START action and player type 0. BIND_AUTO_CREATE creates the
        // service if needed, and the reference arrives later in
        // playerConnection.onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start unless a connection is already recorded;
        // cacheConnection sets cacheBound and audioCacheService when it connects.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Subscribes to five playback broadcasts: state, now-playing text, position, track change
        // and error. AudioServiceReceiver ignores all of them while another playlist is loaded in
        // the service.
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Subscribes to the two SetRingtoneService outcomes, set and error.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Subscribes to the playlist manager's loaded, not loaded, saved, expanded and error
        // broadcasts; PlaylistManagerReceiver picks up playlists that were loaded or expanded
        // while the screen was starting.
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39498.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39498.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39498.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the service connects on a fresh start; with audioService null it shows the
        // idle state (disabled seek bar, zero times, no_track title), and onServiceConnected calls
        // it again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on restart. EXPANDED starts a new expansion
        // and SAVED reloads with a 24-hour maximum age; other statuses leave the playlist as it
        // is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio39498_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000; // Age in milliseconds after which playlist expires
                loadPlaylist(maxAgeMillis);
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first fully visible row and the playlist state so refreshPlaylistAdapter can
        // scroll back to the same row later.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // show ads
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the manager-backed playlist unless the manager is already saving or expanding;
        // expandPlaylist asks the manager to save after expanding.
        if (playlistExpandable && !Audio39498_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the cache sweep between tracks and keeps onPostExecute from refreshing
        // the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and set to null, which is what lets onStart register a
        // fresh one.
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

        // Drops the cached views so later updates look them up again; a null seekBar also ends the
        // progressUpdater loop on its next run.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears startProgressWhenReady, so a refresh still running is
        // not shown again unless onCreate or a PlaylistManagerReceiver step requests it.
        stopRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        // A running details fetch is cancelled so its listener does not post dialog work for a
        // destroyed activity.
        if (metadataTask != null){
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        // Stops the blink timer so its runnable no longer toggles the time view.
        statusBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch is in progress; onCreate treats its presence as
        // showing track info.
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TACK_INFO, pendingItem);
        }

        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is read from the live dialog view only while the dialog is showing; otherwise
        // the last stored trackInfoScrollY is not written to the Bundle.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions, set and error, which follow
     * the service started by setRingtoneFromItem.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /** Hands the loaded playlist to the audio service, keeping the current track in sync. */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Gives the service the freshly loaded playlist. If the service holds a different
        // playlist, it is left alone. If it holds the same one, the index the service is on is
        // carried over: its current index is kept when the item there matches the service's
        // current item, otherwise the item is found in the loaded list by object and then by URI.
        // For example, service index 3 with a matching item sets index 3 on the loaded list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                // Comparison is against the playlist field, which both PlaylistManagerReceiver
                // branches have just set to loadedPlaylist before this call.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int servicePos = serviceList.getCurrentIndex();
                    int loadedPos;
                    // -1 or a mismatch means the service's index no longer points at what it is
                    // playing, so the index is searched for instead of copied; a failed search
                    // leaves loadedPos -1 and the index unchanged.
                    if (servicePos == -1 || !AudioItem.areSame(serviceList.getItem(servicePos), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            loadedPos = loadedPlaylist.indexOf(serviceItem);
                            if (loadedPos == -1) {
                                loadedPos = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            loadedPos = -1;
                        }
                    } else {
                        loadedPos = servicePos;
                    }
                    if (loadedPlaylist.isValidIndex(loadedPos)) {
                        loadedPlaylist.setCurrentIndex(loadedPos);
                    }
                }
                // The player state is copied only when the service already had a playlist; with no
                // playlist there, the loaded list is handed over as it is.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            // Resets the start offset so the next play begins at the start of the track.
            audioService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no playlist or
                // holds the one this screen showed, so the new list can then be given to it.
                boolean currentPlaylistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps its result in a static field, which this reads instead of
                // taking the playlist from the broadcast.
                Playlist loadedPlaylist = Audio39498_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored user modes win over whatever modes the loaded file had.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Written through the manager right after loading, using the modes just
                    // applied.
                    savePlaylist();
                    if (currentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // A paused track of this playlist makes the current time blink, as it does
                    // when a Paused state broadcast arrives.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built again from the resources.
                expandPlaylist();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case but without saving here, since expandPlaylist
                // asked the manager to save after expanding. The spinner stops even when no
                // playlist came back.
                boolean currentPlaylistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39498_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (currentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshIndicator();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39498.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39498.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for an unknown name, and only ERROR_EXPANDING leads to
                // a visible change, which is stopping the spinner.
                String extra = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(extra);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                    }
                }
            }

        }
    }

    /**
     * Applies player broadcasts to the control bar; all of them are dropped while the service is
     * working on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                // playlist other than the one that launched this activity
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String xstate = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                // valueOf needs a STATE extra holding an exact PlaybackState name; a missing extra
                // throws NullPointerException.
                switch (AudioService.PlaybackState.valueOf(xstate)) {
                    case Stopped:
                        // Stopped resets the seek bar and time, shows the play button and stops
                        // blinking; a leftover title is blanked, while the no_track text is kept.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        startStatusBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button and the service's now-playing text before
                    // any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        startStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing runs the full refresh, which also sets the seek bar maximum and
                    // starts the one-second progress loop.
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        startStatusBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                        break;
                }

                // Rows are redrawn after every state change so each row can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is cached; the same value sets
                // the seek bar progress and, through TimeFormatter, the time label.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // An empty text is shown as no_track. While stopped with some other title showing,
                // the text is blanked, matching what the Stopped case does.
                if (extra == null || extra.length() == 0) {
                    extra = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        extra = "";
                    }
                }
                setTrackTitle(extra);
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                // A service error replaces the title, so updatePlaybackUi keeps it until the title
                // becomes empty or no_track.
                String extra = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (extra != null) {
                    setTrackTitle(extra);
                }
            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    private boolean isNewTrackInfoSource(String url) {
        // False for null and for the last stream whose fetch failed. For example, after stream X
        // returns null metadata, lastBadHtml is X and the next request for X shows empty metadata
        // without fetching.
        return url != null && !url.equals(lastBadHtml);
    }

    private void expandPlaylist() {
        // Starts an expansion in the manager service. It first stores an empty playlist shell
        // (path, load mode, modes, owner) as the manager's current playlist, then sends the
        // resource ids of the track arrays so the manager builds the track list itself.
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39498.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39498_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio39498/playlist_342287_214224_39498";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio39498_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39498_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39498_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39498_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39498_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39498_playlist.json");
        // Asks the manager to write the expanded list to the same file that loadPlaylist and
        // savePlaylist use.
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner is stopped by the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
        startRefreshIndicator();
    }

    private void refreshPlaylistAdapter() {
        // The adapter is created once with this activity as all three listeners; later calls only
        // give it the new playlist.
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter =
                new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio39498);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The saved row comes from getPreferences, which is private to this activity and separate
        // from the getPrefs file that holds the shuffle and repeat modes; with nothing saved it
        // scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play waits until both playlist and service exist; if the service is not connected
        // yet, autoPlayTrack is left for onServiceConnected. A track is started only when the
        // service is stopped, or paused on another playlist, and the request is used up either
        // way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentlyPlaying =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !currentlyPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingScrollToCurrent) {
                boolean currentlyPlaying =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentlyPlaying)) {
                    playTrack(0);
                }
            } else {
                // Returning here skips the reset below; pendingScrollToCurrent is already false on
                // this path.
                return;
            }
            pendingScrollToCurrent = false;
        }
    }

    /** Start playing the media item specified by index */

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes do not start anything; the analytics event is recorded only after
        // playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);
        String eventAction = "Play";
        String label = getEventName();
        String track = getString(R.string.Audio39498_activity_title);
        Analytics.trackEvent("Audio", eventAction, "Audio39498");
    }

    private void playTrack(int idx) {
        if (playlist != null) {
            // The index is set before the item is checked, so it moves even when the adapter
            // returns no item and nothing plays.
            playlist.setCurrentIndex(idx);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                // The item is read through the adapter rather than the playlist; without an
                // adapter the method stops here.
                audioItem = (AudioItem) playlistAdapter.getItem(idx);
            }
        }
        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            // The service gets this playlist, an offset of 0 and auto-resume off before the play
            // intent is sent.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent xintent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            xintent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", idx);
            // Playing goes through startService with TRACK_INDEX, so playback can continue after
            // the activity unbinds.
            startService(xintent);
            // Clearing the cached title view lets updatePlaybackUi write the new now-playing text.
            trackTitleView = null;
            // If not bound, it binds with the same intent and leaves the UI refresh to
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(xintent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private SharedPreferences getPrefs() {
        // Holds REPEAT_MODE and PLAYLIST_MODE as enum names; separate from the getPreferences
        // store used for the list position.
        return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
    }

    /** Set the repeat mode */

    private void setRepeatMode(RepeatMode repeatMode, String toast) {
        // Applies the mode to the service, the playlist and the icon, then writes it with commit,
        // which stores it before returning; a toast is shown only for a non-empty message, and
        // menu choices pass null.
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /** Set the playlist shuffle mode */

    private void setShuffleMode(ShuffleMode shuffleMode, String toast) {
        // Choosing SHUFFLE reorders the local playlist at once; choosing SEQUENTIAL only sets the
        // mode field, and no reordering call is made here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist is shuffled too unless hasSameOrder reports that it already has
        // the local playlist's order; if playlist is null the check counts as false and the
        // service playlist is shuffled.
        Playlist servicePlaylist = (audioService != null) ?
            audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean sameOrder = (playlist != null) ?
                    servicePlaylist.hasSameOrder(playlist) : false;
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Stored under PLAYLIST_MODE, which getShuffleMode reads back.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to OFF when nothing is stored. RepeatMode.valueOf throws for a stored name
            // that is not an enum constant, and the playlist, service and OFF fallbacks run only
            // if the preferences object is null.
            String serial = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(serial);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to SEQUENTIAL when nothing is stored, with the same valueOf rule and
            // fallback order as getRepeatMode.
            String serial = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(serial);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example on an empty list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Also records the player state name and current index; playerState must
                        // be non-null here, since name() is called on it.
                        editor.putString(EXTRA_CURRENT_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(EXTRA_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Create and add our menu */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When visible, the share item is forced onto the toolbar with the share icon; otherwise
        // it is removed from the menu.
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int iconId = R.drawable.ic_share_black_24dp;
                    item.setIcon(iconId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeps the refresh item only for manager-backed playlists and starts a spinner that was
        // requested before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The menu is passed to the base activity's createOptionsMenu helper with the same
        // inflater, and its result is returned.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes: SEQUENTIAL checks
        // shuffle_mode_off and any other mode checks shuffle_mode_on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int idx = R.id.shuffle_mode_on;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    idx = R.id.shuffle_mode_off;
                }
                MenuItem subItem = subMenu.findItem(idx);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // OFF keeps repeat_mode_off, ONE_TRACK maps to repeat_mode_single and ALL_TRACKS
                // to repeat_mode_all.
                int idx = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        idx = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idx = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(idx);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /** Respond to when the user selects a menu item */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = true;
        // Items that set handled to false are also passed to the base class through the final
        // return; the shuffle items always are, and the repeat items are when there is no
        // playlist.
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop goes through a service intent, so nothing happens before the service
                // connects.
                if (audioService != null) {
                    Intent xintent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(xintent);
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                String noCurrentTrack = getString(R.string.no_current_track);
                Toast.makeText(this, noCurrentTrack, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                // Share the now playing text, the current item, or a fallback label.
                String text = "";
                // Share text, in order of preference: the service's now-playing text wrapped in
                // listening_to, followed by the URI of a remote current item; otherwise
                // buildShareText for the playlist's current item; otherwise the AudioLabels label
                // for currentPosition.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildShareText(audioItem);
                }
                if (text.length() == 0) {
                    String trackTitle = AudioLabels.getLabel(this, currentPosition);
                    text = getString(R.string.listening_to, trackTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            // The visible row is saved before the expansion replaces the adapter's playlist, so
            // refreshPlaylistAdapter can scroll back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String eventAction = "Refresh";
                String label = getEventName();
                String track = getString(R.string.Audio39498_activity_title);
                String value = null;
                Analytics.trackEvent("Audio", eventAction, "Audio39498");
                Analytics.trackEvent("Audio", eventAction, value);
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped; false if either side is null.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean currentPlaylistPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            currentPlaylistPlaying = playlist.isSamePlaylist(servicePlaylist);
        }
        return currentPlaylistPlaying;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        // Each entry uses its group id for the action and its item id for the track index, and
        // onContextItemSelected reads both back. Group 6 is track info, 1 ringtone (offered only
        // on devices with a phone), 2 notification sound, 3 alarm sound and 4 share.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(
                    6, index, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                contextMenu.add(
                    1, index, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(
                    2, index, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(
                    3, index, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(
                    4, index, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index, and -1 is passed to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // The ringtone types share one path: when settings can be written, the storage
            // permission check comes next; otherwise the system write settings page is opened
            // first, and onActivityResult picks the request up again.
            case 1: // set ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, index);
                    } else {
                        requestWriteSettingsThenSet(1, index);
                    }
                }
                break;
            case 2: // set notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, index);
                    } else {
                        requestWriteSettingsThenSet(2, index);
                    }
                }
                break;
            case 3: // set alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, index);
                    } else {
                        requestWriteSettingsThenSet(3, index);
                    }
                }
                break;
            // Shares buildShareText for the chosen track; an empty result falls back to the label
            // for currentPosition, and missing items or playlists are reported with a toast.
            case 4: // share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                String trackTitle = AudioLabels.getLabel(this, currentPosition);
                                shareText = getString(R.string.listening_to, trackTitle);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            String noItemSelected = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, noItemSelected, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String noPlaylist = getString(R.string.error_no_playlist);
                        Toast.makeText(this, noPlaylist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // fetch from pendingItem.
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_METADATA_PROGRESS);
                    }
                }
                break;
            // Download-then-play for downloadable tracks that are not live streams. A play intent
            // for AudioService, carrying the index, playlist id, manager prefix, title and a
            // PendingIntent that reloads the playlist file, is wrapped in a PendingIntent for the
            // cache service to send after the download.
            case 11: // play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            boolean isStream = audioItem.type.isLiveStream();
                            if (!isStream) {
                                // Separate IdGenerator request codes make the load and play
                                // PendingIntents distinct, so one does not replace the other.
                                int downloadRequestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null,
                                    this, AudioService.class);
                                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39498_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                                }
                                String playlistFilename = "Audio39498_playlist.json";
                                Intent loadIntent = Audio39498_PlaylistManager.createLoadIntent(this, playlistFilename);
                                int pendingLoadRequestCode = IdGenerator.next();
                                PendingIntent pendingLoadIntent = PendingIntent.getService(this, pendingLoadRequestCode, loadIntent, 0);
                                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // Calls the bound cache service directly, or starts it with a
                                    // DOWNLOAD intent that carries AUTOPLAY and the play
                                    // PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent xintent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                        xintent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                                        xintent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                        xintent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(xintent);
                                    }
                                    String eventAction = "Play";
                                    String label = getEventName();
                                    String track = getString(R.string.Audio39498_activity_title);
                                    Analytics.trackEvent("Audio", eventAction, "Audio39498");
                                } else {
                                    String notStarted =
                                            getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, notStarted, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            // Same eligibility as group 11 but plain download, with AUTOPLAY false when going
            // through an intent.
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            boolean isStream = audioItem.type.isLiveStream();
                            if (!isStream) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadUrl(audioItem.uri);
                                } else {
                                    Intent xintent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    xintent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                                    xintent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                                    startService(xintent);
                                }
                            }
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it this choice does
            // nothing.
            case 13: // remove from cache
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // play
                playTrack(index);
                String eventAction = "Play";
                String label = getEventName();
                String track = getString(R.string.Audio39498_activity_title);
                Analytics.trackEvent("Audio", eventAction, "Audio39498");
                break;
            case 15: // play
                playTrack(index);
                eventAction = "Play";
                label = getEventName();
                track = getString(R.string.Audio39498_activity_title);
                Analytics.trackEvent("Audio", eventAction, "Audio39498");
                break;
            // Pause, stop and restart act on the player only when the service holds this playlist
            // and the index is its current track.
            case 16: { // pause
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean currentPlaylistPlaying = playlist.isSamePlaylist(servicePlaylist) &&
                        playlist.isCurrentIndex(index);
                    if (currentPlaylistPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent xintent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(xintent);
                    }
                }
                break;
            }
            case 17: { // stop
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean currentPlaylistPlaying = playlist.isSamePlaylist(servicePlaylist) &&
                        playlist.isCurrentIndex(index);
                    if (currentPlaylistPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent xintent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(xintent);
                    }
                }
                break;
            }
            case 18: { // restart from the beginning
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean currentPlaylistPlaying = playlist.isSamePlaylist(servicePlaylist) &&
                        playlist.isCurrentIndex(index);
                    // Restart seeks the player to 0 when this track is current; in both cases it
                    // resets the saved progress in the cache service and then redraws the rows,
                    // but only if something changed.
                    boolean changed = false;
                    if (currentPlaylistPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent xintent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            xintent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                            startService(xintent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every matched group reports the item as handled, even when its enable flag made it do
        // nothing.
        return true;
    }

    private void requestStoragePermissionThenSet(int type, int trackIdx) {
        // The pending request is stored first because each later step (rationale dialog,
        // permission result) reads it back.
        pendingPermissionType = type;
        pendingPermissionTrack = trackIdx;
        int permissionCode =
            ContextCompat.checkSelfPermission(Audio39498.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If the permission is missing and a rationale should be shown, a dialog explains it
        // before asking; otherwise it asks at once, using the type as the request code so
        // onRequestPermissionsResult can map it back.
        if (permissionCode != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String request = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio39498.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Both Cancel and any other button forget the pending request.
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    };
                showPermissionDialog(request, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With the permission already granted, the ringtone is set at once and the pending
            // request cleared.
            switch (type) {
                case 1:
                    setRingtoneFromItem(trackIdx, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIdx, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIdx, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void showPermissionDialog(String request, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument; back
        // or outside-touch cancels go to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(request)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types from requestStoragePermissionThenSet, and a
        // grant sets the sound for pendingPermissionTrack; the pending fields are cleared after
        // every result, including codes passed to the base class.
        switch (requestCode) {
            case 1: { // ringtone
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // notification
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // alarm
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    private void requestWriteSettingsThenSet(int type, int trackIdx) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIdx;
        String request = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Opens the system page that lets this package write settings; request
                            // code 50 is matched in onActivityResult.
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" +
                                "com.dalvitix.dev11.englishaudiobiblenrsv"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            };
        showPermissionDialog(request, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before Android 6.0 (API 23, M) the write settings permission is granted at install time,
        // so only newer versions ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void showTrackInfo(final AudioItem audioItem,
        final StreamMetadata metadata) {
        // Clears the task and pending item right away; the dialog work is posted to uiHandler
        // because this can be called from a task listener.
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_METADATA_PROGRESS);
                    // Stream details are used only when metadata is non-null and a different
                    // object from StreamMetadata.empty(). A song title is added below the item
                    // title after two line breaks, and the five status lines are joined into
                    // trackInfoShoutcast.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineBreak + lineBreak + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A status of 0 reads as offline. Any other value reads as online.
                        String statusLabel = getString((metadata.status == 0)
                            ? R.string.metadata_status_offline
                            : R.string.metadata_status_online);
                        String listenersLabel = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListenersLabel = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListenersLabel = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrateLabel = getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast =
                            statusLabel + lineBreak +
                            listenersLabel + lineBreak +
                            peakListenersLabel + lineBreak +
                            maxListenersLabel + lineBreak +
                            bitrateLabel;
                    } else {
                        // Without stream details only the item title is shown, and the empty
                        // trackInfoShoutcast hides that section.
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those three
                    // sections for every result built here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Because the fetch listener records the URI in lastBadHtml before calling
                    // here when metadata is null, a failed fetch gets the second label and a
                    // successful one the first.
                    if (isNewTrackInfoSource(audioItem.uri)) {
                        String eventAction = "Show Track Info";
                        String label = "Valid 7.html";
                        Analytics.trackEvent("Audio", eventAction, label);
                    } else {
                        String eventAction = "Show Track Info";
                        String label = "Invalid 7.html";
                        Analytics.trackEvent("Audio", eventAction, label);
                    }
                }
            });
        }
    }

    /**
     * Ids for the managed dialog API: showDialog builds each dialog once through onCreateDialog
     * and runs onPrepareDialog before every show, until removeDialog discards it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_METADATA_PROGRESS = 3;

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for the life of the cached dialog,
                // and onPrepareDialog fills it on every show.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later recreation
                                // does not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_METADATA_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress; // for return
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling while a fetch runs stops it and removes the dialog, so the next
                // request builds a fresh one; with no task running the dialog is only dismissed.
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_METADATA_PROGRESS);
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

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show, including when the platform shows managed dialogs again after
        // recreation, so both branches rebuild from fields restored in onCreate.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Leaves the view untouched unless the dialog is meant to be shown and its view
            // exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows the track_has_no_title text; each of the following sections
                // is hidden along with its heading and line when its text is null or empty.
                if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                    titleText.setText(getString(R.string.track_has_no_title));
                } else {
                    titleText.setText(trackInfoTitle);
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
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
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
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
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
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
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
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
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll is posted so it is applied after the dialog lays out the
                    // description text.
                    final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_METADATA_PROGRESS) {
            // Starts the fetch for pendingItem. With no item, the dialog is closed and an error
            // toast shown through a posted runnable, because the dialog is still being prepared at
            // this point.
            final AudioItem audioItem = pendingItem;
            if (audioItem == null) {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_METADATA_PROGRESS);
                            String message = getString(R.string.track_info_error);
                            Toast.makeText(Audio39498.this, message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                String eventAction = "Show Track Info";
                String label = "Error (AudioItem null)";
                Analytics.trackEvent("Audio", eventAction, label);
                return;
            }
            // Live streams are fetched from their URI unless that URI failed last time, in which
            // case empty metadata is shown without a fetch; a null result records the URI as the
            // last failure.
            if (audioItem.type.isLiveStream()) {
                if (isNewTrackInfoSource(audioItem.uri)) {
                    pendingItem = audioItem;
                    TrackInfoTask.Listener callback =
                        new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                if (metadata == null) lastBadHtml = audioItem.uri;
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                    metadataTask = new MetadataFetchTask(callback);
                    metadataTask.execute(audioItem.uri);
                } else {
                    showTrackInfo(audioItem, StreamMetadata.empty());
                }
            } else {
                pendingItem = audioItem;
                TrackInfoTask.Listener callback =
                    new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamMetadata metadata) {
                            showTrackInfo(audioItem, metadata);
                        }
                    };
                // Asset tracks are opened from the app's assets, under the playlist folder when it
                // is non-empty: folder "audio" and URI "a.mp3" give "audio/a.mp3". An IOException
                // clears the request and shows a toast naming the URI.
                if (audioItem.isAsset()) {
                    metadataTask = new AssetInfoTask(callback);
                    String path;
                    try {
                        path = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            AssetFileDescriptor afs = getAssets().openFd(folder + "/" + path);
                            metadataTask.execute(afs);
                        } else {
                            AssetFileDescriptor afs = getAssets().openFd(path);
                            metadataTask.execute(afs);
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_METADATA_PROGRESS);
                                    String message = getString(R.string.file_track_info_error, audioItem.uri);
                                    Toast.makeText(Audio39498.this, message, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    // Other tracks, neither stream nor asset, are read by FileMetadataTask from
                    // their URI.
                    metadataTask = new FileMetadataTask(callback);
                    metadataTask.execute(audioItem.uri);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write settings page. If writing is now allowed and
        // a request is pending, it goes on to the storage permission step; otherwise the request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 &&
                        pendingPermissionTrack != -1) {
                    requestStoragePermissionThenSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        TelephonyManager tm =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; otherwise any phone type other than
        // PHONE_TYPE_NONE does.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtoneFromItem(int trackIdx, int ringtoneType) {
        // Checks, in order, for mounted external storage, a playlist, a valid index, a track that
        // is not a live stream and, for the ringtone type only, a phone; each failure shows its
        // own toast and stops.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            String noPlaylist = getString(R.string.error_no_playlist);
            Toast.makeText(this, noPlaylist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem itemToSet = null;
        if (playlist.isValidIndex(trackIdx)) {
            itemToSet = playlist.getItem(trackIdx);
        }
        if (itemToSet == null) {
            String noItemSelected = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, noItemSelected, Toast.LENGTH_LONG).show();
            return;
        }
        boolean isStream = itemToSet.type.isLiveStream();
        if (isStream) {
            String liveStream = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, liveStream, Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            String noPhoneService = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, noPhoneService, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService gets the item, the playlist folder and the ringtone type; its outcome
        // comes back as a broadcast to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", itemToSet);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        String label;
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            // With a title, any of artist, album and year are added in parentheses, separated by
            // commas: title "T", artist "A" and album "B" give "T (A, B)", and only album "B"
            // gives "T (B)". A remote item then gets its URI after a space.
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                text = title;
            } else {
                // Without a title, the URI is used alone, and with neither the text is empty
                // before being passed to listening_to.
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // The text is always passed through the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /** Respond to a click on one of our buttons */

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play needs the service; it hands over this playlist and plays its current index,
                // or index 0 when there is no playlist.
                if (audioService == null) {
                    return;
                }
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent xintent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int idx = (playlist != null) ? playlist.getCurrentIndex() : 0;
                xintent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", idx);
                xintent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                startService(xintent);
                String eventAction = "Play";
                String label = getEventName();
                String track = getString(R.string.Audio39498_activity_title);
                Analytics.trackEvent("Audio", eventAction, "Audio39498");
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent xintent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(xintent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent xintent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(xintent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track;
                // otherwise only the local index moves and the rows are redrawn to show it.
                if (isCurrentPlaylistPlaying()) {
                    Intent xintent = new Intent(audioService.getPreviousAction(), null,
                        Audio39498.this, audioService.getClass());
                    startService(xintent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String noPlaylist = getString(R.string.error_no_playlist);
                    Toast.makeText(this, noPlaylist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                // Next follows the same split as previous, with a MANUAL reason for the local
                // move.
                if (isCurrentPlaylistPlaying()) {
                    Intent xintent = new Intent(audioService.getNextAction(), null,
                        Audio39498.this, audioService.getClass());
                    startService(xintent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String noPlaylist = getString(R.string.error_no_playlist);
                    Toast.makeText(this, noPlaylist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    String shuffleMessage = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(ShuffleMode.SHUFFLE, shuffleMessage);
                } else {
                    String shuffleMessage = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(ShuffleMode.SEQUENTIAL, shuffleMessage);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step: OFF, then ONE_TRACK, then ALL_TRACKS,
                // then OFF again.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        String repeatMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(RepeatMode.ONE_TRACK, repeatMessage);
                        break;
                    }
                    case ONE_TRACK: {
                        String repeatMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS, repeatMessage);
                        break;
                    }
                    case ALL_TRACKS: {
                        String repeatMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF, repeatMessage);
                        break;
                    }
                }
            }
        }
    }

    private void startRefreshIndicator() {
        // Show a progress indicator
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the spinner; without the item the
            // request is kept in startProgressWhenReady for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshIndicator() {
        // Hide the progress indicator
        if (refreshMenuItem != null) {
            // Collapses the spinner if the item exists and always clears the waiting request.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder binder) {
            // The service is read from the binder's serviceRef and may be null, which the checks
            // below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (statusBlinker != null) {
                        statusBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist. If the service already holds the same
                // playlist, the activity adopts the service's instance, so index changes made by
                // the service show up in the list without copying.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // As in refreshPlaylistAdapter, autoplay here starts the track only when the
                // service is stopped, or paused on another playlist. It also consumes
                // pendingScrollToCurrent.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingScrollToCurrent = false;
                } else if (pendingScrollToCurrent) {
                    // Unlike the auto-play branch, this starts track 0 without checking the
                    // service state.
                    playTrack(0);
                    pendingScrollToCurrent = false;
                }
            }

            // Icons are refreshed from the stored modes once the service is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder binder) {
            // Takes the cache service from the binder, then first hands it the common cache file
            // to merge and delete and after that sets this screen's own status file; the order is
            // kept as written.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.mergeAndDelete("audio_cache.dat");
            String statusFilename = "Audio39498_cache.dat";
            audioCacheService.setCurrentFile(statusFilename);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;

            metadataRequest = null;
        }

    };

    private void updatePlaybackUi() {
        // The seek bar is looked up again on each call; every control update below depends on it
        // existing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Playable means the service holds this playlist. With a track, the maximum is the
            // duration, -1 positions and durations show as 0 and "0:00", and the one-second
            // progress loop starts while playing.
            boolean playable = audioService != null && isCurrentPlaylistPlaying();
            if (playable) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached or the status is
                    // empty or no_track, so an error message set earlier stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A listener is set on each call; user drags seek only while the service holds
                // this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                boolean playing = isCurrentPlaylistPlaying();
                                if (playing) {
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
                boolean playing = audioService.isPlaying();
                setPlayPauseVisible(playing);
            } else {
                // The idle state disables the seek bar, zeroes both times, shows no_track and
                // stops the blink.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved playlist file if it is no older than maxAge; the
        // result comes back as one of the broadcasts PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39498.PlaylistManager.action.LOAD", null,
            this, Audio39498_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39498_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39498.PlaylistManager.action.SAVE", null,
            this, Audio39498_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39498_playlist.json");
        // The manager reads the playlist from its static current field, so it has to be set before
        // the SAVE intent is sent.
        Audio39498_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Each run updates the seek bar and time, then schedules itself again after 1000 ms
            // while playing. It ends when the service or seek bar is gone, and onStop sets seekBar
            // to null.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int interval = 1000;
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                // A -1 position is passed on as it is; ProgressBar keeps progress within its
                // range, so the bar shows its minimum.
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, interval);
            }
        }

    };

    private BlinkTimer statusBlinker =
        new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick shows or hides the time and flips the phase; since the phase starts
                // false, the first tick hides the time and the next shows it.
                if (currentTimeView != null) {
                    if (statusBlinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    statusBlinkVisible = !statusBlinkVisible;
                }
            }
        });

    private void setPlayPauseVisible(boolean playing) {
        // The pause button shows only while playing and while the service holds this playlist; in
        // every other case the play button shows.
        boolean currentPlaylistPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current drawable and tints it with the primary colour; SEQUENTIAL
            // and any other value set the shuffle drawable with the secondary tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // Do not shuffle (play in order)
                    Drawable sequentialDrawable =
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(sequentialDrawable);
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Randomize the playlist
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Default to SEQUENTIAL
                    Drawable defaultDrawable =
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(defaultDrawable);
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both with the
            // primary tint; OFF and any other value show the repeat icon with the secondary tint.
            switch (repeatMode) {
                case ONE_TRACK:
                    Drawable repeatOneDrawable =
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(repeatOneDrawable);
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    Drawable repeatAllDrawable =
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatAllDrawable);
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This SRC_IN filter replaces the one set on the line before, so the primary
                    // colour is what shows.
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    // Default to OFF
                    Drawable offDrawable =
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(offDrawable);
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored; the single Toast is created on first use and then
        // only gets new text.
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

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String titleText) {
        // statusText is updated even when the view is missing, so the saved state and the title
        // checks still see the latest text.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void startStatusBlink() {
        // Stops the blinker and leaves the time visible, but only once the time view has been
        // cached.
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static, so one helper instance serves every instance of this activity.
     */
    private static ActivityHelper adHelper = new ActivityHelper();

    /**
     * Background sweep that brings cache entries in line with files on disk and with playback. The
     * owner field must be set before execute, since doInBackground reads it without a check, and
     * the Boolean result tells onPostExecute whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio39498 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;

            // The playlist is read from the owner once, so every iteration works on the same
            // instance.
            Playlist playlist = owner.playlist;
            if (playlist != null && owner.audioCacheService != null) {
                boolean diskcache = CacheSettings.isCacheEnabled();
                boolean downloadQueue = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean currentPlaylistPlaying = playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service holds another playlist, an empty item is used, so no track
                    // counts as current.
                    AudioItem serviceItem = (currentPlaylistPlaying) ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String source = audioItem.uri;
                        boolean currentTrack = audioItem.isSameAs(serviceItem);
                        boolean cacheable = owner.audioCacheService.containsItem(source);
                        if (cacheable) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(source);
                            // An entry marked DOWNLOADED but not yet saved is marked saved if its
                            // file exists and reset to NONE otherwise; with the disk cache off,
                            // fileExists stays false, so such an entry is reset.
                            if (!cacheItem.cached) {
                                if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (diskcache && owner.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cacheFilename = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(cacheFilename);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        owner.audioCacheService.setSaved(source, true);
                                    } else {
                                        owner.audioCacheService.setState(source, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            } else {
                                // An entry marked as saved whose file is missing, or whose disk
                                // cache is off, is unmarked.
                                boolean fileExists = false;
                                if (diskcache && owner.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cacheFilename = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(cacheFilename);
                                        fileExists = file.exists();
                                    }
                                }
                                if (!fileExists) {
                                    owner.audioCacheService.setSaved(source, false);
                                    result = true;
                                }
                            }
                            // The state read before the updates above decides the rest: QUEUED
                            // entries are downloaded when auto download is on, and PLAYING or
                            // STREAMING entries that are not the current track become STOPPED.
                            CacheState serviceState = cacheItem.state;
                            if (downloadQueue && serviceState == CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    owner.audioCacheService.downloadUrl(audioItem.uri);
                                }
                            } else if (serviceState == CacheState.PLAYING ||
                                    serviceState == CacheState.STREAMING) {
                                if (!currentPlaylistPlaying || !currentTrack) {
                                    owner.audioCacheService.setState(source, CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The current track's entry follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused; other states leave it unchanged.
                        if (currentPlaylistPlaying && currentTrack) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                owner.audioCacheService.setState(source, CacheState.STREAMING);
                                } else {
                                owner.audioCacheService.setState(source, CacheState.PLAYING);
                                }
                                result = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setState(source, CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks are done; playback states are left
                    // unchanged.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String source = audioItem.uri;
                        boolean cacheable = owner.audioCacheService.containsItem(source);
                        if (cacheable) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(source);
                            if (!cacheItem.cached) {
                                if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (diskcache && owner.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cacheFilename = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(cacheFilename);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        owner.audioCacheService.setSaved(source, true);
                                    } else {
                                        owner.audioCacheService.setState(source, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            } else {
                                boolean fileExists = false;
                                if (diskcache && owner.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cacheFilename = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(cacheFilename);
                                        fileExists = file.exists();
                                    }
                                }
                                if (!fileExists) {
                                    owner.audioCacheService.setSaved(source, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when the sweep changed something and the task was not
            // cancelled.
            boolean newServiceState = ((Boolean) result).booleanValue();
            if (!this.isCancelled() && newServiceState) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

}
