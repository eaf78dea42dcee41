/*
 * Runs a screen that lists an audio playlist and drives playback through a bound AudioService,
 * keeping the list, seek bar, time labels and the play, pause, shuffle and repeat controls in step
 * with it. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded from a JSON file or expanded by the
 * Audio39497_PlaylistManager service, which hands results back through a static holder and local
 * broadcasts. onStart binds the audio and cache services and registers the receivers; onStop saves
 * the playlist, unbinds and unregisters, so each start rebuilds these links. The playlist field is
 * shared state that the service connection, the playlist receiver and the menus may replace or
 * adopt. Context menus add downloads, track-info dialogs fed by background tasks, sharing, and
 * setting a track as a ringtone after permission prompts.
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
 * Acts as its own click listener for the transport buttons and as both PlaylistAdapter listeners,
 * so the adapter created in refreshPlaylistView calls back into onTrackClick and
 * onCreateTrackContextMenu here.
 */
public class Audio39497 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {

    /**
     * Returned by getActivityType, so it is the category of every Analytics.trackEvent call in
     * this class; the action constants below name the events and EVENT_LABEL tags them.
     */
    private static final String EVENT_CATEGORY = "Audio";
    private static final String EVENT_LABEL = "Audio39497";
    private static final String EVENT_ACTION_PLAY = "Play";
    private static final String EVENT_ACTION_REFRESH = "Refresh";
    private static final String EVENT_ACTION_TRACK_INFO = "Show Track Info";

    /**
     * Set as the builder path both when onCreate builds the playlist from resources and when an
     * expansion is requested, so both routes give the playlist the same path.
     */
    private static final String PLAYLIST_PATH = "Audio39497/playlist_342287_214224_39497";
    /**
     * Name of the saved playlist file; the load, save and expand requests and the pending load
     * intent used by download-and-play all pass it to the playlist manager, so they read and write
     * the same file.
     */
    private static final String PLAYLIST_FILE = "Audio39497_playlist.json";
    /**
     * Maximum age in milliseconds handed to the playlist manager when loading the saved file:
     * 86,400,000 ms is 24 hours. onCreate passes 0 instead when a track-info dialog was open
     * before recreation.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Ids for the managed dialogs: showDialog with the wait id shows a progress dialog while a
     * task fetches metadata, and showTrackInfoDialog then swaps it for the info dialog with the
     * results.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group and reads the track
     * position from the item id, so every item added to the menu must carry its position as the
     * id.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_PLAYBACK_POSITION = 18;
    private static final int CONTEXT_MENU_REMOVE_FILE = 19;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to continue
     * the ringtone flow.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Start-intent extras, read in onCreate only when there is no saved state, so a recreation
     * does not replay the auto-play request.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Bundle keys for the refresh spinner flags, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_PENDING_REFRESH = "StartProgressWhenActionReady";
    private static final String STATE_NEEDS_REFRESH = "NeedRefreshAction";

    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Used both as the pendingStorageType value and as the permission request code, then mapped to
     * a RingtoneManager type in requestStoragePermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_FOR_ALARM = 3;

    /**
     * Bundle keys for the track-info dialog state and the title text, so an open dialog and its
     * contents survive recreation.
     */
    private static final String STATE_TRACK_INFO_PENDING = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_ICECAST_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_INFO = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_TITLE = "StatusText";

    /**
     * Name of the shared preferences file for the repeat and shuffle modes; the list scroll index
     * and player state go to the activity's own getPreferences store instead.
     */
    private static final String SHARED_PREFS_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv." +
            "AudioActivity";
    /**
     * Keys in the named preferences file; each value is stored as an enum name and parsed back
     * with valueOf.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Keys in the getPreferences store, written by savePlaylistPosition; within this class only
     * the list index is read back, by refreshPlaylistView.
     */
    private static final String PREF_PLAYLIST_INDEX_KEY = "listIndex";
    private static final String PREF_PLAYBACK_STATE_KEY = "playerState";
    private static final String PREF_TRACK_KEY = "currentTrack";

    @Override
    protected final boolean isAdEnabled() {
        return sharedHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return EVENT_CATEGORY;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39497_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // The layout must provide the recycler view, which onCreate uses without a null check; the
        // controls stub, buttons and ad layout are all looked up with null checks.
        setContentView(R.layout.audio_main);
    }

    /**
     * Static, so one helper is shared by every instance of this activity; isAdEnabled asks it with
     * the key "none".
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();
    private static boolean sFirstRun = true;

    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader playlistHolder;

    /**
     * Receivers registered through this manager only get broadcasts sent within this app's
     * process; onStart registers the three receivers on it and onStop removes them.
     */
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. It may be swapped for the service's own instance in
     * onServiceConnected, or for the one the playlist manager loaded or expanded, so code reads
     * the field each time rather than keeping a copy.
     */
    private Playlist playlist;
    /**
     * Passed to AudioLabels.getLabel as the index when share text would otherwise be empty.
     */
    int pendingAutoPlayIndex = -1;

    // State to be able to create ringtone after prompting for storage permission
    private int pendingStorageType = -1;
    /**
     * A value of -1 in either field means no request is pending; both are set together before a
     * prompt and reset together to -1 once the prompt ends.
     */
    private int pendingStorageIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use and then reused, so a new status message replaces the text of the same
     * toast instead of queueing another one.
     */
    private Toast statusToast = null;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton pauseButton;
    private ImageButton playButton;

    private View trackInfoView;

    /**
     * Tint colors for the controls; applyColorFilters overwrites both in onCreate and again
     * whenever theme colors are applied.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Gates for the track context menu: onCreateTrackContextMenu adds an item only when its flag
     * is true, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is shown or removed.
     */
    private boolean shareOptionEnabled = true;

    /**
     * serviceBound turns true once the connection is up; bindRequested covers the gap between
     * bindService and onServiceConnected so onStart does not bind twice. onStop resets both so the
     * next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands back the service through serviceRef; the checks below still allow
            // audioService to be null after this lookup.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs first so the seek bar, time labels and buttons show the service's current state
            // before the playlists are reconciled.
            updatePlaybackUi();

            // A service already paused on this playlist restarts the blinking of the elapsed time,
            // just as a Paused state broadcast would.
            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // Reconciles the two playlists: a service with no tracks takes this one; a service on
            // the same playlist keeps its instance and the activity and adapter adopt it, so both
            // share one current index and order; a service on any other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested track starts only if the service is stopped, or paused on another
                // playlist, so a track already playing or paused here is not restarted. For
                // example autoPlayTrack 3 with the service paused on this playlist plays nothing;
                // either way the request is cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))){
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the stored modes, since getPlaylistMode and getRepeatMode read the
            // preferences before looking at the service.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Runs on every connection: mergeAndDelete is called with the shared cache file name
            // before this activity's own cache file is made current.
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCurrentFile("Audio39497_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistHolder = null;
        }
    };

    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Each tick flips the elapsed-time label between visible and invisible. Paused states start
     * it; hideTitleBlink stops it and leaves the label visible.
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

                // The flag is flipped after it is applied, so with titleBlinkOn starting false the
                // first tick hides the label and the second shows it again.
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once, then reposts itself one second later only while
     * the service is playing, so it stops on its own after a pause or stop. onStop nulls seekBar,
     * which also ends the loop.
     */
    private Runnable progressTicker = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            // A position of -1 means the service has none to report; the label then shows "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressTicker, 1000);
            }
        }
    };

    /**
     * Created with the activity on the main thread, so runnables posted here, such as the dialog
     * updates from metadata task callbacks, run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The refresh menu item whose action view serves as the spinner; null while the menu is not
     * built or has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed; onCreateOptionsMenu starts the
     * spinner once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it from
     * playlistExpandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True when the track resources describe a playlist that is loaded from a file or expanded by
     * the playlist manager; false when it is built directly from resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Last toolbar background color applied to the controls bar.
     */
    private int barColor;
    private boolean titleBlinkOn = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, restores dialog and spinner state, then takes one of three playlist
        // routes: wait for a load or expansion already running, ask the playlist manager to load
        // the saved file, or build the playlist at once from resource arrays.
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39497_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflates the controls into the stub; an inflated id of -1 leaves the inflated layout
            // with its own id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The fields may still be null here; setPlayButtons repeats the same lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }

        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // Used without a null check here and in later adapter lookups such as playTrackAt, so the
        // layout must define this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingStoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingStoredTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            // A saved item whose metadata was still being fetched also counts as showing track
            // info; this only affects the maximum age chosen for the file load below.
            showingTrackInfo = showingStoredTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_ICECAST_HTML);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_TRACK_INFO_PENDING);
            if (pendingTrackItem != null) {
                showingStoredTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_INFO);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            // Defaults to 0 when the key is absent, which happens when the dialog was not showing
            // at save time.
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // Restores the title text at once; updatePlaybackUi may replace it later.
            statusText = savedInstanceState.getString(STATE_TRACK_TITLE);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so onCreateOptionsMenu keeps the refresh item and restarts its spinner
            // after recreation.
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_PENDING_REFRESH);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEEDS_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        // Start playing track if that's what user had last selected
        Intent startIntent = getIntent();
        // Only a fresh start reads the auto-play extra; -1 means no track was requested.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);

            startIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // A load or expansion already in flight will answer with a broadcast, so no new request is
        // made; on a fresh start the flags are computed here, and a running expansion shows the
        // spinner.
        if (Audio39497_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39497_track_types, R.array.Audio39497_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio39497_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                                    R.array.Audio39497_track_types, R.array.Audio39497_track_files);
            if (playlistExpandable) {
                // Load the playlist file
                needRefreshAction = true;

                // Any track-info dialog, open or still fetching, makes the load ask for a maximum
                // age of 0 instead of 24 hours; the playlist manager applies that age to the saved
                // file.
                boolean recentlyViewed = false;
                if (showingTrackInfo || showingStoredTrackInfo) {
                    recentlyViewed = true;
                }
                long maxAgeMillis = PLAYLIST_MAX_AGE_MILLIS;
                if (recentlyViewed) {
                    maxAgeMillis = 0;
                }
                loadPlaylistFile(maxAgeMillis);
            } else {
                // Static route: tracks come from four parallel resource arrays for files, titles,
                // descriptions and types, and the stored shuffle and repeat modes are applied
                // before building.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_PATH;
                builder = builder.addTracks(this, R.array.Audio39497_track_files, R.array.Audio39497_track_titles,
                        R.array.Audio39497_track_descriptions, R.array.Audio39497_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Creates or updates the adapter and restores the scroll position saved by
                // savePlaylistPosition.
                refreshPlaylistView();
            }
        }

        // Volume keys then adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColorFilters to take the colors from the toolbar theme.
        applyColorFilters(-1);
    }

    /**
     * Chooses the active tint, from the toolbar theme when given -1 and from the argument
     * otherwise, then derives the inactive tint from the same theme and applies both. Since -1 is
     * also opaque white, a white argument takes the theme route as well. Shuffle and repeat start
     * with the inactive tint; updateShuffleIcon and updateRepeatIcon switch them to active when
     * their mode is on.
     */
    private void applyColorFilters(int toolbarBackgroundColor) {
        if (toolbarBackgroundColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means no toolbar theme is set, so activeColor keeps its previous
            // value.
            if (toolbarTheme != 0) {
                activeColor =
                        ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            activeColor = toolbarBackgroundColor;
        }

        // Without a toolbar theme the inactive tint equals the active one.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, themeId), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        // This local shadows the currentTimeView field; the field is filled lazily by
        // setCurrentTime.
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * A backgroundColor of -1 leaves the bar color as it is; the text color goes on to
     * applyColorFilters, where -1 again means use the theme.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int titleTextColor) {
        if (backgroundColor != -1) {
            barColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(barColor);
            }
        }

        applyColorFilters(titleTextColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to build the playlist in the background: an empty skeleton with
     * path, modes and owner goes in through the static setCurrentPlaylist, and the resource array
     * ids and file name go in as extras, with SAVE_AFTER_EXPANDING asking for the file to be
     * written afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, whose
     * handlers hide the spinner shown here.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39497.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39497_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_PATH;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Set before startService; the intent itself carries only resource ids, the file name and
        // flags, not the playlist.
        Audio39497_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39497_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39497_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39497_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39497_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 travels with the bind intent, as in the other play requests in this
            // class.
            audioIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each null check pairs with onStop, which unregisters the receiver and nulls the field,
        // so a receiver is registered at most once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39497.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39497.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39497.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39497.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The audio service may not be connected yet, so this can show the idle state until
        // onServiceConnected refreshes it.
        updatePlaybackUi();
    }

    /**
     * Only expandable playlists react: an EXPANDED status asks for a new expansion, a SAVED status
     * reloads the file with the 24-hour maximum age, and any other status leaves the playlist as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39497_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(PLAYLIST_MAX_AGE_MILLIS);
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
	 * Stores the list scroll position and player state every time the screen leaves the
	 * foreground, then clears the configuration-change flag.
	 */
	@Override
	protected void onPause() {
		super.onPause();

        savePlaylistPosition();
        configChanging = false;
	}

    @Override
    public final void reloadAds() {
        super.reloadAds();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the playlist manager is already saving or expanding, so a save request
        // does not overlap one in progress.
        if (playlistExpandable && ! Audio39497_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // The task's loops test isCancelled, so a pass in progress stops after the item it is on.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Flags are reset together so the next onStart binds again.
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
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forgetting these views makes updatePlaybackUi and setTrackTitle look them up again, and
        // a null seekBar ends the progress ticker.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a pending spinner request does not carry over to
        // the next start.
        hideRefreshSpinner();
    }

    /**
     * Cancels any running metadata task and drops the pending item, then stops the blinker before
     * the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        titleBlinker.stop();
        super.onDestroy();
    }

    private boolean configChanging;

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog state, title text and refresh flags that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(STATE_TRACK_INFO_PENDING, pendingTrackItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_ICECAST_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is saved only while the dialog is showing and its view exists;
        // otherwise onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_INFO, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(STATE_PENDING_REFRESH, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEEDS_REFRESH, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATE_TRACK_TITLE, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Creates the adapter on first use, with this activity as context and both listeners, and
     * afterwards only hands it the new playlist. Then scrolls to the stored index and applies any
     * pending auto-play, since the playlist may arrive after the service has connected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39497);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Index 0 when nothing was stored, so a first visit starts at the top.
            int index = prefs.getInt(PREF_PLAYLIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Same rule as in onServiceConnected: start only when the service is stopped or paused on
        // another playlist; here the first-track case follows that rule as well.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)){
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)){
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index. commit writes synchronously, so the values are stored before
     * pausing goes on.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_PLAYLIST_INDEX_KEY, topIndex);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYBACK_STATE_KEY, playlist.playerState.name());
                        editor.putInt(PREF_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative indexes such as -1 are ignored; any other index plays that row and logs a Play
     * event.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getString(R.string.Audio39497_activity_title);
        Analytics.trackEvent(getActivityType(), EVENT_ACTION_PLAY, EVENT_LABEL);
    }

    /**
     * Moves the playlist to the index, looks the item up through the adapter and, if both the item
     * and the service exist, hands the playlist to the service and starts it with the play action
     * and track index. The index is set on the playlist even when the method returns early.
     * startService keeps the service running beyond the binding, and a fresh bind is requested if
     * the connection was lost.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(index);
        }

        if (audioItem == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        // Resets startPosition to 0 and turns auto-resume off, the same pair of settings used in
        // onServiceConnected and by the pause and stop menu items.
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        startIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
        startService(startIntent);

        // Dropping the title view makes the next updatePlaybackUi replace the title with the
        // service's now-playing text.
        trackTitleView = null;

        if (!serviceBound) {
            bindRequested = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the icon, stores its name, and shows the
     * message only when it is non-empty; menu selections pass null, so they change the mode
     * without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showStatusToast(statusMessage);
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and, separately, to the service's playlist,
     * which can be a different object.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service's playlist is shuffled only when hasSameOrder(playlist) is false. When
            // both fields point to one object, that object was already shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean forceShuffle = true;
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        forceShuffle = false;
                    }
                }

                if (forceShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showStatusToast(statusMessage);
        }
    }

    /**
     * Reads the stored mode name, defaulting to OFF. valueOf throws IllegalArgumentException for
     * an unknown name instead of returning null, so the fallback chain below runs only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefsRepeatMode =
                    prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(prefsRepeatMode);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefsPlaylistMode =
                    prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(prefsPlaylistMode);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Builds the menu from the current flags: share becomes an always-shown action when enabled,
     * and the refresh item is kept only when needRefreshAction is set. A spinner requested before
     * the menu existed starts here, now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu item matching the stored mode: off for SEQUENTIAL, on for
        // anything else.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleOptions = shuffleItem.getSubMenu();
            if (shuffleOptions != null) {
                int shuffleId = R.id.shuffle_mode_on;
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleMode = shuffleOptions.findItem(shuffleId);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }

        // Maps the stored repeat mode to its submenu item; OFF is also the default when none of
        // the cases match.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatOptions = repeatItem.getSubMenu();
            if (repeatOptions != null) {
                int repeatId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatMode = repeatOptions.findItem(repeatId);
                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items. Shuffle selections leave handled false, so the base class also sees
     * them, and repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Handle item selection
            case R.id.goto_current_track: {
                // This item answers with the no-current-track toast in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Sends the stop action to the service's own class; without a service the item still
            // counts as handled.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";
                // Share text comes from, in order: the service's now-playing text plus the uri
                // when the track allows it, then the playlist's current item, then a title from
                // AudioLabels.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The service's no-track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            ! trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    // Only remote tracks add their uri, so a local track is shared by title alone.
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described instead.
                    AudioItem currentTrack = playlist.getCurrentItem();
                    text = describeTrack(currentTrack);
                }

                // An empty text falls back to a label from AudioLabels for pendingAutoPlayIndex,
                // in the same listening_to format.
                if (text.length() == 0) {
                    String title = AudioLabels.getLabel(this, pendingAutoPlayIndex);
                    text = getString(R.string.listening_to, title);
                }

                // Trigger the share action
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                // A plain-text send intent, started directly.
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saving the scroll position first lets refreshPlaylistView return to the same row
                // once the expanded playlist arrives.
                savePlaylistPosition();

                startPlaylistExpand();

                getEventName();
                getString(R.string.Audio39497_activity_title);
                // Two events are logged for a refresh, one with the label and one without.
                Analytics.trackEvent(getActivityType(), EVENT_ACTION_REFRESH, EVENT_LABEL);
                Analytics.trackEvent(getActivityType(), EVENT_ACTION_REFRESH, null);

                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Expands the refresh item's action view at once when the item exists; otherwise only sets
     * startProgressWhenReady so onCreateOptionsMenu can do it later.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Collapses the action view if there is one and clears any pending spinner request.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist is the same
     * playlist; it says nothing about whether audio is playing. Receivers, buttons and the seek
     * bar use it to ignore a service busy with another playlist.
     */
    private boolean isServicePlayingPlaylist() {
        boolean playingPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist serviceQueue = audioService.getPlaylist();
            if (playlist.isSamePlaylist(serviceQueue)) {
                playingPlaylist = true;
            }
        }

        return playingPlaylist;
    }

    /**
     * Adds items for the row at the given position, each with that position as its item id. An
     * invalid position adds nothing; the track-info item appears only when the item exists, and
     * the ringtone item also requires isPhoneDevice.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audio = playlist.getItem(position);
        if (audio != null) {
            contextMenu.setHeaderTitle(audio.title);
            contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled) {
            if (isPhoneDevice()) {
                contextMenu.add(CONTEXT_MENU_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            contextMenu.add(CONTEXT_MENU_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(CONTEXT_MENU_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(CONTEXT_MENU_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }


    /**
     * Reads the position back from the item id and dispatches on the group id; -1 and unknown
     * groups go to the base class, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_PLAY: {
                playTrackAt(index);

                getEventName();
                getString(R.string.Audio39497_activity_title);
                Analytics.trackEvent(getActivityType(), EVENT_ACTION_PLAY, EVENT_LABEL);
                break;
            }
            // Resume restarts the track through playTrackAt, the same as Play.
            case CONTEXT_MENU_RESUME: {
                playTrackAt(index);

                getEventName();
                getString(R.string.Audio39497_activity_title);
                Analytics.trackEvent(getActivityType(), EVENT_ACTION_PLAY, EVENT_LABEL);
                break;
            }
            case CONTEXT_MENU_PAUSE: {
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track; other rows do nothing.
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;
            }
            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;
            }
            // For the current track the service seeks to 0 and, when the cache service is bound,
            // the cached progress is reset; for any other row only the cached progress is reset,
            // and only with a bound cache service. The list is redrawn when either reset happened.
            case CONTEXT_MENU_RESET_PLAYBACK_POSITION: {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean resetService = false;
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            AudioItem audio = playlist.getItem(index);
                            cacheService.setProgress(audio.uri, 0);
                        }
                        resetService = true;
                    } else if (cacheService != null) {
                        AudioItem audio = playlist.getItem(index);
                        cacheService.setProgress(audio.uri, 0);

                        resetService = true;
                    }
                    if (resetService) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly when the cache service is bound, otherwise sends it
            // a DELETE intent with the uri.
            case CONTEXT_MENU_REMOVE_FILE: {
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audio.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audio.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Queues a download whose completion starts playback; live streams and items that are
            // not downloadable are skipped. The play request is a PendingIntent for the audio
            // service carrying track index, playlist id, manager prefix, title and a nested
            // pending load intent for the saved file, and it goes to the cache service directly or
            // inside a DOWNLOAD intent.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null && audio.isDownloadable()) {
                        if (!audio.type.isLiveStream()) {
                            // Intents that differ only in extras count as equal when
                            // PendingIntents are matched, so a fresh request code from IdGenerator
                            // keeps this play request from reusing an earlier one with other
                            // extras.
                            int requestCode = IdGenerator.next();
                            Playlist cachedPlaylist = playlist;

                            String title = audio.title;

                            Intent startIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this,
                                    AudioService.class);
                            startIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
                            startIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

                            if (cachedPlaylist != null) {
                                String id = cachedPlaylist.id;
                                startIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", id);
                            }

                            String prefix = Audio39497_PlaylistManager.getActionPrefix();
                            startIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                            }

                            // Lets whoever fires the play request reload the saved playlist file
                            // through the playlist manager.
                            Intent loadIntent =
                                    Audio39497_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                            PendingIntent loadPendingIntent =
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0);
                            startIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            PendingIntent playPendingIntent =
                                    PendingIntent.getService(this, requestCode, startIntent, 0);
                            // A null PendingIntent reports that the audio service could not be
                            // started and skips the download.
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audio.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audio.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getString(R.string.Audio39497_activity_title);
                                Analytics.trackEvent(getActivityType(), EVENT_ACTION_PLAY, EVENT_LABEL);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it nothing is sent.
                if (playlist != null && cacheService != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null) {
                        cacheService.cancelDownload(audio.uri);
                    }
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD: {
                // Plain download without autoplay: a direct call when the cache service is bound,
                // otherwise a DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null && audio.isDownloadable()) {
                        if (!audio.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadUrl(audio.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audio.uri);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null) {
                        audio.type.isLiveStream();
                        // pendingTrackItem must be set before showDialog, because onPrepareDialog
                        // for the wait dialog reads it to choose and start the metadata task.
                        pendingTrackItem = audio;
                        showDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SHARE: {
                Intent intent = null;
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null) {
                            String title = describeTrack(audio);
                            // An empty description falls back to an AudioLabels title in the
                            // listening_to format.
                            if (title.length() == 0) {
                                title = AudioLabels.getLabel(this,
                                        pendingAutoPlayIndex);
                                title = getString(R.string.listening_to, title);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, title);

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
            }
            case CONTEXT_MENU_RINGTONE: {
                // Write-settings access is checked first; only once it is granted does the flow go
                // on to the storage permission, here or from onActivityResult.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_FOR_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_FOR_RINGTONE, index);
                    }
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_FOR_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_FOR_NOTIFICATION, index);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ALARM: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_FOR_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_FOR_ALARM, index);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Remembers the type and row, then either acts at once when storage access is granted or
     * prompts for it. With a rationale to show, the dialog's OK button issues the request;
     * otherwise the request is made straight away. In both prompt cases the method returns and
     * onRequestPermissionsResult finishes the job with the stored row.
     */
    private void requestStoragePermission(int requestCode, int index) {
        pendingStorageType = requestCode;
        pendingStorageIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingStorageType doubles as the request code so
                                // onRequestPermissionsResult can map it back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio39497.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingStorageType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingStorageType = -1;
                                pendingStorageIndex = -1;
                                break;
                            }
                            default: {
                                pendingStorageType = -1;
                                pendingStorageIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingStorageType = -1;
                        pendingStorageIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            return;
        }

        // Permission already held: apply the sound now, then clear the pending fields.
        switch (requestCode) {
            case REQUEST_STORAGE_FOR_RINGTONE: {
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_STORAGE_FOR_NOTIFICATION: {
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_STORAGE_FOR_ALARM: {
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }

        pendingStorageType = -1;
        pendingStorageIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value; dismissing
     * the dialog otherwise goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * The request code picks the ringtone type and the row comes from pendingStorageIndex. An
     * empty grantResults array, as from an interrupted request, applies nothing, and the pending
     * fields are cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_FOR_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingStorageIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_STORAGE_FOR_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingStorageIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_STORAGE_FOR_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingStorageIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingStorageType = -1;
        pendingStorageIndex = -1;
    }

    /**
     * Stores the type and row, explains the need, and on OK opens the system screen where the user
     * can let this app modify system settings; the answer comes back in onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingStorageType = requestCode;
        pendingStorageIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingStorageType = -1;
                        pendingStorageIndex = -1;
                        break;
                    }
                    default: {
                        pendingStorageType = -1;
                        pendingStorageIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingStorageType = -1;
                pendingStorageIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    /**
     * Called from task callbacks and error paths; clears the task and pending item at once, then
     * posts the UI work to the main thread. Metadata other than null and StreamMetadata.empty(),
     * compared by identity, fills the title and the stream status text; otherwise only the item's
     * title is used. Artist, album and year are reset to empty in every case, so their sections
     * stay hidden.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata result) {
        infoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The wait dialog is removed rather than dismissed, so it is created afresh
                    // the next time it is shown.
                    removeDialog(DIALOG_TRACK_INFO_WAIT);

                    if (result != null && result != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A song title is appended after a blank line: title "A" and song "B" give
                        // "A", two line separators, then "B".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String listenerCountText = getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        String peakListenerCountText = getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        String maxListenerCountText = getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        // The status text stacks the online or offline line, listener counts,
                        // peak, maximum and bitrate, each separated by the system line separator.
                        String bitrateText = getString(R.string.metadata_bitrate, result.bitrate);
                        // A status of 0 is shown as offline; any other value as online.
                        trackInfoShoutcast = getString((result.status != 0)
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) + lineSeparator +
                                listenerCountText + lineSeparator +
                                peakListenerCountText + lineSeparator +
                                maxListenerCountText + lineSeparator +
                                bitrateText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether the uri differs from lastBadHtml; a
                    // null uri counts as not new.
                    if (isNewNowPlaying(item.uri)) {
                        Analytics.trackEvent(getActivityType(), EVENT_ACTION_TRACK_INFO, "Valid 7.html");
                    } else {
                        Analytics.trackEvent(getActivityType(), EVENT_ACTION_TRACK_INFO, "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True from showing the info dialog until its OK button or cancel; saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * autoPlayTrack holds a requested track index, -1 for none; autoPlayPending asks for the first
     * track instead. Both are consumed once the playlist and service are both ready.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Item whose metadata is being fetched; non-null means the wait dialog is in progress, and it
     * is saved as a parcelable across recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * Running metadata task, cancelled when the wait dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;

    /**
     * Uri of the last live stream whose metadata fetch returned null; later info requests for that
     * uri skip the fetch. Marked volatile so a write from another thread is seen by the main
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * False for a null url or for the url recorded in lastBadHtml, true otherwise.
     */
    private boolean isNewNowPlaying(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Dialog contents, filled by showTrackInfoDialog and read by onPrepareDialog; saved and
     * restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Creates each managed dialog once; it is reused until removeDialog. Cancelling the wait
     * dialog cancels the running task, clears the pending item and removes the dialog, but only
     * when a task exists.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO_WAIT:
                ProgressDialog pBar = new ProgressDialog(this);
                dialog = pBar;
                pBar.setMessage(getString(R.string.getting_track_info));
                pBar.setIndeterminate(true);
                pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO: {
                // Kept in a field because onPrepareDialog fills its views and onSaveInstanceState
                // reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder completeBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel end the showing state, so a recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = completeBuilder.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the view from the
     * trackInfo fields; for the wait dialog it starts the metadata fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section below follows one rule: heading, divider and text are visible with
                // the value when it is non-empty, and all three are GONE otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its text,
                        // when the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_WAIT) {
            // Picks the task by item kind: live streams use MetadataFetchTask unless their uri is
            // lastBadHtml, assets use AssetInfoTask on an opened file descriptor, and anything
            // else uses FileMetadataTask on the uri. Each route ends in showTrackInfoDialog.
            final AudioItem audio = pendingTrackItem;
            if (audio != null) {
                if (audio.type.isLiveStream()) {
                    // AudioItem is a live stream

                    if (!isNewNowPlaying(audio.uri)) {
                        // Old 7.html, just go with what we have
                        showTrackInfoDialog(audio, StreamMetadata.empty());
                    } else {
                        pendingTrackItem = audio;

                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata result) {
                                // A null result marks this stream's uri as bad, so the next info
                                // request for it shows the dialog without fetching.
                                if (result == null) lastBadHtml = audio.uri;
                                showTrackInfoDialog(audio, result);
                            }
                        };

                        MetadataFetchTask metadataTask = new MetadataFetchTask(streamListener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{audio.uri});
                    }
                    return;
                }

                pendingTrackItem = audio;

                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamMetadata result) {
                        showTrackInfoDialog(audio, result);
                    }
                };

                // Assets are opened relative to the playlist folder when one is set.
                if (audio.isAsset()) {
                    // AudioItem is an asset
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String filename = audio.uri;

                        String folder = playlist != null ? playlist.folder : null;
                        // With folder "x" and file "y.mp3" the path is "x/y.mp3"; a null or empty
                        // folder uses the file name as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // If the asset cannot be opened the task is dropped and the dialog shows
                        // with empty metadata.
                        e.printStackTrace();

                        infoTask = null;
                        pendingTrackItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    showTrackInfoDialog(audio, StreamMetadata.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                FileMetadataTask streamTask = new FileMetadataTask(listener);
                infoTask = streamTask;
                streamTask.execute(new String[]{audio.uri});
            } else {
                // Shouldn't happen, just dismiss the dialog
                if (mainHandler != null) {
                    // Posted so the removal happens after this prepare call has returned.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    });
                }
                Analytics.trackEvent(getActivityType(), EVENT_ACTION_TRACK_INFO, "Error (AudioItem null)");
            }
        }
    }

    /**
     * Returning from the write-settings screen: if access is now granted, the stored type and row
     * continue into the storage permission step; otherwise they are cleared. The base class sees
     * every result too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // User says yes to requested permission
                if (pendingStorageType != -1 && pendingStorageIndex != -1) {
                    requestStoragePermission(pendingStorageType, pendingStorageIndex);
                }
            } else {
                pendingStorageType = -1;
                pendingStorageIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony service counts as a phone; otherwise any phone type other than NONE
     * does.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
     * valid and that the track is not a live stream, with a toast for each failure. Ringtones also
     * need a phone device; notification and alarm sounds do not. The work itself goes to
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String typeName = getTypeLabel(type);

            String error = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();

            return;
        }

        Playlist items = playlist;
        if (items != null) {
            AudioItem audio = null;
            if (items.isValidIndex(index)) {
                audio = items.getItem(index);
            }

            if (audio != null) {
                if (audio.type.isLiveStream()) {
                    String typeName = getTypeLabel(type);

                    String error = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();

                    return;
                }

                if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", audio);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every caller in this class passes one of the three RingtoneManager types; any other value
     * throws.
     */
    private String getTypeLabel(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Builds "title (album, year, artist)" with empty parts left out, appends the uri for remote
     * tracks, and falls back to the bare uri when the title is empty. For example title "T", no
     * album, year "Y", artist "A" and remote uri "u" give "T (Y, A) u". The result is wrapped in
     * the listening_to format in every case, even when it is empty.
     */
    private String describeTrack(AudioItem audio) {
        String title = "";

        if (audio != null) {
            String itemTitle = audio.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                title = itemTitle;

                // Add extra details if available
                String series = audio.album;
                String year = audio.year;
                String artist = audio.artist;
                boolean hasSeries = series != null && series.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;

                if (hasSeries || hasYear || hasArtist) {
                    title += " (";

                    if (hasSeries) {
                        title += series;
                        if (hasYear) {
                            title += ", " + year;
                        }
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                    } else if (hasYear) {
                        title += year;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                    } else if (hasArtist) { // There is no other possibility
                        title += artist;
                    }

                    title += ")";
                }

                if (audio.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audio.uri;
                }
            } else {
                // Just the URL
                String url = audio.uri;
                if (url != null && url.length() > 0) {
                    title = audio.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Dispatches on the view id of the transport and mode buttons.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Plays the playlist's current index, or 0 without a playlist; a current index of -1 is
        // passed to the service as it is.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int position = 0;
                if (playlist != null) {
                    position = playlist.getCurrentIndex();
                }
                startIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
                startIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventName();
                getString(R.string.Audio39497_activity_title);
                Analytics.trackEvent(getActivityType(), EVENT_ACTION_PLAY, EVENT_LABEL);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves tracks itself; otherwise only the
            // local playlist's current index moves and the list is redrawn, without starting
            // playback.
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode playlistMode = getPlaylistMode();

            // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a toast.
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Looks the seek bar up again and, when the service plays this playlist, enables it and copies
     * duration, position, title and play state from the service, starting the progress ticker
     * while playing. Otherwise the bar is disabled, both times read "0:00", the title shows the
     * no-track text and the blink stops.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached or the current text
                    // is null or the no-track text, so a title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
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
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service plays this playlist; the
                // elapsed-time label follows the drag whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser || audioService == null) {
                            return;
                        }

                        if (isServicePlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // setPlayButtons applies the same playlist check again.
                setPlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved file no older than maxAgeMillis; the answer is a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter starts an expansion.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39497.PlaylistManager.action.LOAD",
                null, this, Audio39497_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist itself goes through the static
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39497.PlaylistManager.action.SAVE",
                null, this, Audio39497_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio39497_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of the two buttons is visible when both exist: pause appears only when playing
     * is true and the service plays this playlist.
     */
    private void setPlayButtons(boolean playing) {
        boolean uiPlaying = playing && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (uiPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (uiPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints with the active color; every other mode restores the shuffle drawable
     * with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS use the active tint with their own drawables; OFF and any other
     * value use the plain repeat drawable with the inactive tint. In the ALL_TRACKS case the
     * second setColorFilter call replaces the first, so the active tint is what shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                case ONE_TRACK: {
                    repeatImage.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatImage.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                case OFF: {
                    repeatImage.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Ignores null or empty messages.
     */
    private void showStatusToast(String statusMessage) {
        if (statusMessage != null && statusMessage.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(statusMessage);
                statusToast.show();
            }
        }
    }

    /**
     * Looked up once and then cached.
     */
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

    /**
     * Last text given to setTrackTitle; saved across recreation and compared against the no-track
     * text to decide whether the title may be replaced or cleared.
     */
    String statusText;
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Does nothing until the time label has been found, since the blinker only toggles that label.
     */
    private void hideTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks that a file
     * exists at the path the cache service gives for the name.
     */
    private boolean isCachedFilePresent(String name) {
        return cacheService != null && name != null && name.length() > 0
                && new File(cacheService.getFilePath(name)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns without touching the service when the service's playlist is a different
        // playlist. When it is the same playlist but not equal to the activity's, the index is
        // kept if the service's item there matches its current item, and otherwise found by item
        // and then by uri. Example: index 4 no longer matches and the current item sits at 6 in
        // the new list, so the new playlist moves to 6. A service without a playlist just receives
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, so the new list
                // shows the service's state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Ignores every broadcast unless the service plays this playlist; state changes also redraw
     * the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                // Ignore broadcasts that are not about this playlist
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String stateText =
                        intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name; valueOf throws for a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Stopped: {
                        // Stopped resets the bar and time, shows play, stops the blink and blanks
                        // the title unless it already shows the no-track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        setPlayButtons(false);
                        hideTitleBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        setPlayButtons(true);
                        hideTitleBlink();
                        break;
                    }
                    // Paused starts blinking the elapsed time; Stopped, Playing and Preparing stop
                    // it.
                    case Paused: {
                        setPlayButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    // Preparing already shows pause and resets the bar and time before the track
                    // starts playing.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayButtons(true);
                        hideTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is known, as after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no-track text. Any other text is blanked while the
                // service is stopped and a real title is showing, in line with the Stopped
                // handling.
                String text = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            statusText != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text.
                String error = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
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
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's playlist
     * with the stored modes, sync it with the service and refresh the list and icons; NOT_LOADED
     * falls back to an expansion; ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39497.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||: the service is not updated when it is missing or
                // already holds a playlist other than the current one; a service with no playlist
                // is updated.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio39497_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back to the file at once; the expand request
                    // passes SAVE_AFTER_EXPANDING instead, so the expanded branch has no such
                    // call.
                    savePlaylistFile();
                    // updateService is true only when audioService was non-null.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A NOT_LOADED reply starts an expansion, as the Refresh item does.
                startPlaylistExpand();
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39497.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio39497_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshSpinner();
                return;
            }
            if (!"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39497.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39497.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf; ERROR_SAVING and ERROR_LOADING return
                // without further action.
                String statusExtra = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
     * Background pass that reconciles each cache record of the owner's playlist with the files on
     * disk and with the service's playback state, returning true when any record changed so
     * onPostExecute redraws the list. Both loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Audio39497 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean cacheChanged = false;

            Playlist playlist = owner.playlist;
            if (playlist != null && owner.cacheService != null) {
                // With the cache disabled validate is false, so isCachedFilePresent is never
                // called and every file counts as missing: saved records are marked unsaved and
                // DOWNLOADED records go back to NONE.
                boolean validate = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean servicePlayingPlaylist =
                            owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // An item counts as current only when the service plays this playlist; both
                    // uses of itemIsCurrent below also require servicePlayingPlaylist.
                    AudioItem currentItem = AudioItem.empty();
                    if (servicePlayingPlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    }

                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = owner.playlist.getItem(i);
                        if (listItem != null) {
                            String url = listItem.uri;
                            boolean itemIsCurrent = listItem.isSameAs(currentItem);

                            if (owner.cacheService.containsItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);

                                // A saved record whose file is gone is marked unsaved.
                                if (cacheItem.cached) {
                                    boolean fileSaved = validate && owner.isCachedFilePresent(cacheItem.fileName);
                                    if (!fileSaved) {
                                        owner.cacheService.setSaved(url, false);

                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileSaved = validate && owner.isCachedFilePresent(cacheItem.fileName);
                                    if (fileSaved) {
                                        owner.cacheService.setSaved(url, true);
                                    } else {
                                        owner.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only with auto-download on, and only
                                // when downloadable and not live.
                                if (autoDownload &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        owner.cacheService.downloadUrl(listItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything but the current item
                                    // of the playing playlist is reset to STOPPED.
                                    if (!servicePlayingPlaylist || !itemIsCurrent) {
                                        owner.cacheService.setState(url, CacheItem.CacheState.STOPPED);

                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; any other service state skips the
                            // item without counting a change.
                            if (servicePlayingPlaylist && itemIsCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Audio service not connected, only update states based on cached files
                    int count = owner.playlist.size();
                    // Here only saved and DOWNLOADED records are checked; a saved record whose
                    // file is present, and any other state, is skipped without counting a change.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = owner.playlist.getItem(i);
                        if (listItem != null) {
                            String url = listItem.uri;
                            if (owner.cacheService.containsItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);

                                if (cacheItem.cached) {
                                    boolean fileSaved = validate && owner.isCachedFilePresent(cacheItem.fileName);
                                    if (!fileSaved) {
                                        owner.cacheService.setSaved(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileSaved = validate && owner.isCachedFilePresent(cacheItem.fileName);
                                    if (fileSaved) {
                                        owner.cacheService.setSaved(url, true);
                                    } else {
                                        owner.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }

            return cacheChanged;
        }

        /**
         * Redraws only after an uncancelled pass that changed something.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

}
