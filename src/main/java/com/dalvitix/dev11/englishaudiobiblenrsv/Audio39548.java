/*
 * Shows one fixed audio playlist in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks downloaded copies of tracks. The playlist is either built at once from
 * four parallel resource arrays or, when it is expandable, loaded or expanded by the
 * Audio39548_PlaylistManager service, which answers through local broadcasts that
 * PlaylistManagerReceiver handles. AudioServiceReceiver copies playback broadcasts into the
 * controls, but only while the service is playing this activity's playlist. Services and receivers
 * are bound and registered in onStart and released in onStop, so any code that uses audioService
 * must allow it to be null outside that window. Shuffle and repeat choices are stored in shared
 * preferences and pushed to both the local playlist and the service's playlist, and the track info
 * dialog state survives recreation through the saved instance bundle.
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
 * Acts as its own click listener for the control buttons and as the adapter's track click and
 * context menu listener. Two playlist references are in play: the playlist field held here and the
 * one held by the service. Most control paths first test isPlayingPlaylist, which compares the
 * two, and then decide whether to act through the service or only on the local cursor.
 */
public class Audio39548 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {
    /**
     * Name of the shared preferences file that getPrefs opens. It holds the repeat and shuffle
     * modes, kept apart from the per-activity preferences used for list position.
     */
    private static final String PREFIX_AUDIO_ACTIVITY = "com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity";
    /**
     * Keys in the per-activity preferences from getPreferences. savePlaybackState writes all
     * three, and refreshPlaylistView reads the list index back to restore the scroll position.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK_ID = "currentTrack";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Passed as the key to the shared ActivityHelper when isAdEnabled asks whether ads are on.
     */
    private static final String KEY_TOOL_BAR_THEME = "none";
    /**
     * Dialog id of the "getting track info" progress dialog. The finished info dialog uses this
     * value minus one, which is 2, so the two ids must stay distinct and both must be handled in
     * onCreateDialog and onPrepareDialog.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_WRITE_SETTINGS_CODE = 50;
    /**
     * Bundle keys for state that onSaveInstanceState writes and onCreate reads back. A key must be
     * the same in both places or the value is silently lost across rotation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Static, so the value lives for the whole process and is shared by every instance of the
     * activity.
     */
    private static boolean sFirstLaunch = true;
    /**
     * One helper shared by all instances; isAdEnabled asks it whether ads are on for this
     * activity.
     */
    private static AndromoActivity.ActivityHelper sActivityHelper = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Starts at -1. It is passed to AudioLabels.getLabel to build a fallback share text when no
     * other text could be built.
     */
    int currentTrackIndex = -1;
    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers clear it, and
     * it is saved so the dialog comes back after rotation.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the track info dialog. A metadata loader fills them and onPrepareDialog reads
     * them. An empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null only while a fetch is pending. It is saved
     * as a Parcelable so that onCreate treats a restored fetch like an open dialog.
     */
    AudioItem trackInfoItem;
    /**
     * Scroll offset of the info dialog's ScrollView, captured at save time and reapplied when the
     * dialog is next prepared.
     */
    int trackInfoScrollY;
    /**
     * The running background metadata fetch. The progress dialog's cancel handler and onDestroy
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a live stream whose metadata fetch returned nothing. isTrackInfoChanged compares
     * against it so the same stream is not queried again. Volatile because it is written from a
     * fetch callback and read on the UI thread.
     */
    volatile String lastBadHtmlUrl;
    private int controlsBackgroundColor;
    /**
     * When true and no auto-play index is pending, the first track is played once both the
     * playlist and the service are ready. onCreate resets it to false and each consumer clears it.
     */
    private boolean pendingPlaylistSync;
    /**
     * Set to null when the cache service disconnects.
     */
    private MetadataLoader audioLoadTask;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound flags for the two services. onStop unbinds only the connections these mark as bound.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set true when the activity is retained across a configuration change and false again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Background cache reconciliation; onStop cancels it and clears the field.
     */
    private CacheUpdateTask cacheUpdateTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * This activity's playlist. It may be the very object the service holds, adopted in
     * onServiceConnected, or a separate copy that isPlayingPlaylist compares with the service's
     * playlist.
     */
    private Playlist playlist;
    /**
     * Whether the playlist comes from the playlist manager service (load or expand) rather than
     * being built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Action id (1 ringtone, 2 notification, 3 alarm) and playlist index of a sound request
     * waiting on a permission. Both are -1 when nothing is pending, and every path that ends a
     * request resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused, so a second status message replaces the text of the toast already
     * on screen instead of queuing another one.
     */
    private Toast statusToast = null;
    /**
     * The refresh action in the options menu. It is null before the menu exists or when the menu
     * removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu starts the spinner when it sees this flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across rotation.
     */
    private boolean needRefreshAction;
    private int lastRotation = -1;

    /**
     * Created on the thread that builds the activity, the UI thread, so runnables posted from
     * background callbacks touch views and dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Feature switches that decide which entries the track context menu shows and which context
     * actions are carried out.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title survives rotation,
     * and several paths compare it with the no_track string.
     */
    private String statusText;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start.
     * Whichever of onServiceConnected and refreshPlaylistView first has both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Player service connection. On connect it stores the service, refreshes the controls,
     * reconciles the two playlists and then carries out any pending auto-play or first-track
     * request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef refers to the AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // Restarts the blinking time display when the service is paused on this playlist, so a
            // paused state is visible right after binding.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist queue = null;
                queue = audioService.getPlaylist();
                // A service with no queue or an empty queue takes this activity's playlist,
                // starting at the beginning without auto-resume.
                if ((queue == null) || (queue.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already plays the same playlist, the activity adopts the
                    // service's instance so that both sides share one current index and one player
                    // state, and the adapter is pointed at that instance.
                    if (playlist.isSamePlaylist(queue)) {
                        playlist = queue;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter songAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (songAdapter != null) {
                            songAdapter.setPlaylist(queue);
                        }
                    }
                }
                if (autoPlayTrackIndex >= 0) {
                    // Since && binds tighter than ||, this plays when the service is stopped, or
                    // when it is paused on a different playlist. A service paused on this same
                    // playlist is left alone.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingPlaylistSync = false;
                } else if (pendingPlaylistSync) {
                    playTrackAt(0);
                    pendingPlaylistSync = false;
                }

            }
            // Indicators reflect the stored preferences, not the service's modes.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Cache service connection. On each connect it calls mergeAndDelete on the older shared cache
     * file name and then points the service at this activity's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio39548_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioLoadTask = null;
        }
    };
    /**
     * On each tick it flips the current-time text between visible and invisible, and
     * timeBlinkVisible records which state the next tick applies. The tick rate belongs to
     * BlinkTimer.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private boolean timeBlinkVisible = false;
    /**
     * Copies the service position into the seek bar and time text, then posts itself again one
     * second later while the service is playing. It stops on its own once playback stops or once
     * onStop has set seekBar to null. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTimeText(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(p);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Default tint for the control icons and texts: white with alpha 0xdf. applyViewColors
     * replaces it when the theme supplies a toolbar color.
     */
    private int foregroundColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    @Override
    protected final boolean isAdEnabled() {
        return sActivityHelper.isEnabled(this, KEY_TOOL_BAR_THEME);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39548_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Builds the controls and list, restores the track info and refresh state from the bundle, and
     * then gets a playlist either by asking the playlist manager to load it or by building it at
     * once from resources.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39548_activity_title);

        // Inflates the music control bar into the stub's place. setInflatedId(-1) leaves the
        // inflated root with the id from its own layout, so later lookups of R.id.music_controls
        // find the LinearLayout. If inflation returns null the stub is hidden.
        ViewStub versionStub = (ViewStub) findViewById(R.id.music_controls);
        if (versionStub != null) {
            versionStub.setLayoutResource(R.layout.music_controls);
            versionStub.setInflatedId(-1);
            if (versionStub.inflate() == null) {
                versionStub.setVisibility(View.GONE);
            }
        }

        // The button may already have been looked up, so the lookup runs only while the field is
        // still null.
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

        // The layout must contain R.id.recycler; this lookup is used without a null check here and
        // in several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the info dialog was open or a fetch was pending at save time. In that case the
        // playlist load below is asked with a max age of 0 instead of 24 hours.
        boolean gettingTrackInfo = false;
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean(SHOWING_TRACK_INFO_KEY);
            gettingTrackInfo = showingTrackInfo;
            lastBadHtmlUrl = icicle.getString(LAST_BAD_7_HTML_KEY);
            trackInfoItem = icicle.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = icicle.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = icicle.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = icicle.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = icicle.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = icicle.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = icicle.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = icicle.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = icicle.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = icicle.getBoolean(PROGRESS_WHEN_READY_KEY);

            needRefreshAction = icicle.getBoolean(NEED_REFRESH_ACTION_KEY);

            playlistExpandable = icicle.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent data = getIntent();
        // Read only on a fresh start, so a rotation does not trigger the auto-play request a
        // second time.
        if (data != null && icicle == null) {
            autoPlayTrackIndex = data.getIntExtra("AutoPlayTrack", -1);
            data.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistSync = false;

        // When the manager is idle, an expandable playlist is requested through a LOAD intent with
        // a max age of 86400000 ms (24 hours), while a plain playlist is built synchronously from
        // the track resource arrays. When the manager is busy, only the flags are recomputed and,
        // if it is expanding, the refresh spinner is requested.
        if (!Audio39548_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39548_track_types, R.array.Audio39548_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;
                long maxAge = 0;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {

                // The four resource arrays are parallel: entry i of the files, titles,
                // descriptions and types arrays describes track i.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio39548/" + "playlist_342287_214224_39548";
                expander = expander.addTracks(this, R.array.Audio39548_track_files, R.array.Audio39548_track_titles, R.array.Audio39548_track_descriptions, R.array.Audio39548_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {

            // After rotation these flags already came from the bundle, so they are recomputed only
            // on a fresh start.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39548_track_types, R.array.Audio39548_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio39548_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyViewColors to derive its colors from the toolbar theme.
        applyViewColors(-1);
    }

    /**
     * Sets the foreground tint, which is either the given color or, for -1, the text color that
     * fits the toolbar theme color, and the accent tint, which is the theme's secondary text
     * color. If the theme has no toolbar attribute, the existing foreground is kept and the accent
     * equals it. Because -1 is also the ARGB value of opaque white, passing opaque white takes the
     * theme path. The shuffle and repeat indicator methods later retint their buttons by mode.
     */
    private void applyViewColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int fgColor = ThemeUtils.getThemeColor(this, toolbarTheme);
                fgColor = ThemeUtils.getTextColor(fgColor);
                foregroundColor = fgColor;
            }
        } else {
            foregroundColor = color;
        }

        accentColor = foregroundColor;

        // This local shadows the accentColor field. It first holds a theme resource id, then a
        // color, and only the final value is stored into the field.
        int accentColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentColor != 0) {
            accentColor = ThemeUtils.getThemeColor(this, accentColor);
            accentColor = ThemeUtils.getSecondaryTextColor(accentColor, foregroundColor);
            this.accentColor = accentColor;
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(foregroundColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(foregroundColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(foregroundColor);
        }
    }

    /**
     * A backgroundColor of -1 leaves the control bar background unchanged; the foreground color is
     * always passed on to applyViewColors.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int foregroundColor) {

        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyViewColors(foregroundColor);
    }

    private static String getAnalyticsPrefix() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Reads the player type, then binds both services and registers the three local receivers.
     * bindingStarted stops a second bind while the first connection is still pending, and each
     * receiver is registered only while its field is null, which matches onStop clearing the
     * fields.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            // The bind intent carries the START action and player type 0.
            Intent bindIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver; the receiver ignores them
            // unless the service is playing this playlist.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateControls();
    }

    /**
     * On return from the stopped state, an expandable playlist is reconciled with the manager's
     * status. A status of EXPANDED runs a fresh expansion, and SAVED reloads the stored file with
     * a max age of 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39548_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean bindingStarted = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position and the playlist's player state each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding, cancels
     * cache work, unbinds, unregisters the receivers and forgets views cached by lookup. Clearing
     * seekBar also ends the progressUpdater loop, and clearing trackTitleView forces the next
     * updateControls to refresh the title.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio39548_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound) {
            // bindingStarted is reset together with serviceBound so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these views forces a fresh lookup the next time they are needed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running would otherwise call back into a destroyed activity and try to
        // show a dialog.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        timeBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores every track info field and the refresh flags. The info dialog's scroll offset is read
     * from the live view at this moment, so it is saved only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtmlUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(PROGRESS_WHEN_READY_KEY, startProgressWhenReady);

        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Starts a full rebuild of the playlist in the manager service. An empty playlist carrying the
     * path, the modes and the owner class is first published through the manager's static current
     * playlist, and the intent then carries the four track resource ids, the JSON file name and a
     * save-after-expanding flag. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39548_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio39548/playlist_342287_214224_39548";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio39548_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39548_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39548_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39548_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39548_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39548_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner now, or defers it until the menu exists.
        startRefreshing();
    }

    /**
     * Shows the current playlist in the list by creating the adapter the first time and swapping
     * its data afterwards, then restores the saved scroll position. If both a playlist and the
     * service are present, it also carries out a pending auto-play index or a pending first-track
     * request, using the same stopped-or-paused-elsewhere rule as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39548));
        } else {
            PlaylistAdapter songAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (songAdapter != null) {
                songAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Without both a playlist and the service, the pending auto-play and sync requests are
        // kept for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrackIndex >= 0) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (!pendingPlaylistSync) {
            return;
        } else {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                playTrackAt(0);
            }
        }
        pendingPlaylistSync = false;
    }

    /**
     * Negative indices are ignored. Any other index starts playback and records a "Play" analytics
     * event.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getAnalyticsPrefix();
        getString(R.string.Audio39548_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39548");
    }

    /**
     * Moves the local cursor to the index and fetches the item from the adapter. Only when that
     * item and the service both exist does it hand the whole playlist to the service, reset the
     * start position and send a play intent that carries the index. Nothing is sent when the
     * adapter has no item at that index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem playItem = null;
        PlaylistAdapter songAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        playItem = ((songAdapter != null) ? (AudioItem) songAdapter.getItem(trackIndex) : null);

        if (playItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // With the title view forgotten, updateControls passes its title test and reloads
                // the title from the service's now-playing text.
                trackTitleView = null;
                // The service object can still be set after a disconnect; in that case the play
                // intent is also bound so the connection comes back.
                if (!serviceBound) {
                    bindingStarted = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Unlike getPreferences, this named file is the same for every instance and for any code that
     * opens the same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFIX_AUDIO_ACTIVITY, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator and stores
     * the mode name with a synchronous commit. A toast appears only when a non-empty message is
     * given; the menu handlers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showStatusToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and, for SHUFFLE, shuffles it. The service's playlist
     * gets the mode too, but it is reshuffled only when its order differs from the local one. When
     * both are the same object the first shuffle already shows through, so the list is not
     * shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist mediaPlayerPlaylist = null;
        if (audioService != null) {
            mediaPlayerPlaylist = audioService.getPlaylist();
        }
        if (mediaPlayerPlaylist != null) {
            mediaPlayerPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !mediaPlayerPlaylist.hasSameOrder(playlist)) {
                    mediaPlayerPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showStatusToast(message);
        }
    }

    /**
     * Reads the stored mode name, defaulting to OFF. Enum valueOf throws IllegalArgumentException
     * for a stored name that is not a RepeatMode constant. The playlist, service and OFF fallbacks
     * apply only while mode is still null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's player state and current index. For example, if row 7 is cut off at the top and
     * row 8 is fully shown, 8 is stored, and refreshPlaylistView later scrolls back to 8.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor gridEditor = preferences.edit();
                if (gridEditor != null) {
                    gridEditor.putInt(PREFS_LIST_INDEX, firstVisiblePosition);
                    if (playlist != null) {
                        gridEditor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        gridEditor.putInt(PREFS_CURRENT_TRACK_ID, playlist.getCurrentIndex());
                    }
                    gridEditor.commit();
                }
            }
        }
    }

    /**
     * Share is shown as an action when there is room, or removed when disabled. The refresh item
     * is kept only for expandable playlists; a spinner requested before the menu existed is
     * started here. The menu is finished by the base class's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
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

    /**
     * Each time the menu opens, the radio items are checked from the stored modes. Any shuffle
     * mode other than SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_on;
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Consumes the item when handled is true and otherwise passes it to the base class. The repeat
     * choices apply only when a playlist exists. The shuffle choices leave handled false, so the
     * base class still sees them after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share:
                {
                    // The share text is built in this order: the service's now-playing text
                    // (unless it is the no_track string) plus the uri of a remote item, else the
                    // local current item's text, else a label looked up by currentTrackIndex.
                    String shareText = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            if (current.isRemote()) {
                                if (shareText.length() > 0) {
                                    shareText += " ";
                                }
                                shareText += current.uri;
                            }
                        }
                    } else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            shareText = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, AudioLabels.getLabel(this, currentTrackIndex));
                    }
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                    startActivity(share);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list.
                savePlaybackState();
                expandPlaylist();
                {
                    getAnalyticsPrefix();
                    getString(R.string.Audio39548_activity_title);
                    Analytics.trackEvent("Audio", "Refresh", "Audio39548");
                    Analytics.trackEvent("Audio", "Refresh", null);
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service exists and holds the same playlist as this activity by
     * isSamePlaylist. Control updates, receivers and seeking are gated on it.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist mediaPlayerPlaylist = audioService.getPlaylist();
            playing = playlist.isSamePlaylist(mediaPlayerPlaylist);
        }
        return playing;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The group id of each entry selects the action and its item id carries the playlist index,
     * which onContextItemSelected decodes. Nothing is added for an invalid index, and the track
     * info entry (group 6) appears only when the item exists.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int listId) {
        if (playlist != null) {
            if (playlist.isValidIndex(listId)) {
                AudioItem item = playlist.getItem(listId);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, listId, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (hasPhoneService()) {
                        menu.add(1, listId, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationSoundEnabled) {
                    menu.add(2, listId, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, listId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, listId, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the playlist index and the group id is the action. Groups handled here return
     * true even when their guard skipped the work; unknown groups and an id of -1 go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            // Stores the item and opens the progress dialog; onPrepareDialog then
                            // starts the actual fetch.
                            selectedItem.type.isLiveStream();
                            trackInfoItem = selectedItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        // Setting a sound needs two permissions in turn: write-settings first,
                        // through the system screen, then storage, after which setAudioAsSound
                        // runs.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemIndex);
                            if (selectedItem != null) {
                                String shareText = buildNowPlayingText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AudioLabels.getLabel(this, currentTrackIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Two fresh request codes from IdGenerator keep these PendingIntents
                            // apart from others built on the same service, since PendingIntent
                            // matching ignores extras. The play intent is run after the download
                            // finishes, and it carries a load intent so the service can reload the
                            // saved playlist.
                            int pendingIntentId = IdGenerator.next();
                            Playlist pl = playlist;
                            String trackTitle = selectedItem.title;
                            Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39548_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Audio39548_PlaylistManager.createLoadIntent(this, "Audio39548_playlist.json");
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);

                            if (autoPlayIntent != null) {
                                // With the cache service bound the download is started directly;
                                // otherwise a DOWNLOAD intent carries the uri, the autoplay flag
                                // and the play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsPrefix();
                                getString(R.string.Audio39548_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio39548");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads without autoplay, and only for downloadable items that are not live
                // streams.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadUrl(selectedItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    {
                        playTrackAt(itemIndex);
                        getAnalyticsPrefix();
                        getString(R.string.Audio39548_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio39548");
                    }
                    break;
                // Pauses only if this item is the current track of the playlist the service is
                // playing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Resets saved progress to 0. For the current track the player also seeks to 0;
                // for any other track only the cache record changes, which needs the cache
                // service. The list is redrawn only when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean cleared = false;
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            cleared = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                                cleared = true;
                            }
                        }
                        if (cleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", selectedItem.uri);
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

        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then either explains and asks, asks directly, or, if storage permission
     * is already granted, sets the sound at once and clears the pending state. When the request
     * goes to the system, onRequestPermissionsResult finishes it using the stored index.
     */
    private void requestStoragePermission(int requestId, int itemIndex) {
        pendingPermissionRequest = requestId;
        pendingItemId = itemIndex;
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is the stored action id, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio39548.this, permissions, pendingPermissionRequest);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, permissions, requestId);
            }
        } else {

            switch (requestId) {
                case 1:
                    setAudioAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog calls the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Codes 1 to 3 set the ringtone, notification or alarm sound for the stored index when the
     * first result is a grant; a denial does nothing. Other codes go to the base class. The
     * pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestId, String[] permissions, int[] grantResults) {
        boolean granted = false;
        switch (requestId) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsSound(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                granted = true;
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsSound(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                granted = true;
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsSound(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                granted = true;
                break;
            default:
                break;
        }
        if (!granted) {
            super.onRequestPermissionsResult(requestId, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingItemId = -1;
    }

    /**
     * Stores the request and offers to open the system screen that lets this package modify system
     * settings. The answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS_CODE.
     */
    private void requestWriteSettingsPermission(int requestId, int itemIndex) {
        pendingPermissionRequest = requestId;
        pendingItemId = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime check for this, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Fills the info fields from a stream's metadata and switches from the progress dialog to the
     * info dialog. The work is posted to the UI handler because this runs from a background task
     * callback. With empty metadata only the item title is shown; otherwise the song title is
     * appended after a blank line, for example "Station", line break, line break, "Song", and
     * status, listeners, peak, maximum and bitrate form the stream section.
     */
    private void loadTrackInfo(AudioItem item, StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final AudioItem capItem = item;
            final StreamMetadata capMD = metadata;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    // A null metadata object or the shared empty instance both mean the title
                    // comes from the item alone and the stream section stays hidden.
                    if (capMD == null || capMD == StreamMetadata.empty()) {
                        trackInfoTitle = capItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String newLine = System.getProperty("line.separator");
                        if (capMD.getSongTitle().length() == 0) {
                            trackInfoTitle = capItem.title;
                        } else {
                            trackInfoTitle = capItem.title + newLine + newLine + capMD.getSongTitle();
                        }

                        trackInfoShoutcast =
                                getString(capMD.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newLine +
                                        getString(R.string.metadata_current_listeners, capMD.currentListeners, capMD.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, capMD.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, capMD.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, capMD.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = capItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio39548.GET_TRACK_INFO_DIALOG - 1);
                    // The analytics label records whether the uri is the one last marked as bad;
                    // metadata that came back null has already set lastBadHtmlUrl, so it reports
                    // "Invalid".
                    if (isTrackInfoChanged(capItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null uri or for the uri last recorded as returning no metadata, and true
     * otherwise.
     */
    private boolean isTrackInfoChanged(String newUrl) {
        boolean changed = false;
        if (newUrl != null) {
            changed = !newUrl.equals(this.lastBadHtmlUrl);
        }
        return changed;
    }

    /**
     * Inflated again each time the info dialog is created and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Creates the two managed dialogs. Cancelling the progress dialog cancels the fetch and
     * removes the dialog so it is built afresh next time. The info dialog's OK and cancel both
     * clear showingTrackInfo so it is not restored after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            case GET_TRACK_INFO_DIALOG - 1:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog, each section is shown with its text or hidden with its heading and
     * divider when empty. For the progress dialog, this is where the fetch starts, so every
     * showing of that dialog, including a restored one, launches a fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case GET_TRACK_INFO_DIALOG - 1:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Posting defers the scroll until the dialog has been laid out; an
                            // immediate scrollTo on an unmeasured view would have no room to
                            // scroll.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case GET_TRACK_INFO_DIALOG:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams query stream metadata unless the uri is already known to give
                    // none, in which case the info is shown at once from the item alone.
                    if (item.type.isLiveStream()) {
                        if (isTrackInfoChanged(item.uri)) {
                            trackInfoItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(StreamMetadata metadata) {
                                    // A null result marks the uri as bad before loading, so later
                                    // requests for that stream skip the network.
                                    if (metadata == null) {
                                    lastBadHtmlUrl = item.uri;
                                    loadTrackInfo(item, StreamMetadata.empty());
                                    } else {
                                    loadTrackInfo(item, metadata);
                                    }
                                }
                            });
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                            return;
                        }
                        loadTrackInfo(item, StreamMetadata.empty());
                        return;
                    }
                    trackInfoItem = item;
                    MetadataCallback listener = new MetadataCallback() {
                        @Override
                        public final void onMetadata(TrackMetadata m) {
                            final String album = m.album, artist = m.artist, year = m.year;
                            // Title and description come from the item, the other tags from the file.
                            trackInfoTitle = item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoDescription = item.description;
                            trackInfoShoutcast = "";
                            trackInfoScrollY = 0;
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                            showingTrackInfo = true;
                            showDialog(GET_TRACK_INFO_DIALOG - 1);
                            if (isTrackInfoChanged(item.uri)) {
                                Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                            } else {
                                Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                            }
                        }
                    };
                    // Bundled assets are opened relative to the playlist folder when one is set;
                    // for example, folder "music" and uri "track1.mp3" open "music/track1.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String localPath = item.uri;
                            String chapterPath = playlist != null ? playlist.folder : null;
                            if (chapterPath != null && !"".equals(chapterPath)) {
                                localPath = chapterPath + "/" + localPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(localPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(GET_TRACK_INFO_DIALOG - 1);
                                        if (isTrackInfoChanged(item.uri)) {
                                            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html (open file error)");
                                        } else {
                                            Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html (open file error)");
                                        }
                                    }
                                });
                            }
                        }
                        return;
                    }
                    // Anything that is neither a live stream nor an asset is read from its uri by
                    // a file metadata task.
                    FileMetadataTask fileTask = new FileMetadataTask(listener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }
                // With no item to fetch, the progress dialog is just removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            default:
                break;
        }
    }

    /**
     * On return from the write-settings screen, a granted permission moves the pending request on
     * to the storage step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingItemId != -1)) {
                    requestStoragePermission(pendingPermissionRequest, pendingItemId);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream, and that a ringtone is requested only on a device with
     * phone service. Each failed check shows its own toast; otherwise SetRingtoneService receives
     * the item, the playlist folder and the sound type.
     */
    private void setAudioAsSound(int itemId, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem i = null;
                if (playlist.isValidIndex(itemId)) {
                    i = playlist.getItem(itemId);
                }
                if (i != null) {
                    if (i.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
                            setSoundIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", i);
                            setSoundIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setSoundIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setSoundIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any type other than ringtone,
     * notification or alarm.
     */
    private String getSoundTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present, then appends the uri for
     * remote items; with no title it uses the uri alone. For example, title "Song", album "A" and
     * year "Y" with no artist give "Song (A, Y)". The result is always passed through the
     * listening_to format string, even when the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {

        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                text = title;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Play hands the playlist to the service and starts at the playlist's current index, or at 0
     * when there is no playlist. Previous and next go through the service only while it is playing
     * this playlist; otherwise they just move the local cursor and redraw the list. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = 0;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", track);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsPrefix();
                    getString(R.string.Audio39548_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39548");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {

                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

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
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the refresh spinner in the menu item, or, if the menu is not built yet, sets a flag
     * that onCreateOptionsMenu acts on.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears it. If the service is not
     * playing this playlist the controls are reset and the list redrawn. Otherwise it copies
     * duration, position and title from the service, starts the one-second progress loop while
     * playing, and installs a fresh seek listener. A position or duration of -1 shows "0:00".
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is reloaded only when no title view is cached or the last text is
                // missing or the no_track string, so other status text stays on screen.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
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
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while this playlist is the one playing; the
                    // time text follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The local flag is true when the service is playing this playlist; in that case the play
     * button is hidden and the pause button shown, and otherwise the reverse.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playButtonVisible = false;
        if (isPlaying && isPlayingPlaylist()) {
            playButtonVisible = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playButtonVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playButtonVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and applies the foreground tint; SEQUENTIAL and any other
     * mode set the shuffle icon with the accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF and unknown modes use the accent tint, ALL_TRACKS and ONE_TRACK the foreground tint.
     * ONE_TRACK switches to the repeat-one icon, so the other cases must set the plain icon back.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single reused toast gets the new text.
     */
    private void showStatusToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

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
     * statusText is updated even when the view cannot be found, so the saved bundle still holds
     * the latest title.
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

    /**
     * Stops the blinking and leaves the current time visible.
     */
    private void startTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist; maxAge is in milliseconds. The result
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.action.LOAD", null, this, Audio39548_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39548_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is published through the manager's static slot before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.action.SAVE", null, this, Audio39548_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39548_playlist.json");
        Audio39548_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track position when it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. When the service holds
        // no playlist, the new one is handed over without any index repair.
        if (audioService != null && newPlaylist != null) {
            Playlist mps = audioService.getPlaylist();
            if (mps != null) {
                Playlist.checkState();
                // If the service's playlist equals the current local one, its index is taken as is
                // and only the player state is copied.
                if (!mps.isEqualTo(playlist)) {
                    // A different playlist stays with the service; the method returns without
                    // handing over the new one.
                    if (!mps.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the item the service is
                    // playing. Otherwise the item is searched in the new playlist, first by item
                    // and then by uri; for example, with index -1 and the playing item at position
                    // 5 of the new list, the index becomes 5.
                    int index = mps.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(mps.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state, so the list shows the
                // right play or pause mark.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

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
     * Handles playlist manager replies. A load or expansion replaces the local playlist, applies
     * the stored modes and syncs the service; a failed load falls back to expansion; an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean listenToNewPlaylist = true;
                // Decided before the local playlist is replaced. It is false when there is no
                // service or when the service holds some other playlist; a service with no
                // playlist, or one holding the old local playlist, receives the new one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    listenToNewPlaylist = false;
                }

                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getPlaylistMode();
                Playlist newPlaylist = Audio39548_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back at once; the expanded branch below does not,
                    // since the expand intent already asked the manager to save.
                    savePlaylist();
                    if (listenToNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean listenToNewPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    listenToNewPlaylist = false;
                }

                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getPlaylistMode();
                Playlist newPlaylist = Audio39548_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (listenToNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshing();
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39548.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise. Only ERROR_EXPANDING has an effect here.
                String status = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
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

        }
    }

    /**
     * Mirrors playback broadcasts into the controls. Every broadcast is dropped unless the service
     * exists and is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be a PlaybackState name; valueOf throws on null or an
                // unknown name.
                String stateStr = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // While preparing, the pause button is shown and the time is reset to zero
                    // with blinking off.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }

                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        startTimeBlink();

                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row play marks follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without the position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked when the service has
                // stopped and the current title is not no_track, which matches the stopped
                // handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                // An error message from the service replaces the track title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * with what the service is playing, then redraws the list if any record changed. The activity
     * field must be set before execute, and the loop checks for cancellation before each item.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio39548 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background pass returns a Boolean; the list is redrawn only when it is true and
            // the task was not cancelled.
            boolean update = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (update && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean update = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            } else {
                // With caching disabled every file counts as missing in the checks below, so
                // records are reset to unsaved or NONE.
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean enqueueDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the current playlist the item is compared with AudioItem.empty(), so
                    // the per-item checks below use the same code on both paths.
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentlyPlayingItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record not yet marked cached but in the DOWNLOADED state
                                // becomes saved if its file exists, or drops back to NONE if not.
                                // A record marked cached whose file is gone is marked unsaved. A
                                // file exists only when caching is on, the file name is non-empty
                                // and the file is on disk.
                                if (!cacheItem.cached) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = enabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (fileExists) {
                                            activity.audioCacheService.setSaved(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        update = true;
                                    }
                                } else {
                                    boolean fileExists = enabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        update = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live streams are downloaded now.
                                if (enqueueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadUrl(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !currentlyPlayingItem) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }
                            // The playing item's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped player leaves the
                            // record alone and does not count as a change.
                            if (isCurrentPlaylist && currentlyPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                update = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run; play states are not
                    // touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (!cacheItem.cached) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = enabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (fileExists) {
                                            activity.audioCacheService.setSaved(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        update = true;
                                    }
                                } else {
                                    boolean fileExists = enabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        update = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxes the flag for onPostExecute, which unboxes it.
            return new Boolean(update);
        }
    }

}
