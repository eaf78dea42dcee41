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
import android.content.res.Resources;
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
 * Acts as the click listener for every transport button and indicator in the controls bar, and as
 * both PlaylistAdapter listeners, so the adapter reports row taps to onTrackClick and builds row
 * context menus through onCreateTrackContextMenu.
 */
public class Audio39488 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.TrackClickListener {

    private static boolean logEnabled = true;
    /**
     * Static, so one helper serves every instance of this activity; isAdEnabled asks it with this
     * activity and the string "none".
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    /**
     * Action and labels passed to Analytics.trackEvent when the track info dialog is shown;
     * showTrackInfo picks the valid or invalid page label through hasNewTrackInfo, and
     * onPrepareDialog appends a suffix to the error label when no item was pending.
     */
    static final String ACTION_SHOW_TRACK_INFO_TYPE = "Show Track Info";
    static final String TRACK_INFO_INVALID_PAGE_LABEL = "Invalid 7.html";
    static final String TRACK_INFO_VALID_PAGE_LABEL = "Valid 7.html";
    static final String TRACK_INFO_ERROR_LABEL = "Error";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the trailing comment
     * on each key names the type stored under it.
     */
    private static final String STATUS_TEXT_KEY = "StatusText"; // String;
    static final String SHOW_TRACK_INFO_KEY = "ShowingTrackInfo"; // boolean;
    static final String LAST_BAD_7_HTML_KEY = "LastBad7Html"; // String;
    static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo"; // AudioItem;
    static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle"; // String;
    static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast"; // String;
    static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist"; // String;
    static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum"; // String;
    static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear"; // String;
    static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription"; // String;
    static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY"; // int;
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction"; // boolean;
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable"; // boolean;
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady"; // boolean;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * progress dialog is removed with removeDialog after each use so it is rebuilt the next time.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it stays
     * clear of 1, 2 and 3, which are used as runtime permission request codes for the three sound
     * types.
     */
    private static final int REQUEST_MANAGE_WRITE_PERMISSION = 50;

    /**
     * Runtime permission checked before a track is copied out to be used as a ringtone,
     * notification or alarm sound.
     */
    private static final String EXTERNAL_SAVE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Only changes when applyThemeColors(int, int) is given a background other than -1, which then
     * also paints the music controls bar.
     */
    private int backgroundColor;
    /**
     * Stays -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    /**
     * Mirrors the last text given to setTrackTitle; it is saved across recreation and compared
     * with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Null until the audio connection delivers the service and reset to null in onDestroy; a lost
     * connection only clears serviceBound, so the reference can outlive the binding.
     */
    private AudioService audioService;
    /**
     * The bind is made in onStart (and in playTrack when unbound) with BIND_AUTO_CREATE, so this
     * callback runs again after every restart and everything in it must tolerate being repeated.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service out through serviceRef.get(), which can yield null,
            // hence the null checks on audioService below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Refreshing the controls first makes the seek bar, times and title reflect the
            // service before the playlists are reconciled.
            updatePlaybackUi();

            if (audioService != null) {
                // When the service is paused on this activity's playlist the elapsed-time label
                // starts blinking again, as it does on a Paused broadcast.
                if (isPlayingPlaylist()) {
                    boolean isPaused = audioService.getState() == AudioService.PlaybackState.Paused;
                    if (isPaused) {
                        if (blinkTimer != null) {
                            // Start blinker on time label
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Reconciles the activity's playlist with whatever the service already holds; a
            // different playlist in the service is left untouched so playback of another list is
            // not disturbed.
            if (playlist != null && audioService != null) {
                Playlist theServicePlaylist = audioService.getPlaylist();

                // An empty service gets this playlist, starting at position 0 with auto-resume
                // off, so nothing plays until asked.
                if (theServicePlaylist == null || theServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // When the service already plays this playlist, its instance is adopted so
                    // current index and player state are shared objects, and the adapter is
                    // pointed at the same instance to draw its rows.
                    if (playlist.isSamePlaylist(theServicePlaylist)) {
                        playlist = theServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(theServicePlaylist);
                        }
                    }
                }

                // An explicit AutoPlayTrack from the launching intent wins over autoPlayPending.
                // Both are cleared right after, played or not, so a later reconnect does not start
                // the track again.
                if (autoPlayTrack >= 0) {
                    // The requested track is played only when the service is stopped, or paused on
                    // some other playlist; if it is playing anything, or paused on this same
                    // playlist, the request is dropped but still cleared below.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat indicators are redrawn from the stored preferences on every
            // connection, even when the service reference is null.
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its reference, so later code that checks it
        // for null can still reach the old service object.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }    
    };
    /**
     * serviceBound is set by the connection callback, while bindPending covers the gap between
     * bindService and that callback so onStart does not bind twice; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * File names handed to the cache service each time it connects: entries in CACHE_FILENAME are
     * merged by mergeAndDelete, then OLD_CACHE_FILENAME is set as the current file, in that order.
     */
    static final String CACHE_FILENAME = "audio_cache.dat";
    static final String OLD_CACHE_FILENAME = "Audio39488_cache.dat";
    private MetadataLoader metadataLoader;

    private AudioCacheService cacheService;
    /**
     * Bound in onStart whenever cacheServiceBound is false and unbound in onStop;
     * cacheServiceBound only turns true once this callback has run.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;

            // These two calls repeat on every connection, that is after every onStart, not only
            // once per launch.
            cacheService.mergeAndDelete(CACHE_FILENAME);
            cacheService.setCurrentFile(OLD_CACHE_FILENAME);
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The loader is dropped together with the cache connection it belongs to.
            metadataLoader = null;
        }    
    };
    private boolean cacheServiceBound;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers it
     * when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so its background pass does not keep running against an
     * activity that has released its services.
     */
    private Audio39488.PlaylistCacheSyncTask cacheSyncTask;

    /**
     * The list shown in the RecyclerView; it can be replaced by the service's instance on
     * connection, or by the manager's list when a load or expansion finishes.
     */
    private Playlist playlist;
    int currentIndex = -1;

    /**
     * A single Toast is kept and its text replaced, so quick taps on the indicators update one
     * message instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Replaced in applyThemeColors once the toolbar theme resolves; until then this literal is
     * used for the active tint.
     */
    private int activeColor = -536870913;

    private int inactiveColor = -536870913;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Flipped on every tick of the blink timer to alternate the label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread;
     * showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track position waiting on a permission
     * answer; both go back to -1 whenever the flow ends by success, refusal or cancel.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Switches read by onCreateTrackContextMenu and onContextItemSelected to add and honour the
     * matching menu entries; the shown code assigns them only here.
     */
    private boolean notificationEnabled = false;

    private boolean ringtoneEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Inflated in onCreateDialog for the track info dialog and reused by onPrepareDialog and
     * onSaveInstanceState, which reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info text; saved only while that dialog is showing, and
     * reapplied by a posted scroll when the dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * Sections of the track info dialog composed by showTrackInfo, saved and restored with the
     * instance state, and rendered by onPrepareDialog, where a null or empty value hides its
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose track info is being fetched; set before showDialog(DIALOG_PROGRESS), read in
     * onPrepareDialog to start the fetch, and cleared when info is shown, the fetch fails or the
     * dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;

    /**
     * Compared with an item's URI in hasNewTrackInfo; it is saved and restored with the instance
     * state.
     */
    volatile String lastInvalidPage;

    /**
     * True when the playlist comes from the manager service (load, expand, save) instead of being
     * built directly from resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * True when the refresh menu item should stay; onCreateOptionsMenu removes it otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Held only while the menu has a refresh item; null otherwise, which makes
     * startRefreshAnimation defer instead of animating.
     */
    private MenuItem refreshMenuItem;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; cleared once used
     * so a reconnect or a later playlist update does not start it again.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;

    /**
     * Polls the service for the current position and mirrors it on the seek bar and elapsed-time
     * label; it reposts itself every 1000 ms only while the service reports playing, so it ends on
     * its own once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            // A position of -1 means none is available, for example before a track is prepared.
            int curTime = audioService.getPosition();

            if (curTime != -1) {
                seekBar.setProgress(curTime);

                String curTimeStr = TimeFormatter.format(curTime);
                setCurrentTime(curTimeStr);
            }
            else {
                // The seek bar is given the same -1 here while the label is reset to 0:00.
                seekBar.setProgress(curTime);
                setCurrentTime("0:00");
            }

            // Posting through the seek bar runs the next tick on the UI thread, where the views
            // may be touched.
            boolean isPlaying = audioService.isPlaying();
            if (isPlaying) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Each tick toggles the elapsed-time label: with blinkVisible false the label goes invisible
     * and the flag turns true, so the next tick shows it again. Started when playback is paused,
     * stopped by showTimeLabel and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView == null) {
                return;
            }

            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkVisible = !blinkVisible;
        }
    });
    /**
     * True while the track info dialog is open; cleared by its OK button or cancel, saved in the
     * bundle, and used by onCreate to force a fresh playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Delegates to the shared static helper, passing this activity and the string "none".
     */
    @Override
    protected final boolean isAdEnabled() { return adHelper.isEnabled(this, "none"); }

    @Override
    public final String[] getActivityClasses() {
        Resources res;

        res = getResources();

        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        String title = getString(R.string.Audio39488_activity_title);

        return title;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires every button to onClick, restores saved dialog and flag state,
     * reads the auto-play request, and then either builds the playlist from resources or asks the
     * manager service for it, depending on isExpandable and on whether the manager is already
     * busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39488_activity_title);

        // The controls bar lives in a ViewStub and is inflated here, before any of its buttons are
        // looked up below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // -1 equals View.NO_ID, which keeps the id the inflated layout already has instead of
            // assigning a new one.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because setPlayPauseVisible toggles them often; the
        // other buttons are only wired once.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in several later methods, so the
        // audio_main layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true only when the bundle held a pending track-info item, which then forces the
        // playlist to be loaded with a maximum age of 0.
        boolean hasSavedInstanceState = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO_KEY);

            lastInvalidPage = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);

            // A track-info fetch that was under way when the activity was destroyed is remembered
            // so the restored progress dialog can restart it.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                hasSavedInstanceState = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);

            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);

            // Defaults to 0 because onSaveInstanceState writes this key only while the dialog was
            // showing.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // Reapplying the saved title at once avoids the controls showing an empty title until
            // the service reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);

            needRefreshAction =
                    savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);

            playlistExpandable =
                    savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, not on recreation, so a rotation
        // does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Despite the variable name, this is true while the manager service is still loading or
        // expanding, in which case no new request is sent.
        boolean playlistLoaded = Audio39488_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistLoaded) {
            // Expandability is decided from the track types and files arrays; an expandable
            // playlist is fetched through the manager service rather than built here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39488_track_types,
                    R.array.Audio39488_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis;
                // A maximum age of 0 forces a fresh load when the track info dialog was showing or
                // a fetch was pending; otherwise a saved playlist younger than 86400000 ms (24
                // hours) is accepted.
                if (showingTrackInfo || hasSavedInstanceState) {
                    maxAgeMillis = 0;
                }
                else {
                    maxAgeMillis = 86400000L;
                }

                loadPlaylist(maxAgeMillis);
            }
            else {
                // A non-expandable playlist is built right away from parallel resource arrays of
                // files, titles, descriptions and types, rooted at this asset folder.
                String resourceFolder = "Audio39488/playlist_342287_214224_39488";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = resourceFolder;
                expander = expander.addTracks(this,
                        R.array.Audio39488_track_files,
                        R.array.Audio39488_track_titles,
                        R.array.Audio39488_track_descriptions,
                        R.array.Audio39488_track_types);
                // The stored shuffle and repeat modes are applied before build so the new playlist
                // starts in the user's last modes.
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                updatePlaylistView();
            }
        }
        else {
            // With the manager already busy, a fresh start recomputes the flags, while a
            // recreation keeps the values restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio39488_track_types,
                                                R.array.Audio39488_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The options menu does not exist yet, so this only sets startProgressWhenReady and
            // onCreateOptionsMenu starts the animation later.
            if (Audio39488_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation; the display can be null, in which case displayRotation
        // stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the active colour from the toolbar theme instead of an
        // explicit primary colour.
        applyThemeColors(-1);
    }

    /**
     * Tints the controls: play, pause, previous, next, title and both time labels get the active
     * colour, the shuffle and repeat indicators the dimmer inactive colour, which
     * updateShuffleIndicator and updateRepeatIndicator later adjust per mode.
     */
    private void applyThemeColors(int primaryColor) {
        // With -1 the active colour is the text colour of the toolbar theme; when that theme
        // attribute does not resolve, the previous activeColor is kept.
        if (primaryColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeRes));
            }
        }
        else {
            activeColor = primaryColor;
        }

        // The inactive colour starts equal to the active one and is replaced by the theme's
        // secondary text colour when the toolbar theme resolves.
        inactiveColor = activeColor;

        int res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (res != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, res), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * A background of -1 leaves the controls background as it is; the primary colour is always
     * passed on, so -1 there again means the theme colour.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int primaryColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.backgroundColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    /**
     * Builds the string "audio_event" by lowercasing a constant.
     */
    private static String getEventLabel() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Connects to both services and registers the three local receivers for the visible lifetime;
     * onStop undoes each step. updatePlaybackUi runs at the end so the controls show the idle
     * state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // The guard keeps a second bind from being issued while the first is still pending or
        // already connected.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START",
                    null,
                    this, AudioService.class);
            // The bind intent carries the START action and a player type of 0, the same value
            // every play intent in this class sends.
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // There is no pending flag for the cache bind, so cacheServiceBound only turns true once
        // cacheConnection has run.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the service's state, now-playing text, position, track and error broadcasts;
        // all are handled by AudioServiceReceiver.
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
            IntentFilter filter =
                new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for the manager's loaded, not-loaded, saved, expanded and error results for this
        // playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39488.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39488.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39488.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the connection callback in most cases, so with audioService still null the
        // controls show the disabled idle state.
        updatePlaybackUi();
    }

    /**
     * When returning to a stopped activity, an expandable playlist is refreshed according to the
     * manager's status: EXPANDED triggers a new expansion, SAVED a load accepting files up to 24
     * hours old; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio39488_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
                return;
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
     * Stores the list's scroll position and the player state while the activity is still fully set
     * up, since onStop may not be reached.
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
     * Releases what onStart set up and saves an expandable playlist unless the manager is already
     * saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio39488_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads this activity's services, so it is cancelled before they are unbound
        // below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing bindPending as well lets the next onStart issue a new bind.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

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

        // Dropping the cached views makes the next updatePlaybackUi look them up again and rewrite
        // the title, because its title check treats a null trackTitleView as needing an update.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so an animation requested while stopped does not
        // start when the menu is next built.
        stopRefreshAnimation();
    }

    /**
     * Stops background work tied to this instance: a pending track-info fetch is cancelled so its
     * result does not open a dialog for a destroyed activity, and the blink timer is stopped.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state and the UI flags that onCreate restores; the playlist
     * itself is not saved here but kept by the manager service or rebuilt.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch is under way; onCreate uses its presence
        // to force a fresh playlist load.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        outState.putString(LAST_BAD_7_HTML_KEY, lastInvalidPage);

        outState.putBoolean(SHOW_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll position is captured only while the dialog is showing and its scroll view
        // exists; otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts an asynchronous expansion of the playlist in the manager service; the result arrives
     * later as a PLAYLIST_EXPANDED or ERROR broadcast, whose handlers adopt the new list and stop
     * the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39488.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39488_PlaylistManager.class);

        String resourceFolder = "Audio39488/playlist_342287_214224_39488";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = resourceFolder;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // This local playlist shadows the field and has no tracks added; it is only handed to the
        // manager, and the activity's own list is replaced when the expanded result arrives.
        Playlist playlist = expander.build();

        // The base playlist is passed to the manager through this static setter, not the intent,
        // so it must be set before startService.
        Audio39488_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39488_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39488_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39488_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39488_track_types);

        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39488_playlist.json");
        // Asks the manager to write the expanded playlist to Audio39488_playlist.json, the same
        // file loadPlaylist and savePlaylist use.
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the menu is not built yet this only records the request, and onCreateOptionsMenu
        // starts the animation.
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the RecyclerView, restores the last saved scroll position, and
     * then handles any pending auto-play once both a playlist and a service are available.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as context and as both listeners; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39488);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the first fully visible row saved by saveListState, defaulting to the top of
        // the list.
        SharedPreferences pm = getPreferences(MODE_PRIVATE);
        if (pm != null) {
            int savedIndex = pm.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        // Without a playlist or a connected service, auto-play waits; onServiceConnected and later
        // calls here pick it up.
        if (playlist == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // Same rule as in onServiceConnected: the track plays only if the service is stopped, or
        // paused on another playlist; for example, a service paused on this very playlist keeps
        // its place.
        if (autoPlayTrack >= 0) {
            boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingPlaylist)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
        else if (autoPlayPending) {
            boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingPlaylist)) {
                playTrack(0);
            }
        }
        else {
            // With nothing requested the method ends before clearing autoPlayPending.
            return;
        }

        // Reached after either auto-play branch, so the pending flag is cleared whether or not a
        // track was started.
        autoPlayPending = false;
    }

    /**
     * Row tap from the adapter; negative positions are ignored, any other index is played and
     * reported to analytics.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventLabel();
        getString(R.string.Audio39488_activity_title);

        Analytics.trackEvent("Audio", "Play", "Audio39488");
    }

    /**
     * Plays the track at index: moves the playlist cursor, hands the whole playlist to the
     * service, and sends a play intent carrying the index. The item lookup only confirms the row
     * exists, and the cursor has already moved even if the method returns early.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem selItem;
        // The row is looked up through the adapter rather than the playlist; with no adapter yet
        // the track is not played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selItem = (AudioItem) adapter.getItem(index);
        }
        else {
            selItem = null;
        }

        // Without a connected service nothing is started, though the playlist cursor already moved
        // above.
        if (selItem == null ||
                audioService == null) {
            return;
        }

        // Every play re-sends the playlist, resets the start position to 0 and turns auto-resume
        // off, so the service plays this list from the start of the track.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        // The action and target class come from the service object itself, and startService keeps
        // the service running after this activity unbinds.
        Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);

        startService(intent);

        // Clearing the cached title view makes updatePlaybackUi rewrite the title with the
        // service's now-playing text.
        trackTitleView = null;

        // audioService is non-null here, so this bind only happens when the connection was lost
        // but the old reference remains; bindPending stops onStart from binding again meanwhile.
        if (!serviceBound) {
            bindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updatePlaybackUi();
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position and player
     * state go to this activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator, stores
     * the mode name so getRepeatMode returns it later, and shows the toast when one is given; the
     * menu passes null and gets no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        // Empty or null messages are skipped here, and showToast checks again.
        if (toastMessage != null && toastMessage.length() > 0){
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to the local and service playlists, redraws the indicator and stores
     * it. Choosing SEQUENTIAL only changes the mode field; no reordering is done here.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            // Switching to SHUFFLE reorders the local playlist at once.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;

            boolean needShuffle;

            // The service's playlist is shuffled only when hasSameOrder reports it does not
            // already match the freshly shuffled local list, so two lists that are in step are not
            // shuffled twice into different orders.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    boolean isSamePlaylist = servicePlaylist.hasSameOrder(playlist);
                    needShuffle = !isSamePlaylist;
                }
                else {
                    needShuffle = true;
                }

                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator follows the requested mode even when neither playlist exists.
        updateShuffleIndicator(newShuffleMode);

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0){
            showToast(toastMessage);
        }
    }

    /**
     * Returns the stored repeat mode, OFF when nothing is stored; the fallbacks to the playlist,
     * the service and OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode currRepeatMode = null;

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            String modeStr = sp.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // The stored value is always written by setRepeatMode as name(), so valueOf gets a
            // valid constant back; any other string here would make valueOf throw
            // IllegalArgumentException.
            currRepeatMode = Playlist.RepeatMode.valueOf(modeStr);
        }

        // Only reached when the preferences lookup gave nothing.
        if (currRepeatMode == null) {
            if (playlist != null) {
                currRepeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                currRepeatMode = audioService.getRepeatMode();
            }
            else {
                currRepeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return currRepeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode currShuffleMode = null;

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            String modeStr = sp.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            currShuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
        }

        if (currShuffleMode == null) {
            if (playlist != null) {
                currShuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                currShuffleMode = audioService.getShuffleMode();
            }
            else {
                currShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return currShuffleMode;
    }

    /**
     * Saves the first fully visible row, read back by updatePlaylistView, plus the playlist's
     * player state and current track in this activity's own preferences file.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        // -1 means no row is fully visible, for example an empty list, and is stored as 0 so the
        // restore scrolls to the top.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences pm = getPreferences(MODE_PRIVATE);
        if (pm != null) {
            SharedPreferences.Editor editor = pm.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

               if (playlist != null) {
                    // Stored only when a playlist exists; playerState is written by name.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

                editor.commit();
            }
        }
    }

    /**
     * Inflates the menu, then pins or removes the share item and keeps or removes the refresh
     * item; a refresh animation requested before the menu existed is started here.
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

        // The refresh item is only kept for playlists the manager can expand.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Picks up a request recorded by startRefreshAnimation while refreshMenuItem was still
            // null.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int itemId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }

                item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
                switch (mode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                case OFF:
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }

                item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; eaten stays false for unknown ids and for the shuffle entries, so
     * those are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eaten = false;

        switch (item.getItemId()) {
        // Stopping goes through startService with the service's stop action and does nothing when
        // no service is connected.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this, audioService.getClass());

                startService(intent);
            }

            eaten = true;
            break;

        // Builds a plain-text share message, preferring what the service is playing, then the
        // local playlist's current item, then a fallback label.
        case R.id.share: {
            String shareString = "";

            // The service's now-playing text is used unless it equals the no_track string; for a
            // remote item its URI is appended after a space.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0) {
                    String noTrackStr = getString(R.string.no_track);
                    if (!title.equals(noTrackStr)) {
                        shareString = getString(R.string.listening_to, title);
                    }
                }

                // A remote item is shared with its URI even when there was no usable title.
                AudioItem currAudioItem = audioService.getCurrentItem();
                if (currAudioItem != null && currAudioItem.isRemote()) {
                    if (shareString.length() > 0) {
                        shareString += " ";
                    }

                    shareString += currAudioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a service track, the local cursor's item is formatted by
                // getNowPlayingText.
                shareString = getNowPlayingText(playlist.getCurrentItem());
            }

            // Falls back to the label AudioLabels gives for currentIndex when nothing above
            // produced text.
            if (shareString.length() == 0) {
                shareString =
                    getString(R.string.listening_to, AudioLabels.getLabel(this, currentIndex));
            }

            // Sent as an implicit ACTION_SEND with text/plain, so the system offers apps that
            // accept shared text.
            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");

            String extra = shareString;

            intent.putExtra(Intent.EXTRA_TEXT, extra);

            startActivity(intent);

            eaten = true;
            break;
        }

        // Always answers with the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            eaten = true;
            break;

        // Saves the scroll position, then starts a new expansion through the manager; analytics
        // records the refresh once with this activity's label and once without.
        case R.id.refresh:
            saveListState();

            expandPlaylist();

            getEventLabel();
            getString(R.string.Audio39488_activity_title);

            Analytics.trackEvent("Audio", "Refresh", "Audio39488");
            Analytics.trackEvent("Audio", "Refresh", null);

            eaten = true;
            break;

        // The shuffle entries apply the mode without a toast.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        // Repeat entries only act when a playlist exists; without one they are left to the base
        // class.
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                eaten = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                eaten = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                eaten = true;
            }
            break;

        default:
            break;
        }

        // Unhandled items go to the base class.
        return eaten || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as the local one
     * according to isSamePlaylist; most controls use it to decide between commanding the service
     * and just moving the local cursor.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;

        if (playlist != null && audioService != null) {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return isPlaying;
    }

    /**
     * Builds a row's context menu: the group id of each entry selects the action and the item id
     * carries the row position, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no entries at all.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    String itemTitle;
                    itemTitle = item.title;

                    menu.setHeaderTitle(itemTitle);

                    // Group 6 opens the track info dialog and is offered only for an existing
                    // item.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, checked by hasTelephony.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Decodes a context menu choice: the item id is the track position and the group id the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // An id of -1 carries no track position, so the base class handles it.
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent;

        intent = null;

        int track = id;

        // Groups 1 to 3 share one pattern: the sound is set right away when settings may be
        // written, otherwise the user is first sent to grant that right.
        switch (menuItem.getGroupId()) {
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(1, track);
                }
                else {
                    requestWriteSettings(1, track);
                }
            }
            break;

        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, track);
                }
                else {
                    requestWriteSettings(2, track);
                }
            }
            break;

        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, track);
                }
                else {
                    requestWriteSettings(3, track);
                }
            }
            break;

        // Shares the selected row's formatted text, falling back to the currentIndex label when
        // that text is empty; missing playlist or item each get their own error toast.
        case 4:
            if (shareEnabled) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        String shareString = getNowPlayingText(audioItem);
                        if (shareString.length() == 0) {
                            shareString =
                                getString(R.string.listening_to, AudioLabels.getLabel(this, currentIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");

                        String extra = shareString;

                        intent.putExtra(Intent.EXTRA_TEXT, extra);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        // Stores the item and shows the progress dialog; the actual fetch starts in
        // onPrepareDialog, which reads pendingItem.
        case 6:
            if (playlist != null) {
                AudioItem item = playlist.getItem(track);
                if (item != null) {
                    item.type.isLiveStream();

                    pendingItem = item;

                    showDialog(DIALOG_PROGRESS);
                }
            }
            break;

        // Downloads a non-live downloadable track and has it played afterwards: the cache service
        // receives a PendingIntent that, when fired, starts AudioService with the play action,
        // track index, playlist id, manager prefix and title.
        case 11:
            if (playlist != null) {
                AudioItem item = playlist.getItem(track);

                if (item != null &&
                        item.isDownloadable() && !item.type.isLiveStream()) {
                    // IdGenerator supplies distinct request codes so these PendingIntents are not
                    // matched to earlier ones; the system treats PendingIntents with equal intents
                    // and request codes as the same, and extras do not make them differ.
                    int playProgressRequestCode = IdGenerator.next();
                    Playlist playProgressPlaylist = playlist;
                    String title = item.title;
                    Intent localIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
                            null,
                            this, AudioService.class);
                    localIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
                            track);
                    localIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE",
                            0);

                    if (playProgressPlaylist != null) {
                        localIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID",
                                playProgressPlaylist.id);
                    }

                    String prefix = Audio39488_PlaylistManager.getPrefix();
                    localIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                            prefix);

                    if (title != null && !title.isEmpty()) {
                        localIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                    }

                    // A second PendingIntent, wrapping the manager's load intent for
                    // Audio39488_playlist.json, travels inside the play intent.
                    Intent loadPendingIntent =
                        Audio39488_PlaylistManager.createLoadIntent(this, "Audio39488_playlist.json");
                    int requestCode = IdGenerator.next();
                    PendingIntent loadIntent =
                        PendingIntent.getService(this, requestCode, loadPendingIntent, 0);

                    localIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                    requestCode = playProgressRequestCode;
                    // Built after all extras are in place, since the PendingIntent wraps
                    // localIntent as it is now.
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, localIntent, 0);

                    if (pendingIntent != null) {
                        // With the cache service bound the download is requested directly; the two
                        // literals pass forcePlay false and forceOnlineStream true.
                        if (cacheService != null) {
                            String url = item.uri;
                            boolean forcePlay = false;
                            boolean forceOnlineStream = true;

                            cacheService.download(url, forcePlay, forceOnlineStream, pendingIntent);
                        }
                        else {
                            // Without a binding, the same download is sent as a DOWNLOAD intent
                            // that asks for auto-play and carries the play PendingIntent.
                            localIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD");
                            localIntent.setClass(getApplicationContext(), AudioCacheService.class);
                            localIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
                                    item.uri);
                            localIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                            localIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(localIntent);
                        }

                        getEventLabel();
                        getString(R.string.Audio39488_activity_title);

                        Analytics.trackEvent("Audio", "Play", "Audio39488");
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Download only: same checks and fallback intent as group 11, but with AUTOPLAY false and
        // no play intent.
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(track);
                if (audioItem != null &&
                        audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.downloadUrl(audioItem.uri);
                    }
                    else {
                        Intent localIntent =
                            new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD");
                        localIntent.setClass(getApplicationContext(),
                                AudioCacheService.class);

                        localIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
                                audioItem.uri);

                        localIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);

                        startService(localIntent);
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; there is no intent fallback as for download or
        // delete.
        case 13:
            if (playlist != null && cacheService != null) {
                AudioItem item = playlist.getItem(track);
                if (item != null) {
                    cacheService.cancelDownload(item.uri);
                }
            }
            break;

        // Groups 14 and 15 both play the track through playTrack and record the same analytics
        // event.
        case 14:
            playTrack(track);

            getEventLabel();
            getString(R.string.Audio39488_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio39488");
            break;

        case 15:
            playTrack(track);

            getEventLabel();
            getString(R.string.Audio39488_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio39488");
            break;

        // Pauses only when the row is the current track of the playlist the service is playing;
        // otherwise the choice is ignored.
        case 16:
            if (audioService != null) {
                if (playlist != null) {
                    boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(track);

                    if (isPlayingTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getPauseAction(),
                                        null,
                                        this, audioService.getClass());

                        startService(intent);
                    }
                }
            }
            break;

        // Stops under the same condition as the pause entry.
        case 17:
            if (audioService != null) {
                if (playlist != null) {
                    boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(track);

                    if (isPlayingTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());

                        startService(intent);
                    }
                }
            }
            break;

        // Rewinds: for the current track the service seeks to 0 and the cached progress is reset;
        // for any other track only the cached progress is reset, which needs the bound cache
        // service.
        case 18:
            if (audioService != null) {
                boolean tempSomething = false;

                if (playlist != null) {
                    boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(track);

                    if (isPlayingTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // Seeking is done through the bound service directly, not through an
                        // intent.
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(track), 0);
                        }

                        tempSomething = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(track), 0);

                            tempSomething = true;
                        }
                    }
                }

                // Rows are redrawn only when a reset actually happened.
                if (tempSomething) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 19:
            if (playlist != null) {
                AudioItem item = playlist.getItem(track);
                if (item != null) {
                    if (cacheService != null) {
                        cacheService.deleteCached(item.uri);
                    }
                    else {
                        Intent localIntent =
                            new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE");
                        localIntent.setClass(getApplicationContext(),
                                AudioCacheService.class);

                        localIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
                                item.uri);

                        startService(localIntent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }

        // Every handled group ends here; unknown groups returned through the default branch above.
        return true;
    }

    /**
     * Sets the sound once storage write permission is granted; otherwise asks for it, using
     * ringtoneType (1, 2 or 3) as the request code so onRequestPermissionsResult knows which sound
     * to set.
     */
    private void setSoundWithPermission(int ringtoneType, int track) {
        boolean hasPermission;

        // Recorded first because the permission answer arrives later in
        // onRequestPermissionsResult, which reads the track from here.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = track;

        int checkSelfPermissionStatus =
                android.support.v4.content.ContextCompat.checkSelfPermission(this, EXTERNAL_SAVE_PERMISSION);
        if (checkSelfPermissionStatus == PackageManager.PERMISSION_GRANTED) {
            hasPermission = true;
        }
        else {
            hasPermission = false;
        }

        // When the system says a rationale should be shown, the explanation dialog comes first and
        // the request is made only from its OK button.
        if (!hasPermission) {
            boolean shouldShowRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, EXTERNAL_SAVE_PERMISSION);

            if (shouldShowRationale) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType is used as the request code here, so it
                                // must still hold the type set above when OK is pressed.
                                ActivityCompat.requestPermissions(Audio39488.this,
                                        new String[]{EXTERNAL_SAVE_PERMISSION},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                );
            }
            else {
                // Without a rationale the request goes out at once.
                ActivityCompat.requestPermissions(this, new String[] {EXTERNAL_SAVE_PERMISSION}, ringtoneType);
            }
        }
        else {
            // Maps the menu's type numbers onto RingtoneManager types; any other number sets
            // nothing.
            switch (ringtoneType) {
            case 1:
                setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            // With permission already granted, the pending state is finished and reset right here.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside, which do not reach the buttons.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        DialogInterface.OnClickListener chooser = clickListener;
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, chooser)
                .setNegativeButton(android.R.string.cancel, chooser)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Handles the answers to the storage permission requests made with codes 1 to 3; an empty
     * result array means the request was cancelled, and the sound is then not set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Pending state is cleared after every answer, granted or not, including codes passed to
        // the base class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Explains why the write-settings right is needed and, on OK, opens the system page for this
     * package; onActivityResult resumes the flow with the stored type and track.
     */
    private void requestWriteSettings(int ringtoneType, int track) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = track;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings page for this app directly
                        // instead of the general list.
                        writeSettingsIntent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                        startActivityForResult(writeSettingsIntent, REQUEST_MANAGE_WRITE_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }
        );
    }

    /**
     * Before API 23 there is no separate write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean permitted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        }

        return permitted;
    }

    /**
     * Composes the track info sections from the item and the fetched metadata and shows the
     * dialog; it is called from the fetch callbacks, and all UI work is posted to the UI-thread
     * handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Cleared immediately, before the post, so a cancel of the progress dialog in between
        // finds no task and leaves the dialog to the posted removeDialog.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posting also lets this run after the current dialog handling returns, which matters
            // when it is called from onPrepareDialog itself.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // With no metadata or StreamMetadata.empty(), the dialog shows only the item
                    // title, and the stream section is left empty so it is hidden.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        String title = item.title;
                        trackInfoTitle = title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // Sections are joined with the platform line separator.
                        String sep = System.getProperty("line.separator");

                        // A song title in the metadata is added below the item title after a blank
                        // line, for example item "Intro" with song "Song" becomes "Intro", an
                        // empty line, then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                item.title + sep + sep + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        String statusStr;
                        int status = metadata.status;
                        // Any non-zero status counts as online.
                        if (status != 0) {
                            statusStr = getString(R.string.metadata_status_online);
                        }
                        else {
                            statusStr = getString(R.string.metadata_status_offline);
                        }

                        String currentListeners =
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners);

                        String peakListeners =
                            getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners);

                        String maxListeners =
                            getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners);

                        String currentBitrate =
                            getString(R.string.metadata_bitrate,
                                    metadata.bitrate);

                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate, each formatted by its string resource.
                        trackInfoShoutcast = statusStr + sep +
                                currentListeners + sep +
                                peakListeners + sep +
                                maxListeners + sep +
                                currentBitrate;
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label tells whether the item's URI differs from
                    // lastInvalidPage.
                    if (hasNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio", ACTION_SHOW_TRACK_INFO_TYPE, TRACK_INFO_VALID_PAGE_LABEL);
                    }
                    else {
                        Analytics.trackEvent("Audio", ACTION_SHOW_TRACK_INFO_TYPE, TRACK_INFO_INVALID_PAGE_LABEL);
                    }
                }
            });
        }
    }

    /**
     * False for a null URL, otherwise true unless the URL equals lastInvalidPage; with
     * lastInvalidPage null every non-null URL counts as new.
     */
    private boolean hasNewTrackInfo(String latestUrl) {
        if (latestUrl == null) {
            return false;
        }

        return !latestUrl.equals(lastInvalidPage);
    }

    /**
     * Builds the two managed dialogs; onCreateDialog runs only the first time an id is shown (or
     * after removeDialog), while onPrepareDialog runs on every show and fills in the content.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_PROGRESS:
            ProgressDialog gDialog = new ProgressDialog(this);
            dialog = gDialog;

            gDialog.setMessage(getString(R.string.getting_track_info));
            gDialog.setIndeterminate(true);

            // Cancelling aborts a running fetch and clears the pending item; without a running
            // task the dialog is only dismissed by the cancel itself.
            gDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;

                        removeDialog(DIALOG_PROGRESS);
                    }
                }
            });
            break;

        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);

            // Inflated once per dialog creation and kept in a field so onPrepareDialog and
            // onSaveInstanceState can reach its views.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            // OK and cancel both clear showingTrackInfo so a later recreation does not reopen the
            // dialog.
            DialogInterface.OnClickListener aboutListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };

            DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

            dialog =
                    new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, aboutListener)
                            .setOnCancelListener(cancelListener)
                            .create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Refreshes the track info view from the stored fields each time it is shown, and starts the
     * metadata fetch each time the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            // Content is filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo &&
                    trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description each follow the same rule: heading,
                // divider and text are shown when the value is non-empty and set to GONE
                // otherwise.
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
                }
                else {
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
                }
                else {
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
                }
                else {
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

                // This section holds the listener and bitrate lines built by showTrackInfo; it is
                // empty, and so hidden, for files, assets and streams without metadata.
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
                }
                else {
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

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        // The saved scroll is applied through post so it runs after the dialog's
                        // content has been laid out, when scrolling can take effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        // Starts the fetch for pendingItem: live streams read stream metadata by URI, assets are
        // read through a file descriptor, other items through the file task; each path ends in
        // showTrackInfo.
        case DIALOG_PROGRESS:
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream whose URI equals lastInvalidPage no request is sent and the
                // dialog shows just the title.
                if (item.type.isLiveStream()) {
                    if (hasNewTrackInfo(item.uri)) {
                        pendingItem = item;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            public void onTrackInfo(StreamMetadata md) {
                                showTrackInfo(item, md);
                            }
                        };

                        // Kept in metadataTask so onDestroy and the progress dialog's cancel can
                        // stop it.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        metadataTask = fetchTask;

                        fetchTask.execute(new String[]{item.uri});
                    }
                    else {
                        // StreamMetadata.empty() makes showTrackInfo show the title with no stream
                        // section.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;

                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        public void onTrackInfo(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    // Asset files are opened relative to the playlist folder when one is set, for
                    // example folder "f" and URI "a.mp3" give "f/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;

                        try {
                            String filename = item.uri;

                            // A null or empty folder leaves the URI as the asset path.
                            String prefix = playlist != null ? playlist.folder : null;
                            if (prefix != null &&
                                    !"".equals(prefix)) {
                                filename = prefix + "/" + filename;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException ioex) {
                            // An asset that cannot be opened still produces the dialog, with only
                            // the title and description.
                            ioex.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Anything that is neither a live stream nor an asset is passed by URI to
                        // the file metadata task.
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        metadataTask = fileTask;

                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Without a pending item the progress dialog is removed and an error shown; both
                // are posted because this runs while the dialog is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(Audio39488.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }

                Analytics.trackEvent("Audio", ACTION_SHOW_TRACK_INFO_TYPE, TRACK_INFO_ERROR_LABEL + " (AudioItem null)");
            }
            break;

        default:
            break;
        }
    }

    /**
     * Called on return from the system write-settings page; if the right is now granted the stored
     * sound request continues into the storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the device reports a phone type other than NONE, and also when no TelephonyManager
     * is returned.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands the track to SetRingtoneService to become the given sound type, after checking in
     * order: external storage mounted, playlist present, valid item, not a live stream, and
     * telephony for ringtones; each failure shows its own toast.
     */
    private void setAsSound(int track, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                else {
                    item = null;
                }

                if (item != null) {
                    // Live streams have no file to copy, so they are refused with a message naming
                    // the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones need telephony; notification and alarm sounds are allowed
                    // without it.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The playlist folder goes along with the item so the service can locate the
                    // track's file.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }

                // Reached with an invalid position or a null item.
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name; every caller passes one of the three types
     * handled here, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on disk
     * and with what the service is playing; it returns whether anything changed so onPostExecute
     * can redraw the rows.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * The outer activity is reached through this field, which has to be assigned before
         * execute.
         */
        Audio39488 activity;

        /**
         * Runs off the UI thread and reads the activity's playlist and services; the loops check
         * isCancelled so onStop's cancel ends the pass early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null &&
                    activity.cacheService != null) {
                // When caching is disabled, cachedFileExists is never consulted and every file
                // counts as missing, so cached entries are marked unsaved.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean cacheRemoveQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Playback states are only matched against items when the service is playing
                    // this same playlist; otherwise AudioItem.empty() stands in, so isSameAs fails
                    // for every item.
                    boolean matchesServicePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currItem;
                    if (matchesServicePlaylist) {
                        currItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    // Stops between items once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean matchesCurrItem = item.isSameAs(currItem);

                            // Only items that already have a cache entry get their saved and state
                            // fields corrected.
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A cached entry whose file is gone is marked unsaved.
                                if (cacheItem.cached) {
                                    boolean fileExists =
                                        cachingEnabled && activity.cachedFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is confirmed as saved when its file
                                    // exists, and otherwise reset to NONE, which also counts as a
                                    // change.
                                    boolean fileExists =
                                        cachingEnabled && activity.cachedFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        activity.cacheService.setSaved(url, true);
                                    }
                                    else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state was read before the updates above, so the checks below
                                // act on the entry as it was at the start of this item.
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download enabled, queued entries are downloaded again
                                // if the item allows it and is not a live stream.
                                if (cacheRemoveQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadUrl(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!matchesServicePlaylist || !matchesCurrItem)) {
                                    // An entry left marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED.
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused; a stopped service leaves it as it is.
                            if (matchesServicePlaylist &&
                                    matchesCurrItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; playback states are left
                    // untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean fileExists =
                                        cachingEnabled && activity.cachedFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                        cachingEnabled && activity.cachedFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        activity.cacheService.setSaved(url, true);
                                    }
                                    else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            // Boxed so the untyped AsyncTask can hand it to onPostExecute.
            return new Boolean(changed);
        }

        /**
         * Redraws all rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled()) {
                if (changed) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts; every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This also filters out errors and text changes for other playlists.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");

                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; valueOf throws
                // NullPointerException for a missing extra and IllegalArgumentException for an
                // unknown name.
                AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                // Playing refreshes everything, shows pause and stops the blink so the time label
                // stays visible.
                case Playing:
                    updatePlaybackUi();
                    setPlayPauseVisible(true);
                    showTimeLabel();
                    break;

                // The seek bar is looked up again because onStop nulls the field; the title is
                // cleared unless it already shows the no_track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    setPlayPauseVisible(false);
                    showTimeLabel();

                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // Paused shows the play button and starts blinking the elapsed time; the blink
                // continues until showTimeLabel stops it.
                case Paused:
                    setPlayPauseVisible(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                // Preparing shows the new track's title and a zero position before any progress
                // arrives.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    setPlayPauseVisible(true);
                    showTimeLabel();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                default:
                    break;
                }

                // Rows are redrawn after every state change so each row can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped while seekBar is null, which is the case after onStop until
                // updatePlaybackUi looks it up again.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    String timeStr = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeStr);
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track string.
                String nowPlayingText =
                    intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    boolean serviceStopped =
                            audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped;
                    // While the service is stopped, any text other than no_track is blanked
                    // instead of shown.
                    if (serviceStopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                // Service errors are shown in place of the title; a missing message leaves the
                // title unchanged.
                String errorMessage =
                    intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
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
     * Handles the manager's results: a loaded or expanded playlist is adopted and synced with the
     * service, a missing file triggers an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loaded: the saved playlist file was read and its list is available from the manager.
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, so it compares the service with the old
                // playlist; a service holding no playlist also counts, so it receives the new one.
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode currRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currShuffleMode = getShuffleMode();

                Playlist tempPlaylist =
                    Audio39488_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the current playlist and the controls
                // untouched.
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = currRepeatMode;
                    playlist.shuffleMode = currShuffleMode;

                    // Carries the service's current track position and player state over to the
                    // new list before the rows are drawn.
                    syncPlaylists();

                    updatePlaylistView();

                    updateModeIndicators();

                    // The adopted list is written back to the playlist file through the manager.
                    savePlaylist();

                    // The service gets the new instance so both keep sharing one object.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // Calls the method, not the local flag, now that the field holds the new
                    // playlist.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            boolean isPaused = audioService.getState() == AudioService.PlaybackState.Paused;
                            if (isPaused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so a full expansion is requested instead.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39488.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist, without saving back (the expansion
                // request already asked to save) and without refreshing the playback controls.
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode currRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currShuffleMode = getShuffleMode();

                Playlist tempPlaylist =
                    Audio39488_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = currRepeatMode;
                    playlist.shuffleMode = currShuffleMode;

                    syncPlaylists();

                    updatePlaylistView();

                    updateModeIndicators();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the animation always ends on
                // this broadcast.
                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39488.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39488.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, as valueOf throws on any
                // other string; only an expansion error changes the UI.
                String statusStr = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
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

    /**
     * Handles the controls bar: play, pause and stop go to the service; previous and next go to
     * the service when it plays this playlist and otherwise only move the local cursor; the
     * indicators cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Play hands the playlist to the service and plays its current index; nothing happens
        // while no service is connected.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this, audioService.getClass());

                // A missing playlist falls back to index 0.
                int trackIndex;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                else {
                    trackIndex = 0;
                }
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
                        trackIndex);
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE",
                        0);
                startService(intent);

                getEventLabel();
                getString(R.string.Audio39488_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39488");
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this, audioService.getClass());

                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this, audioService.getClass());

                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // When the service plays another list or none, only the local cursor moves and the
            // rows are redrawn; nothing starts playing.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this, audioService.getClass());

                startService(intent);
            }
            else {
                // The else branch uses playlist.previous here and playlist.next with
                // AdvanceReason.MANUAL for the next button.
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this, audioService.getClass());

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
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in startProgressWhenReady for onCreateOptionsMenu.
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
     * Also clears a recorded request so a later menu creation does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service: with the service playing this playlist it sets
     * the seek range, position, times and title and starts polling; otherwise everything is reset
     * to the idle state.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // A track must be loaded for duration and position to mean anything; otherwise the
                // bar only returns to 0.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced only when the title view has not been cached yet, or
                    // the current title is null or no_track, so an error message or blanked title
                    // shown by the receiver is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    // The duration variable is reused for the position here; -1 means the service
                    // has no position yet.
                    duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);

                        String curTimeStr = TimeFormatter.format(duration);
                        setCurrentTime(curTimeStr);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTimeStr = TimeFormatter.format(duration);
                        setTotalTime(totalTimeStr);
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second polling loop, which stops by itself once playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String currTimeStr = TimeFormatter.format(progress);
                            setCurrentTime(currTimeStr);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });

                setPlayPauseVisible(audioService.isPlaying());
            }
            else {
                // Idle state: disabled bar, zero times, play button, no_track title, steady time
                // label and redrawn rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayPauseVisible(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                showTimeLabel();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to read Audio39488_playlist.json if it is no older than the given age in
     * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expirationInterval) {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39488.PlaylistManager.action.LOAD", null,
                this, Audio39488_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39488_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationInterval);
        startService(intent);
    }

    /**
     * Asks the manager to write the current playlist to Audio39488_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39488.PlaylistManager.action.SAVE", null,
                this, Audio39488_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39488_playlist.json");

        // The playlist is passed through the static setter, not the intent, so it is set before
        // the SAVE request is sent.
        Audio39488_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Shows pause only when asked to and the service is playing this playlist, otherwise play;
     * exactly one of the two buttons ends up visible.
     */
    private void setPlayPauseVisible(boolean showPause) {
        if (showPause && isPlayingPlaylist()) {
            showPause = true;
        }
        else {
            showPause = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws both indicators from the stored modes, not from the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            Resources res;
            switch (mode) {
            case SEQUENTIAL:
                res = getResources();
                shuffleIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            // SHUFFLE keeps the current drawable and only switches to the active colour.
            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                res = getResources();
                shuffleIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive colour; ONE_TRACK switches
     * to the repeat-one icon, ALL_TRACKS keeps the plain icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            Resources res;
            switch (mode) {
            case OFF:
                res = getResources();
                repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            // ONE_TRACK is the only mode with a different drawable.
            case ONE_TRACK:
                res = getResources();
                repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                res = getResources();
                repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                res = getResources();
                repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Shows a short toast, reusing one Toast object so a newer message replaces the text of the
     * one already on screen.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        // Created with empty text and filled in below on every call.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Builds the share text for an item: the title with artist, album and year in brackets,
     * skipping empty parts, then the URI for remote items; for example title "Intro", artist "A"
     * and album "B" give "Intro (A, B)". An item without a title uses its URI.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean isArtist;
                if (artist != null && artist.length() > 0) {
                    isArtist = true;
                }
                else {
                    isArtist = false;
                }

                boolean isAlbum;
                if (album != null && album.length() > 0) {
                    isAlbum = true;
                }
                else {
                    isAlbum = false;
                }

                boolean isYear;
                if (year != null && year.length() > 0) {
                    isYear = true;
                }
                else {
                    isYear = false;
                }

                // The bracket is added only when at least one of the three parts is non-empty, and
                // commas go only between present parts.
                if (isArtist || isAlbum || isYear) {
                    title += " (";

                    if (isArtist) {
                        title += artist;

                        if (isAlbum) {
                            title = title + ", " + album;
                        }

                        if (isYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (isAlbum) {
                        title += album;

                        if (isYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (isYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items always get their URI appended, after a space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            }
            else {
                // An item with no title and no URI leaves the text empty.
                String addr = item.uri;
                if (addr != null && addr.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result is always passed through the listening_to format string, even when empty.
        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise asks the
     * file system whether the cache path for this name exists.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The time label views are looked up on first use and kept in fields.
     */
    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text is saved and compared even when
     * the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Stops the blink and leaves the elapsed-time label visible; it does nothing until
     * currentTimeView has been found by setCurrentTime.
     */
    private void showTimeLabel() {
        if (blinkTimer != null &&
                currentTimeView != null) {
            blinkTimer.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the activity's playlist follow the service's state and then hands it to the service;
     * when the service holds a different playlist the method returns without handing it over.
     */
    private void syncPlaylists() {
        if (audioService == null ||
                playlist == null) {
            return;
        }

        Playlist currPlaylist;
        currPlaylist = audioService.getPlaylist();

        // With no playlist in the service the state copy is skipped, but the playlist is still
        // handed over below.
        if (currPlaylist != null) {
            Playlist.checkState();

            // Identical playlists need no index work; only the player state is copied.
            boolean identical = currPlaylist.isEqualTo(playlist);
            if (!identical) {
                // A different playlist that is not the same list (per isSamePlaylist) belongs to
                // other playback and is left alone.
                boolean playingPlaylist = currPlaylist.isSamePlaylist(playlist);
                if (!playingPlaylist) {
                    return;
                }

                // The service's own cursor is trusted only when it points at the item the service
                // says is current; otherwise that item is searched for in the local list.
                int index = currPlaylist.getCurrentIndex();
                if (index == -1 ||
                        !AudioItem.areSame(currPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem pmAudioItem = audioService.getCurrentItem();
                    if (pmAudioItem != null) {
                        // Searched first by item, then by URI, so a rebuilt list whose items are
                        // new objects can still be matched.
                        index = playlist.indexOf(pmAudioItem);
                        if (index == -1) {
                            index = playlist.indexOfUri(pmAudioItem.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }

                // The local cursor moves only to a valid index; a track that cannot be found
                // leaves it where it was.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }

            // The player state is copied so saveListState and the rows reflect what the service is
            // doing.
            playlist.playerState = audioService.getState();
        }

        // The service then holds the same instance as the activity, with its start position reset
        // to 0.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
    }
}
