/*
 * Shows one audio playlist in a RecyclerView with transport controls, playing it through a bound
 * AudioService and caching it through a bound AudioCacheService. The playlist is built at once
 * from resource arrays, or, when those arrays need expanding, requested from
 * Audio39570_PlaylistManager; the manager answers with local broadcasts and hands the list over
 * through its static current-playlist slot. onStart binds both services and registers three local
 * receivers, and onStop saves the playlist, unbinds and unregisters. Context menu actions feed a
 * permission chain that ends in SetRingtoneService, and track info uses managed dialogs whose
 * preparation starts a background metadata task.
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
 * Passes itself to PlaylistAdapter as both row listeners (refreshAdapter gives this for each), and
 * is the click listener for every transport button found in the inflated controls.
 */
public class Audio39570
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {
    /**
     * Intent extra naming a track index to start on launch; onCreate reads it only when there is
     * no saved state, and -1 means no auto-play.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * 86,400,000 ms is one day. It is the maximum playlist age passed to loadPlaylist from
     * onCreate (unless a track info dialog is being restored, which passes 0) and from onRestart
     * after a SAVED status.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * progressRunnable reposts itself at this interval, so the seek bar and time text refresh once
     * a second while the service reports playing.
     */
    private static final long DEFAULT_PROGRESS_INTERVAL_MILLISECS = 1000;

    /**
     * Ids of the managed dialogs shown with showDialog and dropped with removeDialog;
     * GETTING_TRACK_INFO is the progress dialog whose preparation launches the fetch, and
     * TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult uses it to resume the pending sound request.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
    /**
     * The three storage codes serve twice: as the pending sound type handed to
     * requestStoragePermission (onContextItemSelected passes the literals 1, 2 and 3, which equal
     * them) and as the permission request code, so onRequestPermissionsResult can tell which
     * RingtoneManager type to apply.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE_TO_SET_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_STORAGE_TO_SET_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_STORAGE_TO_SET_ALARM_SOUND = 3;

    // Context menu groups
    private static final int GROUP_ID_RINGTONE = 1;
    /**
     * Each context menu entry carries its action in the group id and the track's list position in
     * the item id, so onContextItemSelected can read both back from the chosen MenuItem.
     */
    private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    /**
     * From DOWNLOAD_AND_PLAY down, onCreateTrackContextMenu adds none of these groups;
     * onContextItemSelected still acts on any item that arrives with one of them.
     */
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_PLAY_TRACK = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESTART = 18;
    private static final int GROUP_ID_DELETE_FILE = 19;

    private static boolean flagEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isAdEnabled asks it with the
     * key none.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Last background color given to applyThemeColors; a caller passing -1 leaves both it and the
     * controls background unchanged.
     */
    private int controlsBackgroundColor;
    /**
     * Mirror of the text last shown in the track title view, kept even when the view is missing so
     * onSaveInstanceState can store it; updateControls and the service receiver compare it with
     * the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and dropped only in onDestroy, so it can be
     * non-null while serviceBound is false after a disconnect; every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Each receiver field doubles as its registration flag: onStart registers only when it is
     * null, and onStop unregisters and nulls it, so a second onStart never registers twice.
     */
    private AudioServiceReceiver serviceReceiver;
    /**
     * Set true when the cache service connects and cleared by onStop or a disconnect; onStart
     * binds the cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * Null until the cache service connects; most context menu actions then fall back to starting
     * AudioCacheService with an intent, but cancel download needs the bound instance.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers go through it, so they hear only broadcasts sent
     * inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so its background pass stops reading the activity once it is
     * no longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the TRACK_INFO dialog layout, inflated once in onCreateDialog; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved only while the dialog is showing and reapplied
     * in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Fields of the track info dialog: showTrackInfo writes them, onSaveInstanceState and onCreate
     * carry them across recreation, and onPrepareDialog hides any section whose value is null or
     * empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Non-null while a track info fetch is pending; saved as a Parcelable so onCreate can tell
     * that the progress dialog was up, and cleared by showTrackInfo, the progress dialog's cancel
     * listener and onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null; isNewTrackInfo compares
     * against it so the same stream is not fetched again, and it is saved across recreation.
     */
    volatile String lastBad7Html;
    /**
     * Whether the track resource arrays are expanded through the playlist manager instead of built
     * directly; it also decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshAdapter and onServiceConnected start track 0 if the service is stopped or
     * paused on another playlist, then clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity is handing over state for a configuration change, cleared on each
     * onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when needRefresh removed it; the
     * refresh animation can run only once it is set.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation asked for before refreshItem existed; onCreateOptionsMenu
     * starts it once the item is found, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * True from the moment showTrackInfo shows the result until the user dismisses it;
     * onSaveInstanceState stores it so the dialog's content is restored.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. After onServiceConnected adopts the service's copy it is the
     * very instance the service holds, so mode and index changes on it reach the service too.
     */
    private Playlist currentPlaylist;
    /**
     * Dropped when the cache service disconnects.
     */
    private MetadataLoader metadataLoader;
    /**
     * Control views are looked up lazily; onStop nulls seekBar and trackTitleView so
     * updateControls finds them again and rewrites the status text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index handed to AudioLabels.getLabel to build fallback share text when no other text is
     * found.
     */
    int currentIndex = -1;
    /**
     * Sound type and track row of a ringtone, notification or alarm request waiting on a dialog,
     * the permission prompt or the settings screen; -1 in both means nothing is pending.
     */
    private int pendingPermType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Tints for the controls; applyColors replaces them from the toolbar theme when one is found,
     * and the mode indicators use primary for an active mode and secondary for an inactive one.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private boolean serviceBound = false;
    /**
     * Set while a bind to the audio service is in flight, so onStart does not bind again before
     * onServiceConnected; onStop resets it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Context menu switches; with these starting values onCreateTrackContextMenu adds only the
     * track info and share entries.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareIcon = true;
    /**
     * Phase of the blink: each timer tick shows or hides the current time according to it and then
     * flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its main thread, so runnables posted to it can touch dialogs
     * and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation time, read from the window manager's default display.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, waiting for both a playlist and a connected
     * service; reset to -1 once handled so reconnects do not start it again.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. On connect it reconciles the two playlists: if the
     * service already holds a non-empty playlist that isSamePlaylist with ours, the activity
     * adopts the service's instance and points the adapter at it, so both share one index and
     * state; if the service's list is null or empty, the activity hands over its own. Auto-play
     * runs only after that, so playTrack works on the reconciled list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps a reference to the service, so audioService is read through
            // serviceRef and the following steps test it for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            // A paused session of this playlist starts the blinking time at once, before any state
            // broadcast arrives.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        // Start position 0 and no auto-resume are set whenever the activity adopts
                        // or hands over a list, so the service does not jump to a remembered
                        // offset on the next play.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service list is replaced by ours, so a fresh service
                    // starts out with this activity's tracks.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. Launched with AutoPlayTrack 3 while the service is paused on this same
                // playlist, nothing plays, and autoPlayTrack still drops to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn last, from the stored preferences, after the playlist swap
            // above.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. Each connect calls mergeAndDelete with the shared
     * cache file name before setCurrentFile with this activity's own file name; a disconnect
     * clears the flag so onStart binds again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCurrentFile("Audio39570_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            metadataLoader = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Runs on each tick of blinkTimer. With blinkVisible starting false, the first tick
            // hides the time and the next shows it; showTimeCurrent stops the timer and forces the
            // view visible but leaves blinkVisible as it is, so a later blink may start on either
            // phase.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Polls the service instead of waiting for broadcasts. Each run reschedules itself on
            // the seek bar only while the service is playing, so pausing or stopping ends the
            // chain until updateControls posts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means none is known; the -1 still goes to setProgress,
                    // which clamps it to the bar's minimum, and the time shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, DEFAULT_PROGRESS_INTERVAL_MILLISECS);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isAdEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39570_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls stub must be inflated before the buttons are looked up,
        // and the RecyclerView and its layout manager must exist before refreshAdapter runs at the
        // end of the playlist branch.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setActivityTitle(R.string.Audio39570_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // set resource and id to inflate
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout;
            // applyThemeColors later finds them by R.id.music_controls.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is optional in the layout, so every lookup and listener assignment is
        // null-guarded.
        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView has no null check, so the audio_main layout must contain R.id.recycler;
        // fixed size tells it that adapter changes do not resize the list view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the state passed to us
        boolean startingTrackInfo;
        if (savedInstanceState != null) {
            // Track Info
            startingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // startingTrackInfo becomes true if either dialog was up: the result dialog through
            // ShowingTrackInfo, or the progress dialog through a saved GettingTrackInfo item.
            showingTrackInfo = startingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) startingTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The status text is shown again at once, so the title area is not blank until the
            // service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            startingTrackInfo = false;
        }

        // Get any intent that may have started this activity.
        Intent thisIntent = getIntent();
        // Intent extras are read only on a fresh start, so rotating the screen does not auto-play
        // the extra's track a second time.
        if (thisIntent != null && savedInstanceState == null) {
            autoPlayTrack = thisIntent.getIntExtra(
                    AUTO_PLAY_TRACK, -1);
            thisIntent.getBooleanExtra(
                    "fromNotification", false);
        }

        autoPlayPending = false;

        // If the playlist manager is not already loading or expanding, the playlist is set up now;
        // otherwise a load or expansion started earlier is still running, and its result arrives
        // through PlaylistManagerReceiver.
        if (!Audio39570_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39570_track_types,
                    R.array.Audio39570_track_files);
            if (playlistExpandable) {
                this.needRefresh = true;
                // A track info dialog being restored asks for a maximum age of 0 instead of one
                // day.
                final long maxAgeMillis = !showingTrackInfo && !startingTrackInfo ? DEFAULT_PLAYLIST_MAX_AGE_MILLISECS : 0L;
                // The loaded list does not exist yet; it comes back to PlaylistManagerReceiver as
                // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable tracks are built here from the four resource arrays, with shuffle
                // and repeat modes from the stored preferences, and shown immediately.
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.path = "Audio39570/playlist_342287_214224_39570";
                Playlist.PlaylistExpander tracks = exp.addTracks(this,
                        R.array.Audio39570_track_files,
                        R.array.Audio39570_track_titles,
                        R.array.Audio39570_track_descriptions,
                        R.array.Audio39570_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = this.getClass()
                        .getName();
                currentPlaylist = tracks.build();
                refreshAdapter();
            }
        } else {
            // Only when not recreated from a saved state.
            if (savedInstanceState == null) {
                // needRefresh and playlistExpandable get the same value, so the refresh item
                // appears exactly when the playlist is expandable.
                this.needRefresh = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio39570_track_types,
                        R.array.Audio39570_track_files);
            }
            if (Audio39570_PlaylistManager.isExpanding(this)) {
                // keep and re-animate the refresh button
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // Use the theme colors for the controls.
        applyColors(-1);
    }

    /**
     * Tints every control. -1 means derive the primary color from the toolbar theme's text color;
     * if no toolbar theme is found, primaryColor keeps its previous value. Opaque white is also -1
     * as an int, so passing it selects the theme color instead. The secondary color starts equal
     * to primary and becomes the theme's secondary text color when the theme exists; it goes only
     * to the shuffle and repeat indicators.
     */
    private void applyColors(int contentPrimaryColor) {

        // Get the primary controls color.
        if (contentPrimaryColor == -1) {
            // Set primary color based on the theme.
            int themeId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeId));
            }
        }
        else primaryColor = contentPrimaryColor;        // Color to use, or -1 to use the theme.

        // Get the secondary controls color.
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor =
                    ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, themeId), primaryColor);
        }

        ImageView buttonView;

        buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);

        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(primaryColor);
    }

    @Override
    protected final void applyThemeColors(int controlsBackgroundColor, int contentPrimaryColor) {

        // A background of -1 leaves the stored color and the controls view untouched; only the
        // tints are reapplied.
        if (controlsBackgroundColor != -1) {
            this.controlsBackgroundColor = controlsBackgroundColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) controlsView.setBackgroundColor(this.controlsBackgroundColor);
        }

        applyColors(contentPrimaryColor);
    }

    // Utility: Get [activity]_event.
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    //============================================================================================================
    // Activity Lifecycle Methods
    //------------------------------------------------------------------------------------------------------------

    @Override
    protected void onStart() {
        // Runs before every visible period: refreshes the player type, binds both services if not
        // bound, registers the three local receivers, then draws the controls with whatever
        // service state is known; the player connection redraws them again once it connects.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The service receiver hears state, now playing text, position, track and error
        // broadcasts; CATEGORY_DEFAULT is added to every filter here.
        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) broadcastManager.registerReceiver(serviceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39570.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39570.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39570.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
        }

        updateControls();
    }

    @Override
    protected void onRestart() {
        // On return from being stopped, an expandable playlist follows the manager's last status:
        // EXPANDED starts a fresh expansion, SAVED reloads the json file with the one-day maximum
        // age, and any other status leaves the list as it is. Ads are refreshed first.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus playlistStatus =
                    Audio39570_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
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
        // Stores the scroll position and playlist state each time the activity leaves the
        // foreground, and clears retaining.
        super.onPause();
        savePosition();
        retaining = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
        // drops cached views.
        super.onStop();

        if (playlistExpandable && !Audio39570_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            // Resetting serviceBinding together with serviceBound lets the next onStart bind
            // again.
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling trackTitleView makes the next updateControls rewrite the status text from the
        // service.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a later onCreateOptionsMenu does not start the
        // animation from a stale request.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled before super.onDestroy, and the blink timer is stopped so
        // its ticks no longer touch the time view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags the configuration-change handover before the superclass builds the retained
        // object.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //============================================================================================================
    // Save/Restore UI State Methods: Lifecycle and Configuration Changes
    //------------------------------------------------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back; GettingTrackInfo is written only
        // while a fetch is pending, so its presence alone tells onCreate that a dialog was open.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the result dialog is showing;
        // otherwise no offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a full expansion by the playlist manager. The playlist built here carries only the
     * path, modes and owner name and goes over through the manager's static current playlist; the
     * intent carries the four resource array ids, the json file name and SAVE_AFTER_EXPANDING
     * true. The answer is a PLAYLIST_EXPANDED broadcast, whose handler reads the manager's current
     * playlist and stops the refresh animation started at the end.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39570.PlaylistManager.action.EXPAND",
                        null, this.getApplicationContext(),
                        Audio39570_PlaylistManager.class);
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.path = "Audio39570/playlist_342287_214224_39570";
        exp.loadMode = Playlist.LoadMode.AUTOMATIC;
        exp.shuffleMode = getShuffleMode();
        exp.repeatMode = getRepeatMode();
        exp.ownerClassName = this.getClass().getName();
        Audio39570_PlaylistManager.setCurrentPlaylist(exp.build());
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39570_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39570_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39570_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39570_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39570_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows currentPlaylist: the first call creates the adapter, later calls swap the list into
     * the existing one. It then scrolls to the row savePosition stored under listIndex in
     * getPreferences, a different store from getPrefs. Finally it runs any waiting auto-play by
     * the same rule onServiceConnected uses, which needs both a playlist and a connected service.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        RecyclerView.Adapter ad = recyclerView.getAdapter();
        if (ad == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this, this,
                            currentPlaylist,
                            R.layout.audio_list_row_audio39570));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) ad;
            if (adapter != null) adapter.setPlaylist(currentPlaylist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (currentPlaylist != null && audioService != null) {
            // Trace: autoPlayTrack 2 with the service stopped plays track 2; with the service
            // paused on this same playlist it plays nothing; either way autoPlayTrack drops to -1.
            // With no auto-play track and autoPlayPending false it returns without changing
            // anything.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) return;
            else {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getString(R.string.Audio39570_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39570");
    }

    /**
     * Selects trackIndex in currentPlaylist; then, if the adapter has an item there and the
     * service is known, hands the whole playlist to the service and sends the play action with
     * that index. When the service is not bound, the same intent is used to bind and
     * updateControls waits for onServiceConnected; otherwise the controls update now. Without a
     * service reference only the selection changes.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) currentPlaylist.setCurrentIndex(trackIndex);
        // The item is read through the adapter, so trackIndex must be an adapter position matching
        // currentPlaylist's order.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item =
                adapter != null ? (AudioItem) adapter.getItem(trackIndex) :
                        null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling trackTitleView lets updateControls replace the status text with the new
            // track's text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position goes to
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the playlist, redraws the indicator and persists
     * the mode name synchronously with commit. The options menu passes null, so no toast appears;
     * the indicator button passes the message to show.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) audioService.setRepeatMode(newMode);
        if (currentPlaylist != null) currentPlaylist.repeatMode = newMode;
        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode,
                                String message) {
        // Our list is shuffled first. The service's list is shuffled as well only when
        // hasSameOrder reports a different order, so a list already matching ours, as when both
        // hold one instance, is not shuffled twice. Switching to SEQUENTIAL only changes the mode
        // fields here.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist != null ?
                            !serviceList.hasSameOrder(currentPlaylist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // The stored name is parsed with valueOf, default OFF; a stored name that matches no
        // constant makes valueOf throw. The fallback to the playlist's or service's mode applies
        // only when no preferences object is returned.
        Playlist.RepeatMode repeatMode =
                prefs != null ? Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            repeatMode = currentPlaylist != null ? currentPlaylist.repeatMode :
                    (audioService != null ? audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
        Playlist.ShuffleMode shuffleMode =
                prefs != null ? Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            shuffleMode = currentPlaylist != null ? currentPlaylist.shuffleMode :
                    (audioService != null ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL);
        }

        return shuffleMode;
    }

    /**
     * Records the first fully visible row, the playlist's player state and its current track in
     * getPreferences. When no row is fully visible, findFirstCompletelyVisibleItemPosition gives
     * NO_POSITION and 0 is stored, so refreshAdapter scrolls to the top.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisiblePosition);
                    if (currentPlaylist != null) {
                        prefsEditor.putString("playerState",
                                currentPlaylist.playerState.name());
                        prefsEditor.putInt("currentTrack",
                                currentPlaylist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Share is pinned to the action bar or removed, and refresh stays only while needRefresh is
     * true; a refresh animation requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareIcon) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens, so they
     * follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Select the proper shuffle menu item to reflect the current state
                MenuItem m =
                        shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (m != null) m.setChecked(true);
            }
        }

        // Repeat
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                // Select the proper repeat menu item to reflect the current state
                int menuItemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    // default sits with OFF, so any other mode checks the off entry.
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem m = repeatSubMenu.findItem(menuItemId);
                if (m != null) m.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items it acted on; otherwise the superclass decides. The shuffle entries
     * change the mode but leave handled false, so the superclass still receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry shows the no current track message in every case.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first, then starts a full expansion, whose
                // refresh animation runs until PLAYLIST_EXPANDED or an expansion error arrives.
                this.savePosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio39570_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39570");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text comes from the first source that yields something: the service's now
            // playing text (unless it is the no_track placeholder), with the current item's uri
            // appended when that item is remote; otherwise the playlist's current item through
            // describeItem; otherwise the label for currentIndex. For now playing text N and a
            // remote uri U, the text is listening_to formatted with N, then a space, then U.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else if (currentPlaylist != null &&
                        currentPlaylist.getCurrentIndex() != -1)
                    text = describeItem(currentPlaylist.getCurrentItem());

                if (text.length() == 0)
                    text = getString(R.string.listening_to,
                            AudioLabels.getLabel(this, currentIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop goes through startService with the service's stop action, and needs the service
            // reference.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Gate for most playback UI: the service must be known and hold a playlist that isSamePlaylist
     * with ours, so broadcasts and buttons tied to another playlist leave these controls alone.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.currentPlaylist != null &&
                this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position gets no entries at all. Each added entry uses the row position as
        // its item id and the action as its group id.
        if (this.currentPlaylist == null ||
                !this.currentPlaylist.isValidIndex(position)) return;

        AudioItem item = this.currentPlaylist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_ID_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a phone radio.
        if (ringtoneAllowed && isPhoneNetwork()) {
            menu.add(GROUP_ID_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(GROUP_ID_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(GROUP_ID_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
            menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // The item id carries the track position; an id of -1 is handed straight to the
        // superclass.
        final int position = aItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(aItem);
        }
        final int groupId = aItem.getGroupId();
        AudioItem audioItem;
        switch (groupId) {
            // Track info only records the item and shows the progress dialog; onPrepareDialog for
            // that dialog starts the actual fetch.
            case GROUP_ID_TRACK_INFO:
                if (this.currentPlaylist != null) {
                    audioItem = this.currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_ID_RINGTONE:
                if (ringtoneAllowed) {
                    // Without the write-settings grant the user is first sent to the settings
                    // screen; onActivityResult then continues with requestStoragePermission using
                    // the saved type and position.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else requestWriteSettings(1, position);
                }
                break;
            case GROUP_ID_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else requestWriteSettings(2, position);
                }
                break;
            case GROUP_ID_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else requestWriteSettings(3, position);
                }
                break;
            case GROUP_ID_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (this.currentPlaylist != null) {
                        audioItem = this.currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);

                            if (text.length() == 0)
                                text = getString(R.string.listening_to,
                                        AudioLabels.getLabel(this, this.currentIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
                break;
            // Download and play needs a downloadable, non-live item. It builds a PLAY intent for
            // AudioService carrying the track index, player type, playlist id, manager action
            // prefix, title and a PendingIntent that reloads the playlist from its json file, then
            // wraps that in a PendingIntent the cache service receives as its autoplay intent.
            case GROUP_ID_DOWNLOAD_AND_PLAY:
                if (this.currentPlaylist != null) {
                    audioItem = this.currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents whose intents differ only in extras otherwise count as
                        // the same one, so with flags 0 an earlier play intent for another track
                        // would come back with its old extras.
                        final int intentRequestCode = IdGenerator.next();
                        Playlist playlist = this.currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null) {
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39570_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Audio39570_PlaylistManager.createLoadIntent(this, "Audio39570_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playAfterStarted = PendingIntent.getService(this,
                                intentRequestCode, playIntent, 0);
                        if (playAfterStarted != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent with the uri,
                            // autoplay true and the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true,
                                        playAfterStarted);
                            } else {
                                Intent intent = new Intent(
                                        "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT",
                                        playAfterStarted);
                                this.startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio39570_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39570");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GROUP_ID_DOWNLOAD:
                if (this.currentPlaylist != null) {
                    audioItem = this.currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Plain download uses the same fallback, with autoplay false and no play
                        // intent.
                        if (cacheService != null) {
                            cacheService.downloadUrl(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY",
                                    false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            case GROUP_ID_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (this.currentPlaylist != null && cacheService != null) {
                    audioItem = this.currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case GROUP_ID_PLAY:
            case GROUP_ID_PLAY_TRACK:
                playTrack(position);

                getEventName();
                getString(R.string.Audio39570_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39570");
                break;
            case GROUP_ID_PAUSE:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; for any other row they do nothing.
                if (this.audioService != null &&
                        this.currentPlaylist != null &&
                        this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.currentPlaylist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
                break;
            case GROUP_ID_STOP:
                if (this.audioService != null &&
                        this.currentPlaylist != null &&
                        this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.currentPlaylist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                break;
            case GROUP_ID_RESTART:
                // Restart on the row that is playing seeks the service to 0 and clears its saved
                // progress; on any other row it only clears the saved progress, which needs the
                // cache service. The list is redrawn only if one of these happened.
                if (this.audioService != null &&
                        this.currentPlaylist != null) {
                    boolean restarted = false;
                    if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.currentPlaylist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(this.currentPlaylist.getUri(position), 0);
                        }
                        restarted = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(this.currentPlaylist.getUri(position), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case GROUP_ID_DELETE_FILE:
                // Deletion goes to the bound cache service or, failing that, to AudioCacheService
                // as a DELETE intent.
                if (this.currentPlaylist != null) {
                    audioItem = this.currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
                                    audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(aItem);
        }

        // Every group handled above reports true, even when its checks stopped it from doing
        // anything.
        return true;
    }

    /**
     * Second step of setting a sound; type is one of the three storage codes and doubles as the
     * permission request code. If permission is already granted the sound is set at once and the
     * pending values cleared. If not, either a rationale dialog whose OK sends the request with
     * pendingPermType, or the request itself goes out; the answer arrives in
     * onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingPermType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener
                        dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio39570.this,
                                        new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the rationale drops the pending request.
                                pendingPermType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermType = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        dialogClickListener, cancelListener);
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Types 1, 2 and 3 map to ringtone, notification and alarm; any other type only clears the
        // pending values.
        switch (type) {
            case MY_PERMISSIONS_REQUEST_STORAGE_TO_SET_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MY_PERMISSIONS_REQUEST_STORAGE_TO_SET_NOTIFICATION_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MY_PERMISSIONS_REQUEST_STORAGE_TO_SET_ALARM_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by which; cancelling with back goes to
     * the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener
                                              cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Completes a request sent by requestStoragePermission: the request code says which sound type
     * to set and pendingTrackIndex says which track. An interrupted request arrives with empty
     * results, so only a first result of PERMISSION_GRANTED acts. The pending values are cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_STORAGE_TO_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MY_PERMISSIONS_REQUEST_STORAGE_TO_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MY_PERMISSIONS_REQUEST_STORAGE_TO_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step when the app may not write system settings: a dialog whose OK opens the system
     * screen for this package under MY_PERMISSIONS_REQUEST_WRITE_SETTINGS, with the outcome
     * checked in onActivityResult. Declining or cancelling drops the pending request.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingPermType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener
                dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                        startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermType = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                dialogClickListener, cancelListener);
    }

    /**
     * Before API 23 there is no separate grant, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System
                .canWrite(this) : true;
    }

    /**
     * Final step of a track info request. The task and item are cleared first, so a recreation
     * after this point does not reopen the progress dialog. The rest is posted to the UI handler:
     * it removes the progress dialog, fills the track fields from the item and the metadata, and
     * shows the result dialog.
     */
    private void showTrackInfo(
            final AudioItem audioItem, final StreamMetadata loadResult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // Compared by reference: only null, or the very instance from StreamMetadata.empty(),
                // counts as no metadata. The title then stands alone, and an empty trackShoutcast
                // hides its section.
                if (loadResult == null ||
                        loadResult == StreamMetadata.empty()) {
                    trackTitle = audioItem.title;
                    trackShoutcast = "";
                } else {
                    // Trace: item title T and song title S with a newline separator give T, a
                    // blank line, then S; an empty song title leaves T alone.
                    String separator = System.getProperty("line.separator");
                    if (loadResult.getSongTitle().length() > 0)
                        trackTitle = audioItem.title +
                                separator + separator +
                                loadResult.getSongTitle();
                    else trackTitle = audioItem.title;
                    // A non-zero status shows the online text; listener counts and bitrate
                    // follow, one per line.
                    trackShoutcast =
                            getString(loadResult.status != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                    getString(R.string.metadata_current_listeners,
                                            loadResult.currentListeners, loadResult.uniqueListeners) + separator +
                                    getString(R.string.metadata_peak_listeners,
                                            loadResult.peakListeners) + separator +
                                    getString(R.string.metadata_max_listeners,
                                            loadResult.maxListeners) + separator +
                                    getString(R.string.metadata_bitrate,
                                            loadResult.bitrate);
                }
                // Artist, album and year are cleared on every call, so those sections stay hidden;
                // the description comes from the item and the scroll offset restarts at the top.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                // For a live stream whose fetch returned null, lastBad7Html was set to its uri
                // just before this call, so the event is logged as Invalid; any other non-null uri
                // logs Valid.
                if (isNewTrackInfo(audioItem.uri))
                    Analytics.trackEvent("Audio",
                            "Show Track Info",
                            "Valid 7.html");
                else
                    Analytics.trackEvent("Audio",
                            "Show Track Info",
                            "Invalid 7.html");
            }
        });
    }

    /**
     * A null path is never new; otherwise any path other than lastBad7Html is.
     */
    private boolean isNewTrackInfo(String filePath) {
        return filePath != null && !filePath.equals(lastBad7Html);
    }

    /**
     * Managed dialogs: each id is created once and reused until removeDialog, while
     * onPrepareDialog runs on every show, so content and work belong there.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the view
                // after creation.
                this.trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // Dismissing by OK or by back clears showingTrackInfo, so a later
                                // save does not restore the dialog's content.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog waitingDialog =
                        new ProgressDialog(this);
                dialog = waitingDialog;
                waitingDialog.setMessage(
                        getString(R.string.getting_track_info));
                waitingDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next request creates a fresh one whose preparation starts a new fetch.
                waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
        // TRACK_INFO fills the prepared view from the track fields; GETTING_TRACK_INFO starts the
        // fetch that ends in showTrackInfo.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // If there's no info to show, don't attempt to fill the dialog.
                if (!showingTrackInfo || trackInfoView == null) break;
                TextView textView =
                        (TextView) trackInfoView.findViewById(
                                R.id.title_text);
                // A null or empty title shows the track_has_no_title text.
                if (textView != null) {
                    if (this.trackTitle != null &&
                            this.trackTitle.length() > 0)
                        textView.setText(this.trackTitle);
                    else
                        textView.setText(
                                getString(R.string.track_has_no_title));
                }

                // Each section is a heading, a divider line and a text view shown or hidden
                // together: non-empty text makes all three visible, otherwise all three are GONE.
                // Any of the three may be absent from the layout.
                final View artistHeadingLine =
                        trackInfoView.findViewById(
                                R.id.artist_heading);
                final View artistLine =
                        trackInfoView.findViewById(
                                R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                if (this.trackArtist != null &&
                        this.trackArtist.length() > 0) {
                    if (artistHeadingLine != null)
                        artistHeadingLine.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingLine != null)
                        artistHeadingLine.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                final View albumHeadingLine =
                        trackInfoView.findViewById(
                                R.id.album_heading);
                final View albumLine =
                        trackInfoView.findViewById(
                                R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if (this.trackAlbum != null &&
                        this.trackAlbum.length() > 0) {
                    if (albumHeadingLine != null)
                        albumHeadingLine.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingLine != null)
                        albumHeadingLine.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                final View yearHeadingLine =
                        trackInfoView.findViewById(
                                R.id.year_heading);
                final View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if (this.trackYear != null &&
                        this.trackYear.length() > 0) {
                    if (yearHeadingLine != null)
                        yearHeadingLine.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingLine != null)
                        yearHeadingLine.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                final View shoutcastHeading =
                        trackInfoView.findViewById(
                                R.id.shoutcast_heading);
                final View shoutcastLine =
                        trackInfoView.findViewById(
                                R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (this.trackShoutcast != null &&
                        this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                final View podcastDescHeading =
                        trackInfoView.findViewById(
                                R.id.description_heading);
                final View podcastDescLine =
                        trackInfoView.findViewById(
                                R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if (this.trackDescription != null &&
                        this.trackDescription.length() > 0) {
                    if (podcastDescHeading != null)
                        podcastDescHeading.setVisibility(View.VISIBLE);
                    if (podcastDescLine != null)
                        podcastDescLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Posting the scroll waits for the dialog's layout, since before layout
                        // there is no content height to scroll into; the offset is restored only
                        // when there is a description.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) scroll.post(new Runnable() {
                            @Override public void run()
                            { scroll.scrollTo(0, trackInfoScrollY); }});
                    }
                } else {
                    if (podcastDescHeading != null)
                        podcastDescHeading.setVisibility(View.GONE);
                    if (podcastDescLine != null)
                        podcastDescLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The fetch works on the item saved by onContextItemSelected or restored in
                // onCreate; if it is null, the dialog's removal is posted to run after this
                // preparation finishes.
                final AudioItem item = this.trackInfoItem;
                if (item == null) {
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }
                // Live streams: an unseen uri starts a MetadataFetchTask, and a null result
                // records the uri in lastBad7Html before showing; a uri already recorded skips the
                // fetch and shows the title alone via StreamMetadata.empty().
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata loadResult) {
                                if (loadResult == null) lastBad7Html = item.uri;
                                showTrackInfo(item, loadResult);
                            }
                        });
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        break;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    break;
                }
                this.trackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamMetadata loadResult) {
                        showTrackInfo(item, loadResult);
                    }
                };
                // Assets are opened with the playlist folder as prefix: folder F and uri a.mp3
                // give F/a.mp3, while a null or empty folder leaves a.mp3. If openFd fails, the
                // task and item are dropped and the progress dialog removed, so no result dialog
                // appears.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String filePath = item.uri;
                        String baseAssetFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                        String assetPath = baseAssetFolder != null && !"".equals(baseAssetFolder) ?
                                baseAssetFolder + "/" + filePath : filePath;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }
                // Any other item is read as a file path by FileMetadataTask.
                FileMetadataTask fileTask = new FileMetadataTask(listener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                break;
            default:
                break;
        }
    }

    /**
     * Return from the write-settings screen: if the grant now holds and a request is pending, the
     * chain continues with the storage permission step; without the grant the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermType, pendingTrackIndex);
                }
            } else {
                pendingPermType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no phone network.
     */
    private boolean isPhoneNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //============================================================================================================
    // Ringtones
    //------------------------------------------------------------------------------------------------------------

    private void setAsSound(int index, int type) {
        // Sends the chosen track to SetRingtoneService with the playlist folder and
        // RingtoneManager type. The checks run in order, each with its own message: external
        // storage mounted, a playlist, a valid index with an item, not a live stream, and for
        // ringtones a phone network.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (currentPlaylist != null) {
                AudioItem item =
                        currentPlaylist.isValidIndex(index) ?
                                currentPlaylist.getItem(index) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // A ringtone can only be set on a device with a phone.
                        if (isPhoneNetwork() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            intent.putExtra(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else
                            Toast.makeText(
                                    this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                } else Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than the three RingtoneManager types throws IllegalArgumentException;
     * setAsSound receives only those three from this class.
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
     * Builds a listening_to text for an item. With a title, artist, album and year are appended in
     * parentheses, comma-separated and skipping empty ones, and a remote item's uri follows after
     * a space; without a title the label is the uri. Trace: title T, no artist, album A, year Y
     * gives T (A, Y). A null item, or one with neither title nor uri, gives an empty label.
     */
    private String describeItem(AudioItem item) {
        String label = "";
        if (item != null) {
            String itemText = item.title;
            if (itemText != null && itemText.length() > 0) {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;

                final boolean artistPresent =
                        artistText != null && artistText.length() > 0;
                final boolean albumPresent =
                        albumText != null && albumText.length() > 0;
                final boolean yearPresent =
                        yearText != null && yearText.length() > 0;
                if (artistPresent || albumPresent || yearPresent) {
                    itemText += " (";
                    if (artistPresent) {
                        itemText += artistText;
                        if (albumPresent) {
                            itemText += ", ";
                            itemText += albumText;
                        }
                        if (yearPresent) {
                            itemText += ", ";
                            itemText += yearText;
                        }
                    } else if (albumPresent) {
                        itemText += albumText;
                        if (yearPresent) {
                            itemText += ", ";
                            itemText += yearText;
                        }
                    } else if (yearPresent) {
                        itemText += yearText;
                    }
                    itemText += ")";
                }
                if (item.isRemote())
                    label = (itemText.length() > 0 ? itemText + " " : itemText) +
                            item.uri;
                else label = itemText;
            } else {
                String filePath = item.uri;
                if (filePath != null && filePath.length() > 0)
                    label = item.uri;
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Transport buttons. Play, pause and stop go through startService with the service's actions
     * and need the service reference; unlike playTrack, play leaves the service's auto-resume
     * setting as it is.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands over currentPlaylist and starts its current index, or 0 when
                    // there is no playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    final Intent intent =
                            new Intent(audioService.getPlayAction(), null,
                                    this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
                            currentPlaylist != null ?
                                    currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio39570_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39570");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // Prev and next drive the service when it is playing this playlist; otherwise they
                // only move the selection in currentPlaylist and redraw the list.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent =
                            new Intent(audioService.getPreviousAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent =
                            new Intent(audioService.getNextAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                break;
            case R.id.indicator_shuffle:
                // The shuffle indicator toggles the stored mode and shows a toast.
                if (getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(
                                    R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode mode =
                        getRepeatMode();
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast at each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(
                                        R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(
                                        R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(
                                        R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The animation is the refresh item's expanded action view; if the menu is not built yet, the
     * request is kept in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else startProgressWhenReady = true;
    }

    /**
     * Collapses the action view and clears any remembered request.
     */
    private void stopRefreshAnimation() {
        // Just clear the animation from the button.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. When it plays this playlist the bar is enabled, sized
     * to the duration and set to the position, and polling is posted while playing; the status
     * text is rewritten only when the title view was reset or the text is null or the no_track
     * placeholder, so an error message stays. Otherwise everything resets to 0:00 and no_track,
     * the blink stops and the list is redrawn.
     */
    private void updateControls() {
        // Looked up on every call because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null &&
                    isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(
                                    R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) setTotalTime(TimeFormatter.format(duration));
                    else setTotalTime("0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, DEFAULT_PROGRESS_INTERVAL_MILLISECS);
                    }
                } else
                    seekBar.setProgress(0);

                // Set listener to update controls
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onStartTrackingTouch(SeekBar bar) {}

                            @Override
                            public void onStopTrackingTouch(SeekBar bar) {}

                            // Only user drags seek; the setProgress calls from polling and
                            // broadcasts arrive with fromUser false. A drag while another playlist
                            // plays moves only the time text.
                            @Override
                            public void onProgressChanged(
                                    SeekBar bar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(
                                            progress));
                                }
                            }
                        });

                // Display the correct button image for the play state.
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                showTimeCurrent();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved json playlist with the given maximum age; the
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent(
                        "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39570.PlaylistManager.action.LOAD", null,
                        this,
                        Audio39570_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39570_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist goes over through the manager's static slot before SAVE starts, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39570.PlaylistManager.action.SAVE", null,
                        this,
                        Audio39570_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39570_playlist.json");
        Audio39570_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * When both buttons exist exactly one is visible: pause only while it is asked for and the
     * service is playing this playlist.
     */
    private void setPlayPauseVisible(boolean pause) {
        final boolean setPause = pause && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null) {
            if (setPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            if (setPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE tints the indicator with primaryColor; SEQUENTIAL and any other mode reset the
     * shuffle icon with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon with the secondary tint, ONE_TRACK the repeat-one icon with
     * the primary tint. ALL_TRACKS uses the plain icon and ends with the primary tint, because the
     * later SRC_IN call replaces the earlier filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (newMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    //============================================================================================================
    // String Format Updaters
    //------------------------------------------------------------------------------------------------------------

    private void setTotalTime(String timeText) {
        // The time setters look their views up once and then reuse them.
        if (totalTimeView == null)
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * statusText is updated even when the view cannot be found, so saving still keeps it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Ends the pause blink and makes the time visible again; does nothing until both the timer and
     * the time view exist.
     */
    private void showTimeCurrent() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's path for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Puts the bar and the time text back to zero, looking the bar up again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkTimer != null) blinkTimer.start();
    }

    // Hands the given playlist to the service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist playlist) {
        // With no service list the playlist goes over as is. If the service's list equals
        // currentPlaylist, only the player state is copied first. If it is a different playlist
        // altogether, nothing is handed over. Otherwise the service's index is kept when its item
        // there is the current item, and else the current item is looked up in the new list, first
        // as an item and then by uri. Trace: index 4 no longer holds the playing item X; X is
        // found at 6, and 6 becomes current.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo((Object) currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int existingCurrentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (existingCurrentTrackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(existingCurrentTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem existingTrack = audioService.getCurrentItem();
                        if (existingTrack != null) {
                            existingCurrentTrackIndex = playlist.indexOf(existingTrack);
                            if (existingCurrentTrackIndex == -1) {
                                existingCurrentTrackIndex = playlist.indexOfUri(existingTrack.uri);
                            }
                        } else existingCurrentTrackIndex = -1;
                    }
                    // An index not valid in the new list leaves its selection as it was.
                    if (playlist.isValidIndex(existingCurrentTrackIndex)) {
                        playlist.setCurrentIndex(existingCurrentTrackIndex);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Both indicators follow the stored preferences, not the service.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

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
     * Reacts to playlist manager broadcasts: a loaded or expanded playlist replaces
     * currentPlaylist, a missing saved playlist starts an expansion, and an expansion error stops
     * the refresh animation; PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39570.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Checked before currentPlaylist is replaced: a service with no playlist, or with
                // this same playlist, should follow the new list.
                boolean serviceIsPlayingCurrentPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // Modes come from the stored preferences and override whatever the loaded list
                // carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Audio39570_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    updateModeIndicators();

                    // A loaded list is saved back right away.
                    savePlaylist();

                    // A service that was following our playlist is given the new instance, with
                    // start position 0.
                    if (serviceIsPlayingCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // A paused session of this playlist resumes blinking after the swap.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so the activity falls back to a full expansion.
                expandPlaylist();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39570.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, except that nothing is saved here, since the expansion
                // request asked the manager to save.
                boolean serviceIsPlayingCurrentPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Audio39570_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (serviceIsPlayingCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // Ends the refresh animation whether or not a new list arrived.
                stopRefreshAnimation();
            } else if (!"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39570.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39570.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The error's STATUS extra must name a PlaylistStatus constant, or valueOf throws;
                // only ERROR_EXPANDING stops the animation.
                String statusString =
                        intent.getStringExtra(
                                "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to AudioService broadcasts, but only while the service plays this activity's
     * playlist, so events for other playlists leave these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; valueOf throws on a missing or
                // unknown one.
                String stateString =
                        intent.getStringExtra(
                                "com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra(
                        "com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                // Preparing shows the pause button and zeroed time ahead of the first position;
                // Playing calls updateControls, which also restarts polling; Paused shows play and
                // starts the blink; Stopped clears the progress and, unless the placeholder is
                // showing, the status text. Every state change then redraws the list.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        showTimeCurrent();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Display the stopped state.
                        resetProgress();
                        setPlayPauseVisible(false);
                        showTimeCurrent();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        setPlayPauseVisible(true);
                        showTimeCurrent();
                        break;
                    case Paused:
                        // Display the paused state.
                        setPlayPauseVisible(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(
                    action)) {
                // Position broadcasts move the bar and the time text directly; a missing extra
                // reads as 0.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(
                            seekPosition));
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text =
                        intent.getStringExtra(
                                "com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // Empty now playing text becomes the no_track placeholder. While the service is
                // stopped, non-empty text is blanked unless the status already shows the
                // placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setStatusText(text);
            } else if (!"com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                // Error broadcasts put their message in the status line, which updateControls then
                // leaves alone until the title view is reset or the text is null or the
                // placeholder.
                String text =
                        intent.getStringExtra(
                                "com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (text != null) setStatusText(text);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each track with the cache
     * setting, the files on disk and what the service is playing. activity must be set before
     * execute, since there is no constructor. It returns true when any record changed, and
     * onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio39570 activity;

        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Reads activity fields from the background thread; cancellation is checked between
            // tracks.
            Playlist playlist = activity.currentPlaylist;
            boolean result = false;

            if (playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                // Both settings are read once per run, so a change made mid-pass takes effect on
                // the next run.
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThis =
                            activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead, so no track counts as now playing.
                    AudioItem trackItem = isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isNowPlaying = item.isSameAs(trackItem);

                            if (activity.cacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                // A record marked cached loses that mark when caching is off or
                                // its file is gone. A DOWNLOADED record not marked cached becomes
                                // saved when the file exists and caching is on, and drops to NONE
                                // otherwise.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setSaved(path, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                        activity.cacheService.setSaved(path, true);
                                    else
                                        activity.cacheService.setState(path, CacheItem.CacheState.NONE);
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED downloads resume when auto-download is on and the item is
                                // downloadable and not live; a PLAYING or STREAMING record for any
                                // track not now playing is set to STOPPED.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadUrl(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThis || !isNowPlaying)) {
                                    activity.cacheService.setState(path, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The now playing track gets STREAMING or PLAYING while the service
                            // plays, PAUSED while paused, and is left alone in any other state.
                            if (isPlayingThis && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setState(path, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setState(path, CacheItem.CacheState.PLAYING);
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(path, CacheItem.CacheState.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached file checks run, and playback states are
                    // left as they are.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String path = item.uri;

                            if (activity.cacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setSaved(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                        activity.cacheService.setSaved(path, true);
                                    else
                                        activity.cacheService.setState(path, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
