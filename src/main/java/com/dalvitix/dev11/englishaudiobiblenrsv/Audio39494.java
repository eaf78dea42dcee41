/*
 * Shows a playlist of audio tracks with a transport bar, and drives playback through a bound
 * AudioService while a bound AudioCacheService holds per-track download and play state. The
 * playlist is built from string-array resources, or Audio39494_PlaylistManager loads, expands and
 * saves it as JSON. That manager replies with local broadcasts that replace currentPlaylist,
 * rebind the list adapter and pass the playlist to the audio service. onStart binds both services
 * and registers three receivers, and onStop undoes each step. Controls are enabled, and service
 * broadcasts acted on, only while the service plays a playlist that isSamePlaylist matches with
 * currentPlaylist.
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
 * Acts as its own click listener for the transport buttons. It is also the PlaylistAdapter's
 * track-click and context-menu listener, since refreshPlaylistView passes this activity for all
 * three roles.
 */
public class Audio39494 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {

    //region variables
    private static boolean isFirstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of the activity; isAdEnabled is its only
     * use in this class.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    //region Service/Receiver variables
    private int musicControlsColor;
    /**
     * Last text passed to setTrackTitle, recorded even when the title view was not found. It is
     * saved under "StatusText" and restored in onCreate. It is compared against the no_track
     * string to decide whether updateControls must refresh the title and whether a stop should
     * blank it.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. After onStop it
     * still points at the last service until a new connection replaces it, and nearly every use is
     * null-checked.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Pairs each cache bindService in onStart with one unbindService in onStop; the disconnect
     * callback also clears it.
     */
    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers it when the field is null, and onStop unregisters and nulls it, so every start
     * registers a fresh one.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    //endregion

    //region playlist variables
    private CacheSyncTask cacheSyncTask;
    //endregion

    //region metadata/podcast info variables
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track-info text. It is saved across recreation and reapplied
     * by a posted scrollTo once the dialog is laid out. It is reset to 0 whenever freshly fetched
     * info is shown.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by dialog 2, set by fillTrackInfo or by the file-metadata callback. They go
     * through the saved-instance bundle so a rebuilt dialog shows the same content; a null or
     * empty section is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo" and cleared once a result or failure arrives or the dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch for pendingItem; cancelling dialog 3 and onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last live stream whose metadata fetch returned null. isNewUrl compares against
     * it, so that stream is shown with empty metadata instead of being queried again. volatile
     * makes each write visible to any thread that reads the field next.
     */
    volatile String lastBadHtmlUrl;
    //endregion

    private boolean playlistIsExpandable;
    /**
     * Requests that track 0 be played once both the service and a playlist are ready. onCreate
     * sets it false, and both consumers clear it after one attempt.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Set in onCreate. layoutManager supplies the scroll position saved in savePlaylistState and
     * restored in refreshPlaylistView.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action found while the options menu is built; it is null when the menu has none or
     * is not built yet. startRefreshing and stopRefreshing expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh request made while refreshMenuItem was still null, and
     * onCreateOptionsMenu replays it. It is saved in the bundle so a refresh still running across
     * a rotation shows again.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is showing; its OK and cancel handlers clear it. onCreate restores it
     * and uses it to choose the playlist's maximum age.
     */
    boolean showingTrackInfo;

    /**
     * Active {@code Playlist} instance.
     */
    private Playlist currentPlaylist;

    private MetadataLoader metadataLoader;

    //region UI elements
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText and setTotalTimeText and then kept; currentTimeView is
     * also the label that blinks while paused.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    //endregion

    int labelId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track that a pending permission request
     * belongs to, so the asynchronous result callbacks can finish the job. -1 means nothing is
     * pending, and every outcome resets both.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the text of the toast already
     * showing instead of queueing another.
     */
    private Toast toast = null;

    /**
     * primaryColor tints active controls and text, and secondaryColor tints the shuffle and repeat
     * indicators while their mode is off. applyTheme recomputes both.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * bindingInProgress is set before bindService and cleared only in onStop, so onStart does not
     * bind twice while a connection is still pending. serviceBound becomes true only when the
     * connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * These flags decide which entries onCreateTrackContextMenu adds and which sound and share
     * groups onContextItemSelected acts on. With the values given here, only track info (when the
     * item exists) and share are offered.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShareTrack = true;
    /**
     * Keeps the share action in the options menu and forces it onto the action bar.
     */
    private boolean showShareAction = true;

    /**
     * Phase of the blink: whether the next tick shows the current-time label.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread. The
     * track-info code uses it to bring fetch results back to the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Read once in onCreate; it stays -1 if the window manager returns no default display.
     */
    private int displayRotation = -1;
    /**
     * Index from the "AutoPlayTrack" launch extra, -1 for none. Whichever of onServiceConnected or
     * refreshPlaylistView first sees both a service and a playlist consumes it and resets it to
     * -1, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the AudioService binding completes. It refreshes the controls, resumes blinking
     * for a paused session of this playlist, and reconciles the service's playlist with
     * currentPlaylist. It then handles any pending autoplay and redraws the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the reference held by the ServiceBinder; the checks below
            // allow for it being null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateControls();
            isVerbose();

            // A session of this playlist that is already paused gets the blinking time label at
            // once.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // update the active playlist
            if (currentPlaylist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist counts as none. When the service's playlist
                // matches, its instance replaces currentPlaylist so the activity and the service
                // share one object, and the adapter is pointed at it.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(newPlaylist)) {
                        currentPlaylist = newPlaylist;
                        audioService.startPosition = 0;
                        // shouldAutoAdvance always returns false, so auto-resume is switched off
                        // here and in the branch below.
                        audioService.setAutoResume(shouldAutoAdvance());
                        shouldAutoAdvance();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(newPlaylist);
                    }
                } else {
                    // Audio service doesn't have a playlist, so use the current one.
                    audioService.setPlaylist(currentPlaylist);
                    // startPosition is reset to 0 with each hand-over, as everywhere else a
                    // playlist is given to the service.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(shouldAutoAdvance());
                }
                shouldAutoAdvance();

                if (autoPlayTrack >= 0) {
                    // && binds tighter than ||, so the track plays when the service is stopped, or
                    // when it is paused on a different playlist. With autoPlayTrack 3 and the
                    // service paused on this playlist, nothing starts, but the request is still
                    // dropped.
                    if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
                        playTrack(autoPlayTrack);
                    // Cleared on both paths so the launch request is acted on only once.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Runs when the AudioCacheService binding completes and points the service at this activity's
     * own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // mergeAndDelete receives the shared file name before setCurrentFile selects the
            // per-activity name.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio39494_cache.dat");
            shouldAutoAdvance();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clearing the flag lets the next onStart bind again; metadataLoader is dropped with
            // the connection.
            cacheServiceBound = false;
            metadataLoader = null;
            shouldAutoAdvance();
        }
    };

    // Toggles the current time label so it blinks while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkVisible flips after every tick, so the label alternates between shown and
                // hidden; stopBlinking forces it back to visible.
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
     * Polls the service once a second while it plays. Each run schedules the next through
     * seekBar.postDelayed only while isPlaying, so the loop ends by itself on pause or stop.
     * onStop nulls seekBar, so a late run does nothing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means the service has no position. The bar still receives -1, which
                    // ProgressBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                isVerbose();
            }
        }
    };
    //endregion

    //region activity overrides
    @Override
    protected final boolean isAdEnabled() {
        // Ads are enabled according to activityHelper, which is queried with the string "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39494_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // Uses audio_main, from which onCreate takes the recycler without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here because onStart needs it to register the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39494_activity_title);

        // Hook up the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is filled with music_controls. setInflatedId(-1), which is View.NO_ID, lets the
        // inflated root keep the id from its own layout. If inflate returns null, the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // These fields are null in a new instance, so the lookups always run here, and
        // updatePlayPauseButtons reuses the same lazy lookup. Only play and pause are kept in
        // fields, because their visibility is toggled later.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // The other transport and mode buttons are routed to onClick as well; any button missing
        // from the layout is skipped.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The list's size does not depend on its content, hence setHasFixedSize.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isShowingTrackInfo;

        // On recreation the saved state is read back. isShowingTrackInfo also becomes true while a
        // fetch was pending, and together with showingTrackInfo it chooses the maximum playlist
        // age below.
        if (savedInstanceState != null) {
            showingTrackInfo = isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                isShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle works before the controls are updated,
            // because it finds the view lazily and records statusText either way.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on first creation, so a rotation does not replay the
        // autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is not already loading or expanding, this instance decides how to obtain
        // the playlist and records whether it is expandable. Otherwise, on first creation it only
        // records expandability, and it shows the refresh spinner while an expansion is under way.
        if (!Audio39494_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio39494_track_types, R.array.Audio39494_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Maximum age in milliseconds: 86,400,000 (24 hours) normally, and 0 when the
                // track-info dialog was showing or being fetched. The answer arrives as a
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(!showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist is built here from the four string arrays, with the stored
                // shuffle and repeat modes and this class as owner, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio39494/playlist_342287_214224_39494";

                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio39494_track_files,
                        R.array.Audio39494_track_titles, R.array.Audio39494_track_descriptions,
                        R.array.Audio39494_track_types);

                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = Shuffle();
                tracks.repeatMode = Loop();
                tracks.ownerClassName = getClass().getName();
                currentPlaylist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // Don't update action bar if the activity is being recreated; action bar will update itself.
            if (savedInstanceState == null)
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio39494_track_types, R.array.Audio39494_track_files);
            // While an expansion runs, the spinner is started, or deferred until the menu exists.
            if (Audio39494_PlaylistManager.isExpanding(this))
                startRefreshing();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyTheme to derive the foreground color from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * newColor -1 means primaryColor is derived from the toolbar theme's text color; if the theme
     * attribute is missing, primaryColor keeps its previous value. secondaryColor starts equal to
     * primaryColor and is derived from the theme when one is found. Because -1 is also the int
     * value of opaque white, passing white takes the theme path.
     */
    private void applyTheme(int newColor) {
        if (newColor == -1) {
            int themeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeID));
            }
        } else
            primaryColor = newColor;
        secondaryColor = primaryColor;
        int themeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, themeID), primaryColor);
        }

        // Play, pause, prev, next, the title and both time labels get primaryColor. The shuffle
        // and repeat indicators get secondaryColor here, and updateShuffleIcon and
        // updateRepeatIcon switch an active one to primaryColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    @Override
    protected final void applyThemeColors(int newBackgroundColor, int newForegroundColor) {
        // -1 leaves the controls' background unchanged; the foreground value is passed on with the
        // same -1 sentinel.
        if (newBackgroundColor != -1) {
            musicControlsColor = newBackgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(musicControlsColor);
        }

        applyTheme(newForegroundColor);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    //endregion

    //region overrides
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when no connection exists or is pending. BIND_AUTO_CREATE creates the service
        // if needed, and the result arrives in serviceConnection.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;

            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start in which it is not already bound; its
        // connection callback sets cacheServiceBound.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them. Each one is registered only when its field is null, that is, once per start.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39494.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39494.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39494.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Runs with whatever audioService reference is still held from an earlier connection;
        // onServiceConnected calls it again once the new binding completes.
        updateControls();
    }

    @Override
    protected void onRestart() {
        // On return from the stopped state, an expandable playlist is refreshed according to the
        // manager's status. EXPANDED starts a new expansion, SAVED reloads the file with the
        // one-day maximum age, and any other status leaves the list as it is.
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio39494_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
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

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list's scroll position, plus the playlist's state and current track, each time
        // the activity leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved first, while currentPlaylist is intact, unless the manager is
        // already saving or expanding.
        if (playlistIsExpandable && !Audio39494_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags, including bindingInProgress, so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Broadcasts sent while the activity is stopped are missed; the next onStart and the new
        // service connection rebuild the displayed state.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so they are looked up again: updateControls re-finds the seek bar and
        // setTrackTitle re-finds the title view. A progress tick that still arrives finds seekBar
        // null and stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;

        // Also drops any deferred refresh request.
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled, and the blink timer stopped, before super.onDestroy, so
        // neither keeps working for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Every key written here is read back in onCreate under the same name. pendingItem is
        // written only while a fetch is pending, and onCreate treats its presence as an open
        // track-info request. The scroll offset is refreshed from the live view only while dialog
        // 2 shows.
        super.onSaveInstanceState(bundle);

        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtmlUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);

        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoration happens in onCreate, so nothing is added here.
        super.onRestoreInstanceState(savedInstanceState);
    }
    //endregion

    //region playlist
    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the track arrays. A playlist
        // built without addTracks, carrying the path, load mode, stored modes and owner class,
        // goes through the static setCurrentPlaylist. The intent carries the four array IDs, the
        // JSON file name and a save-afterwards flag. The answer, PLAYLIST_EXPANDED or ERROR, stops
        // the spinner started here.
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39494.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39494_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio39494/playlist_342287_214224_39494";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = Shuffle();
        expander.repeatMode = Loop();
        expander.ownerClassName = getClass().getName();

        Audio39494_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39494_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39494_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39494_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39494_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39494_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshing();
    }

    private void refreshPlaylistView() {
        // Shows currentPlaylist in the list, creating the adapter on the first call and reusing it
        // afterwards. It then restores the scroll position saved by savePlaylistState, and
        // consumes a pending autoplay request if the service is connected.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio39494));
        } else {
            PlaylistAdapter rvAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (rvAdapter != null)
                rvAdapter.setPlaylist(currentPlaylist);
        }

        // getPreferences is the activity's private file, separate from the named file that
        // getPrefs uses for the modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Check the autoplay track
        if (currentPlaylist != null && audioService != null) {
            // Same rule as in onServiceConnected: start only when the service is stopped, or
            // paused on another playlist. Without an explicit track and without autoPlayFirst, the
            // method returns here.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst)
                    return;
                boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                    playTrack(0);
            }

            autoPlayFirst = false;
        }
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indices are ignored; playback starts before the analytics event is recorded.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        getEventName();
        getString(R.string.Audio39494_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39494");
    }

    /**
     * Selects the track on currentPlaylist first, so the list's selection moves even when nothing
     * can start. Playback begins only when the adapter yields an item and the service reference
     * exists. The playlist is then handed over with start position 0 and auto-resume off.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
            // startService keeps the service running on its own, independent of this activity's
            // binding.
            startService(intent);

            // A null title view makes the next updateControls replace the title with the service's
            // now-playing text.
            trackTitleView = null;

            // If the connection was lost, the play intent doubles as the bind intent and
            // onServiceConnected refreshes the controls, so the method returns early.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity-private
     * file returned by getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and to currentPlaylist, redraws the indicator, and
     * persists the enum name synchronously with commit. A null or empty toast, as the menu passes,
     * keeps the change silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (currentPlaylist != null)
            currentPlaylist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Applies a shuffle mode to currentPlaylist and to the service's playlist, reshuffling each
     * one when the mode is SHUFFLE. The service's playlist is reshuffled only when hasSameOrder
     * reports an order different from currentPlaylist's, or when there is no local playlist, so an
     * order that already matches is kept.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The playlist,
     * service and OFF fallbacks are reached only if the preferences object is null.
     */
    private Playlist.RepeatMode Loop() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (result == null) {
            if (currentPlaylist != null)
                result = currentPlaylist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when none is stored. A stored name that is not a
     * ShuffleMode constant makes valueOf throw IllegalArgumentException, and the fallbacks apply
     * only when preferences are null.
     */
    private Playlist.ShuffleMode Shuffle() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (result == null) {
            if (currentPlaylist != null)
                result = currentPlaylist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list or a row taller than the screen, so 0 is stored instead.
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", firstVisibleIndex);

                    // playerState and currentTrack are written only when a playlist exists, and
                    // all keys go out in one commit.
                    if (currentPlaylist != null) {
                        prefEditor.putString("playerState", currentPlaylist.playerState.name());
                        prefEditor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }
    //endregion

    //region options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the menu from audio_list_options_menu, keeping share and refresh only when their
        // flags allow it. Once refreshMenuItem exists, a refresh requested earlier is replayed
        // through startRefreshing.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display, so the radio items reflect the stored modes. SEQUENTIAL checks
        // shuffle off and any other mode checks shuffle on. ONE_TRACK and ALL_TRACKS map to their
        // items, and any other repeat value falls to the off item.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemID = Shuffle() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem radioItem = subMenu.findItem(itemID);
                if (radioItem != null)
                    radioItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = Loop();
                int itemID = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem radioItem = subMenu.findItem(itemID);
                if (radioItem != null)
                    radioItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled is set only by actions completed here; everything else, including both shuffle
        // items, is also passed to the superclass.
        boolean handled = false;

        switch (item.getItemId()) {
            // Always answers with the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the playlist.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio39494_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39494");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
                break;

            // Repeat choices need a playlist; without one they fall through to the superclass.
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

            // Share text prefers the service's now-playing text wrapped in listening_to, unless
            // that text equals no_track; a remote item's URI is appended after a space. Without a
            // service track, the playlist's current item is used. If the text is still empty, the
            // label for labelId is used, which this class leaves at -1.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playingText = audioService.getNowPlayingText();
                    if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, playingText);

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += nowPlaying.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(currentPlaylist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AudioLabels.getLabel(this, labelId));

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

            // Sends the stop action, and counts as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }
    //endregion

    //region context menu
    private boolean isPlayingCurrentPlaylist() {
        // The guard used throughout: a connected service whose playlist isSamePlaylist matches
        // currentPlaylist.
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The track index becomes every item's ID, and the group ID selects the action: 6 track
        // info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. An invalid index gets no
        // entries, and the ringtone entry also requires a device with a phone radio.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);

            // The track index is used as the item ID.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && isPhoneDevice())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (canSetNotificationSound)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (canSetAlarmSound)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (canShareTrack)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        // Reads the track from the item ID and the action from the group ID. Every listed group
        // returns true even when a guard skips the action; an ID of -1 or an unlisted group goes
        // to the superclass.
        int trackIndex = mi.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(mi);

        int menuID = mi.getGroupId();

        switch (menuID) {
            // Stores the item and opens progress dialog 3; onPrepareDialog starts the fetch.
            case 6:
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(trackIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Sound groups 1 to 3 go straight to requestSetSound when system settings are
            // writable, otherwise through the write-settings screen. The break inside the if
            // leaves the switch before the fallback call.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestSetSound(1, trackIndex);
                        break;
                    }
                    requestWriteSettings(1, trackIndex);
                }
                break;

            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestSetSound(2, trackIndex);
                        break;
                    }
                    requestWriteSettings(2, trackIndex);
                }
                break;

            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestSetSound(3, trackIndex);
                        break;
                    }
                    requestWriteSettings(3, trackIndex);
                }
                break;

            // Share text comes from getNowPlayingText. A missing item or playlist shows an error
            // toast and starts nothing.
            case 4:
                if (canShareTrack) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem item = currentPlaylist.getItem(trackIndex);
                        if (item != null) {
                            String text = getNowPlayingText(item);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AudioLabels.getLabel(this, labelId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Only downloadable, non-live tracks qualify. A PendingIntent is built to start
            // AudioService with PLAY, the track index, player type 0, playlist id, manager prefix
            // and title. It also carries a nested PendingIntent that reloads the playlist JSON,
            // and the cache is asked to download the track and then fire it.
            case 11: // Cache and play
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct.
                        // Otherwise the system would return the existing PendingIntent whose
                        // intent and request code match.
                        int requestID = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = item.title;

                        Intent playTrackIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
                                null, this, AudioService.class);
                        playTrackIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
                        playTrackIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playTrackIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", playlist.id);
                        playTrackIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39494_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playTrackIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);

                        Intent loadPlaylistIntent = Audio39494_PlaylistManager.createLoadIntent(this, "Audio39494_playlist.json");
                        playTrackIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestID, playTrackIntent, 0);

                        if (pendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the same request goes as a DOWNLOAD intent with the
                            // autoplay PendingIntent as an extra.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item.uri);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio39494_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39494");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads without autoplay, either directly or through a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: // Cache only
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadUrl(item.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            // Acts only with a bound cache service, which is asked to cancel the track's download.
            case 13: // Delete from disk
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem item = currentPlaylist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Groups 14 and 15 take the same path through playTrack.
            case 14: // Play
                playTrack(trackIndex);

                getEventName();
                getString(R.string.Audio39494_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39494");
                break;

            case 15: // Stream
                playTrack(trackIndex);

                getEventName();
                getString(R.string.Audio39494_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39494");
                break;

            // Pause and stop act only when the chosen track is the service's current track in this
            // playlist, and auto-resume is switched off first.
            case 16: // Pause
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17: // Stop
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the current track this seeks to 0 and clears the stored progress; for any other
            // track only the stored progress is cleared, which needs the cache service. The list
            // is redrawn when either step ran.
            case 18: // Rewind to start
                if (audioService != null && currentPlaylist != null) {
                    boolean updated = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getUri(trackIndex), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached copy directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19: // Delete from cache
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(mi);
        }

        return true;
    }
    //endregion

    //region permissions
    private void requestSetSound(int requestCode, int trackIndex) {
        // Records the request first, because permission results arrive asynchronously. Without
        // WRITE_EXTERNAL_STORAGE, it explains itself if the user refused once, or asks directly
        // with requestCode as the request code. onRequestPermissionsResult maps that code back to
        // the sound type. With the permission granted, the sound is set at once and the pending
        // state cleared.
        pendingSoundType = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Permission has already been denied once. Explain why we need this permission
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the stored pendingSoundType as request code, the same
                                // 1-to-3 value recorded above.
                                ActivityCompat.requestPermissions(Audio39494.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the pending request.
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Permission has not been denied once yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by which; dismissal with back or an
     * outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String explanation, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(explanation).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, which the platform delivers when the request was interrupted,
        // counts as denied. The pending state is cleared after every result, including codes
        // passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettings(int requestCode, int trackIndex) {
        // Records the request, then offers the system screen that grants WRITE_SETTINGS to this
        // package. That screen is started with request code 50, and onActivityResult resumes
        // through requestSetSound if the permission was given.
        pendingSoundType = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for writing system settings, so the result stays
        // true.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }
    //endregion

    //region track info
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clears the fetch state at once, then on the UI thread closes dialog 3, fills the fields,
        // resets the scroll and opens dialog 2. The analytics label is "Invalid" whenever the URL
        // was just recorded as bad, since isNewUrl then returns false.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed dialog, so the next request builds a new
                    // one.
                    removeDialog(3);

                    fillTrackInfo(item, metadata);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    if (isNewUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Metadata is compared by reference with StreamMetadata.empty(). With real metadata, the title
     * is the track title, two line separators and the song title when one exists; otherwise it is
     * just the track title. Artist, album and year are always cleared, which hides those sections,
     * and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;

            // A non-zero status is shown as online. Listener counts and bitrate follow on
            // separate lines.
            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null URL is never new; any other URL is new unless it equals the last one whose fetch
     * returned nothing.
     */
    private boolean isNewUrl(String newUrl) {
        return newUrl != null && !newUrl.equals(lastBadHtmlUrl);
    }

    /**
     * Managed dialogs: the platform calls this once per id until removeDialog discards the dialog.
     * Dialog 2 inflates a new trackInfoView each time it is built, and dialog 3 is an
     * indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling ends the task and removes the dialog so a later request
                        // builds it anew; with no task running, nothing changes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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
     * Runs before each showing, so dialog 2 mirrors the fields and dialog 3 starts a fresh fetch
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each of the five sections shows its heading, divider and text only when the text is
            // non-empty; only the title falls back, to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View dividerView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out, when the
                        // saved offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // A live stream is queried only if its URL has not failed before; a known-bad URL
            // shows empty metadata immediately.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams are queried for shoutcast metadata; other tracks are read from the file.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;

                        TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                // A null result marks the URL as bad before showing empty
                                // metadata, so the next request for the same stream skips the
                                // fetch.
                                if (metadata != null) {
                                showTrackInfo(item, metadata);
                                } else {
                                lastBadHtmlUrl = item.uri;
                                showTrackInfo(item, StreamMetadata.empty());
                                }
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(streamCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingItem = item;

                // Shared by the asset and file tasks. It writes the fields directly, falls back to
                // the item title when the file has none, and posts the dialog switch to the UI
                // thread.
                MetadataCallback fileCallback = new MetadataCallback() {
                    @Override
                    public void onMetadata(TrackMetadata m) {
                        final String title = m.title, album = m.album, artist = m.artist, year = m.year;
                        trackInfoTask = null;
                        pendingItem = null;

                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // The asset path is folder + "/" + uri when the playlist folder is non-empty, so
                // folder "f" and uri "a.mp3" give "f/a.mp3". openFd throws IOException for a
                // missing or compressed asset, which clears the fetch and closes the progress
                // dialog.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(fileCallback);
                    trackInfoTask = task;
                    try {
                        String trackURL = item.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + trackURL : trackURL;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                // Anything that is not an asset is read by FileMetadataTask from its URI.
                FileMetadataTask task = new FileMetadataTask(fileCallback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no item, the progress dialog is closed and the error is recorded.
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
    //endregion

    //region ringtone
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen. The result code is not used; the
        // permission is checked again. If it is granted, a recorded request continues through
        // requestSetSound; otherwise it is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1)
                        requestSetSound(pendingSoundType, pendingTrackIndex);
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE, a device without a
     * phone radio, returns false.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
     * the ringtone type needs a phone radio. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type; each failure shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(trackIndex))
                    item = currentPlaylist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }
    //endregion

    /**
     * @return Now playing text for the given track, wrapped in the "listening to" message.
     */
    private String getNowPlayingText(AudioItem track) {
        // Example: title "T", no album, artist "A", year "Y" gives "T (A, Y)"; with album "B" it
        // would be "T (B, A, Y)". A remote item gets a space and its URI appended, and a track
        // without a title uses only its URI. The result is always wrapped in listening_to, even
        // when the inner text is empty.
        String nowPlayingText = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;
                    title += ")";
                }

                nowPlayingText = title;
                if (track.isRemote()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += track.uri;
                }
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0)
                    nowPlayingText = track.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /* OnClickListener */
    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; a null view does nothing.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the play request, so the index sent with
                    // it refers to that playlist; without a playlist, index 0 is sent.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio39494_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39494");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only while it plays this playlist. Otherwise
                // only the local selection moves and the list is redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new state with a toast.
                if (Shuffle() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each click moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = Loop();

                switch (repeatMode) {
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

    /* Refresh icon */
    private void startRefreshing() {
        // Expands the refresh item's action view; before the menu exists, the request is only
        // recorded for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the action view if present, and drops any deferred request either way.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar, since onStop drops it, and brings every control in line with the
     * service. Controls are live only while the service plays this playlist. Otherwise the bar is
     * disabled, the times read 0:00, the title shows no_track, blinking stops and the list is
     * redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed when its view was dropped, or when the stored status
                    // is missing or no_track; a title set by a broadcast is otherwise kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress loop for a playing track.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks only while the service still plays this playlist, but the time
                // label follows the thumb either way. Programmatic setProgress calls are screened
                // out through fromUser.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // This state is also shown when the service is missing or bound to another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the JSON file, passing the maximum age in milliseconds. The reply
     * is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39494.PlaylistManager.action.LOAD",
                null, this, Audio39494_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39494_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39494.PlaylistManager.action.SAVE",
                null, this, Audio39494_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39494_playlist.json");
        // The playlist travels through the static setter; the intent carries only the file name.
        Audio39494_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing on this playlist,
     * so a session of another playlist shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldShowPause = isPlaying && isPlayingCurrentPlaylist();

        // Play
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (shouldShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (shouldShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /* Mode indicators */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and any other
        // value reset the drawable and tint it secondaryColor.
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Active modes are tinted primaryColor and OFF secondaryColor; only ONE_TRACK switches to the
     * repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter replaces this filter, so ALL_TRACKS ends up tinted
                    // primaryColor with SRC_IN.
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /* UI */
    private void showToast(String message) {
        // A null or empty message shows nothing.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time views are found on first use and kept, unlike the title view and the seek bar,
     * which onStop drops.
     */
    private void setTotalTimeText(String str) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(str);
    }

    private void setCurrentTimeText(String str) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(str);
    }

    /**
     * statusText is recorded even if the view is missing, so saved state and the no_track
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String str) {
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
            trackTitleView.setText(str);
    }

    private void stopBlinking() {
        // Acts only once the time label has been found, and leaves it visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a bound cache service or a non-empty name; otherwise the service supplies the
     * path and the file system is checked.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Resets the bar and label to zero, finding the bar again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the selected track where possible.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Called right after currentPlaylist is set to playlist, so isEqualTo compares the
        // service's old playlist with the new one. An unrelated playlist in the service is left in
        // place and nothing is handed over. For the same playlist the selection is carried over,
        // then the new instance takes the service's state.
        if (audioService != null && playlist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                if (!oldPlaylist.isEqualTo(currentPlaylist)) {
                    if (!oldPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The old index is kept if it still names the service's current item;
                    // otherwise indexOf, then indexOfUri, locate that item. Example: the old
                    // playlist has index 2 selected, but the service plays the item now at index 5
                    // of the new list, so 5 is selected. An index of -1 leaves the selection
                    // unchanged.
                    int selectedTrackID = oldPlaylist.getCurrentIndex();
                    if (selectedTrackID == -1 || !AudioItem.areSame(oldPlaylist.getItem(selectedTrackID), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            selectedTrackID = playlist.indexOf(nowPlaying);
                            if (selectedTrackID == -1) {
                                selectedTrackID = playlist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            selectedTrackID = -1;
                        }
                    }
                    if (playlist.isValidIndex(selectedTrackID)) {
                        playlist.setCurrentIndex(selectedTrackID);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            // With no old playlist, the new one is handed over directly.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(Shuffle());
        updateRepeatIcon(Loop());
    }

    private static boolean shouldRefreshControls() {
        return true;
    }

    private static boolean isVerbose() {
        return false;
    }

    private static boolean shouldRefreshTitle() {
        return true;
    }

    /**
     * Always false, so every setAutoResume(shouldAutoAdvance()) call disables auto-resume.
     */
    private static boolean shouldAutoAdvance() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * The empty body means the superclass version does not run when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    //region receivers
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
     * Applies replies from the playlist manager. LOADED and EXPANDED adopt the manager's playlist
     * as currentPlaylist with the stored modes applied, sync it to the service and redraw.
     * NOT_LOADED starts an expansion, and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39494.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: true when the service holds no
                // playlist, or the one about to be replaced. In that case the new playlist is
                // handed over below even if syncServicePlaylist left the service's playlist in
                // place.
                boolean useCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // The stored modes are read first and override whatever the loaded playlist
                // carries.
                Playlist.RepeatMode loop = Loop();
                Playlist.ShuffleMode shuffle = Shuffle();

                Playlist loadedPlaylist = Audio39494_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = loop;
                    currentPlaylist.shuffleMode = shuffle;
                    syncServicePlaylist(currentPlaylist);

                    // Update our list view with the new playlist.
                    refreshPlaylistView();

                    updateModeIcons();

                    // The loaded playlist, with the modes applied, goes back to the manager and a
                    // save is requested.
                    savePlaylist();

                    if (useCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    shouldRefreshControls();
                    updateControls();
                    isVerbose();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    shouldAutoAdvance();
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the track arrays.
                expandPlaylist();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39494.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean useCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode loop = Loop();
                Playlist.ShuffleMode shuffle = Shuffle();

                // Update with the most recently loaded playlist.
                Playlist loadedPlaylist = Audio39494_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = loop;
                    currentPlaylist.shuffleMode = shuffle;
                    syncServicePlaylist(currentPlaylist);

                    refreshPlaylistView();

                    updateModeIcons();

                    if (useCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    shouldAutoAdvance();
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshing();
            } else if (!"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39494.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39494.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws for a name that is not a constant; a missing
                    // status extra is ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshing();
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
            shouldAutoAdvance();
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, and ignores every one of them unless the
     * service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra: a missing one throws NullPointerException, and an
                // unknown name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Preparing already shows the pause button and resets the bar, so the
                        // controls react before playback starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        shouldRefreshControls();
                        // Playing runs the full refresh, which sets the duration and restarts the
                        // progress loop.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // This also updates the list's play/streaming icons.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the extra, 0 if absent; it is ignored once onStop
                    // has dropped the seek bar.
                    int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                isVerbose();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldRefreshTitle();
                String text = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty one is blanked while the service is
                // stopped and the title is not already no_track, matching the Stopped handling.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            } else if (!"com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                // An error replaces the title with its message when one is supplied.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    //endregion

    /**
     * Brings the cache and playback states of the playlist's tracks up to date.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground and onPostExecute dereference it.
         * doInBackground reads the activity's playlist and service fields from the background
         * thread.
         */
        Audio39494 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only when the scan changed something and was not cancelled.
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The cache scan needs both a playlist and the cache service.
            Playlist playlist = activity.currentPlaylist;
            boolean updated = false;

            if (playlist != null && activity.audioCacheService != null) {
                // The cache settings are read once per scan.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadNextTrack = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside this playlist, nowPlaying is AudioItem.empty(), and the player-state
                    // step below is skipped because isCurrentPlaylist is false.
                    AudioItem nowPlaying = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.currentPlaylist.getItem(i);
                        if (track != null) {
                            String fromURI = track.uri;
                            boolean isNowPlaying = track.isSameAs(nowPlaying);

                            // Calculate cache state.
                            if (activity.audioCacheService.containsItem(fromURI)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromURI);

                                // A track marked cached loses the mark when caching is off or its
                                // file is gone. A DOWNLOADED track is marked cached when caching
                                // is on and its file exists, and reset to NONE otherwise. Example:
                                // cacheEnabled false with cached true gives setSaved(false) and
                                // updated true.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(fromURI, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(fromURI, true);
                                    } else {
                                        activity.audioCacheService.setState(fromURI, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED track is downloaded when auto-download is on and the
                                // track is downloadable and not live. A track left PLAYING or
                                // STREAMING that is not the one now playing here becomes STOPPED.
                                if (downloadNextTrack && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadUrl(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isNowPlaying)) {
                                    activity.audioCacheService.setState(fromURI, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Calculate player state.
                            if (isCurrentPlaylist && isNowPlaying) {
                                // The now-playing track's cache state mirrors the player:
                                // STREAMING or PLAYING while playing, PAUSED while paused. A
                                // player in neither state leaves it unchanged, and that track does
                                // not count as an update.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(fromURI, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(fromURI, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(fromURI, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cache flags are reconciled; the continue
                    // statements skip tracks that need no change, so updated stays false for them.
                    int trackCount = activity.currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.currentPlaylist.getItem(i);
                        if (track != null) {
                            String fromURI = track.uri;

                            // Calculate cache state.
                            if (activity.audioCacheService.containsItem(fromURI)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromURI);

                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(fromURI, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(fromURI, true);
                                    } else {
                                        activity.audioCacheService.setState(fromURI, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService localAudioCacheService = activity.audioCacheService;
            }

            // onPostExecute unboxes this Boolean.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
