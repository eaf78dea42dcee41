/*
 * Runs a playlist screen: a RecyclerView of audio tracks above a bar of playback controls.
 * Playback itself runs in AudioService and per-track download state in AudioCacheService; both are
 * bound in onStart and unbound in onStop. The playlist is either built from string-array resources
 * or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio39474_PlaylistManager, which answers through local broadcasts caught by
 * PlaylistManagerReceiver. Taps and menus become service intents or direct service calls, and
 * AudioServiceReceiver turns the service's broadcasts back into seek bar, time, title and
 * play/pause updates. Shuffle and repeat modes persist in shared preferences and are copied onto
 * both the local and the service playlist.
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
 * The suppression covers the deprecated calls used below: showDialog, onCreateDialog,
 * removeDialog, ProgressDialog and Resources.getDrawable(int). The activity itself is the click
 * listener for the controls and the track-click and context-menu listener passed to
 * PlaylistAdapter.
 */
@SuppressWarnings("deprecation")
public class Audio39474 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {

    /**
     * Group ids tag context-menu entries by action, while each entry's item id is the track
     * position, so onContextItemSelected knows both what to do and to which row. The ringtone,
     * notification and alarm values also serve as permission request codes in
     * checkStoragePermission and onRequestPermissionsResult, which is how a grant is mapped back
     * to the sound type.
     */
    private static final int GROUPID_RINGTONE = 1;
    private static final int GROUPID_NOTIFICATION_SOUND = 2;
    private static final int GROUPID_ALARM_SOUND = 3;
    private static final int GROUPID_SHARE = 4;
    private static final int GROUPID_TRACK_INFO = 6;
    private static final int GROUPID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUPID_DOWNLOAD = 12;
    private static final int GROUPID_CANCEL_DOWNLOAD = 13;
    private static final int GROUPID_PLAY = 14;
    private static final int GROUPID_START_FROM_BEGINNING = 15;
    private static final int GROUPID_PAUSE = 16;
    private static final int GROUPID_STOP = 17;
    private static final int GROUPID_SEEK_TO_START = 18;
    private static final int GROUPID_DELETE = 19;
    /**
     * Ids for the managed-dialog API. DIALOG_GET_TRACK_INFO is the progress dialog shown while
     * metadata is fetched. DIALOG_TRACK_INFO is the result dialog, built in onCreateDialog and
     * filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * The first two keys go into the saved-state bundle. KEY_LIST_INDEX, KEY_PLAYER_STATE and
     * KEY_CURRENT_TRACK go into the activity's own private preferences in savePlaybackState. The
     * two mode keys go into the PREF_ACTIVITY preferences file through getPrefs.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Name of the shared preferences file that getPrefs opens. It holds the shuffle and repeat
     * modes, so they survive across launches of this screen.
     */
    private static final String PREF_ACTIVITY = "com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity";
    /**
     * A single file name is passed for load, save and expand, and to createLoadIntent. All four
     * therefore refer to the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio39474_playlist.json";

    private static boolean sInitialized = true;

    /**
     * Static, so every instance of this activity shares one helper; isAdEnabled asks it whether
     * ads are on.
     */
    private static AndromoActivity.ActivityHelper sSettingsHelper =
            new AndromoActivity.ActivityHelper();

    /**
     * Background colour of the control bar, set by the two-argument applyThemeColors when its
     * style argument is not -1.
     */
    private int controlsBackgroundColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. The bind completes
     * asynchronously after onStart, so the playback paths below test it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Guards binding and unbinding of AudioCacheService. It becomes true in the connection
     * callback and is reset in onStop and on disconnect.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a cache walk does not continue while the activity is
     * stopped.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * The text the track info dialog shows, kept in fields so onPrepareDialog can refill the
     * dialog. All of them travel through the saved-state bundle, so the dialog shows the same
     * content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose info is being fetched. It is set before DIALOG_GET_TRACK_INFO is shown,
     * read by onPrepareDialog to start the fetch, and cleared by showTrackInfo or by a cancel. It
     * is saved as a parcelable, so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isNewTrackInfoUrl; a match skips the network fetch and
     * shows empty metadata. It is volatile, so a write from one thread is seen by reads from
     * another.
     */
    volatile String lastInvalidUrl;

    /**
     * True when the resource arrays call for expansion through the playlist manager. It decides
     * whether onCreate loads the stored playlist, onRestart reloads it and onStop saves it. It is
     * restored from the bundle so the decision survives recreation.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, the next service connection or refreshPlaylistView starts track 0 and then clears
     * it. onCreate always starts it as false.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh animation can be requested before the options menu exists.
     * startProgressWhenReady records such a request, and onCreateOptionsMenu starts the animation
     * once refreshMenuItem has been found. needRefreshAction decides whether the refresh item
     * stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. Its OK and cancel handlers clear it, and
     * onSaveInstanceState stores it so the dialog state can be restored.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader cacheSync;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to AudioLabels.getLabel when a share text turns out empty.
     */
    int currentTrackIndex = -1;
    /**
     * A value of -1 means no request is pending. Together these carry the chosen sound type and
     * track through the explanation dialog, the system permission prompt and the write-settings
     * screen, whose callbacks arrive separately.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so each new message replaces the text of
     * the same toast.
     */
    private Toast toast = null;
    /**
     * Tints for the controls, overwritten by applyThemeColors. primaryColor colours the buttons,
     * title and times. secondaryColor colours the shuffle and repeat indicators while those modes
     * are off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * bindRequested stops onStart from binding a second time while a bind is still in flight.
     * onStop resets both flags after unbinding, so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the track context menu. Each of the ringtone, notification, alarm and share
     * entries appears only with its flag set, and the ringtone entry additionally needs
     * hasTelephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
     * removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Toggled by each tick of titleBlinker; it holds the visibility that the next tick applies.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it can
     * touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation captured in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is acted on once, when the
     * service connects or the playlist view refreshes, and then reset to -1 whether or not
     * playback started.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives AudioService once the bind in onStart or playTrack completes. It refreshes the
     * controls, reconciles the activity's playlist with the service's, and then carries out a
     * pending auto-play or refresh request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Takes the service instance out of the binder; the steps below still test it for null
            // before use.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            // Called first so the seek bar, times and title match whatever the service is already
            // doing.
            updatePlaybackUi();
            // A paused track of this playlist is shown by blinking the current-time view.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Both a playlist and a service are needed here; otherwise only the mode icons are
            // updated.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds the same non-empty playlist, the activity adopts the
                // service's instance, so the list and the player share one current index and
                // order. If the service has no playlist or an empty one, it is given this
                // activity's playlist. A different non-empty service playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // On each adoption or hand-over, startPosition is set to 0 and auto-resume
                        // is switched off.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A pending auto-play track starts only when the service is stopped, or paused on
                // a different playlist, so a track of this playlist that is paused or playing is
                // not cut off. The request is dropped either way. Example: with autoPlayTrack 3
                // and the service paused on this same playlist, nothing plays and autoPlayTrack
                // becomes -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    // Unlike the same branch in refreshPlaylistView, this path plays track 0
                    // without checking the service's state.
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The icons are redrawn last, after any playlist swap, so they show the stored modes.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Receives AudioCacheService. It is bound separately from the audio service and is also
     * unbound in onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;
            // Passes the general cache file name to mergeAndDelete first, and then makes this
            // screen's own cache file the current one; the two calls run in that order on every
            // connect.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio39474_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Dropping cacheSync on disconnect means no reference to it outlives the service
            // connection.
            cacheSync = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, and titleBlinkVisible
     * records the state the next tick applies. The timer is started when playback pauses and
     * stopped through stopTitleBlink or onDestroy.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks are ignored until setCurrentTime has looked up the view.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. It reschedules itself on the seek
     * bar only while isPlaying is true, so the loop ends by itself when playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 is passed to the seek bar unchanged, but the label shows
                    // 0:00 instead of formatting it.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    // The next run is posted on the seek bar, so it stops being scheduled once the
                    // service is no longer playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Ads are on when the static helper reports the "none" setting as enabled for this activity.
     */
    @Override
    protected final boolean isAdEnabled() {
        return sSettingsHelper.isEnabled(this, "none");
    }

    /**
     * The class list comes from a string-array resource shared with the base activity.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio39474_activity_title); }

    @Override
    protected final String getActivityType() { return "Audio"; }

    @Override
    protected final void setContentLayout() { setContentView(R.layout.audio_main); }

    /**
     * Inflates the controls and wires their clicks, then restores saved dialog and refresh state.
     * It then picks the playlist's source: nothing while the manager is already loading or
     * expanding, a load from the stored file when the resources call for expansion, or a playlist
     * built directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39474_activity_title);

        // The stub is inflated with NO_ID so the inflated layout keeps its own id. If inflation
        // yields no view, the stub is hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from the music_controls layout instead of
            // taking the stub's inflated id.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because setPlayButtonsVisible switches
        // them later; the other buttons only need their click listener.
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

        // audio_main must contain the recycler, because it is used below and elsewhere without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Records that a track info fetch was in progress when the activity was saved. Like an
        // open info dialog, it forces a maximum age of 0 for the playlist load below.
        boolean restoringTrackInfo = false;
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastInvalidUrl = savedState.getString("LastBad7Html");
            // A restored item lets onPrepareDialog restart the fetch when the progress dialog is
            // shown again.
            pendingTrackInfoItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            // Putting the saved status text back shows the last title before the service
            // reconnects.
            statusText = savedState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags come back from the bundle. The else branch further down recomputes
            // playlistIsExpandable and needRefreshAction only when there is no saved state.
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start. After recreation savedState is non-null,
        // so an auto-play request is not repeated.
        if (intent != null && savedState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A refresh always starts cleared; only an auto-play track can trigger playback on the
        // first connection.
        refreshPending = false;
        // When the manager is idle, this activity starts the work itself. Otherwise it only
        // records expandability and, during an expansion, joins the refresh animation.
        if (!Audio39474_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio39474_track_types,
                            R.array.Audio39474_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                // Whenever the info dialog is showing or being restored, the age limit passed to
                // the load is 0 instead.
                long maxAgeMillis;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    // One day.
                    maxAgeMillis = 86400000L;
                } else {
                    maxAgeMillis = 0;
                }

                // The result arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED; a not-loaded reply starts expandPlaylist.
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The path and ownerClassName must match the ones set in expandPlaylist, so a built
                // playlist and an expanded one carry the same identity.
                expander.path = "Audio39474/playlist_342287_214224_39474";
                Playlist.PlaylistExpander configured = expander.addTracks(this,
                        R.array.Audio39474_track_files,
                        R.array.Audio39474_track_titles,
                        R.array.Audio39474_track_descriptions,
                        R.array.Audio39474_track_types);
                // The built playlist takes the stored shuffle and repeat modes, so a fresh screen
                // starts in the mode last chosen.
                configured.loadMode = Playlist.LoadMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.ownerClassName = getClass().getName();
                // audioService is still null here because binding starts in onStart, so
                // refreshPlaylistView skips its auto-play branch and onServiceConnected handles
                // autoPlayTrack instead.
                playlist = configured.build();
                refreshPlaylistView();
            }
        } else {
            // Expandability is computed only on a fresh start; after recreation the values
            // restored from the bundle are kept.
            if (savedState == null) {
                playlistIsExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio39474_track_types,
                                R.array.Audio39474_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // refreshMenuItem does not exist yet, so this only sets startProgressWhenReady; the
            // animation starts in onCreateOptionsMenu.
            if (Audio39474_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ads
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded only when the window manager returns a display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A value of -1 derives primaryColor from the toolbar theme's text colour; if there is no
     * toolbar theme, primaryColor keeps its current value. Any other value is used directly as the
     * colour. secondaryColor starts equal to primaryColor and is replaced from the toolbar theme
     * when one exists. Play, pause, previous, next, the title and both times get primaryColor;
     * shuffle and repeat get secondaryColor.
     */
    private void applyThemeColors(int themeResId) {
        if (themeResId == -1) {
            int attrTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, attrTheme));
            }
        } else {
            primaryColor = themeResId;
        }

        secondaryColor = primaryColor;

        int attrTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, attrTheme), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A style value other than -1 is used directly as the control bar's background colour and kept
     * in controlsBackgroundColor. The second value goes on to the one-argument applyThemeColors.
     */
    @Override
    protected final void applyThemeColors(int styleResId, int themeResId) {
        if (styleResId != -1) {
            controlsBackgroundColor = styleResId;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(themeResId);
    }

    /**
     * "Audio" lower-cased gives "audio", so the result is "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the three local receivers. Each step is guarded, so a
     * second onStart without an onStop in between does not bind or register twice. onStop undoes
     * every step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action carries player type 0. BIND_AUTO_CREATE creates the service if it
            // is not running, and audioServiceConnection then receives it.
            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind is guarded only by cacheServiceBound, which becomes true in the
        // connection callback.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // The receivers are registered with LocalBroadcastManager, so they only get broadcasts
        // sent through that manager inside this app's process.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39474.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39474.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39474.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService may still be null at this point; onServiceConnected calls updatePlaybackUi
        // again once the bind completes.
        updatePlaybackUi();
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
     * Applies only to an expandable playlist. An EXPANDED status runs the expansion again, and a
     * SAVED status reloads the file if it is no older than 86400000 ms, which is 24 hours. Any
     * other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39474_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the scroll position and current track on every pause, so refreshPlaylistView can
     * restore the list later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels cache work, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio39474_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is reset together with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // cacheServiceBound is cleared even when no unbind happened, so the next onStart binds
        // again.
        if (cacheServiceBound)
            unbindService(cacheServiceConnection);
        cacheServiceBound = false;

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
        // With trackTitleView null, updatePlaybackUi takes the title from the service again on the
        // next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata task and drops the service reference. Stopping titleBlinker ends
     * the blink timer before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Records that a configuration instance is being retained; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the pending fetch and the refresh flags, so onCreate can
     * rebuild the same screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastInvalidUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no offset is saved, and onCreate reads the default of 0.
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts the manager's EXPAND action with the four resource array ids and the playlist file
     * name, and starts the refresh animation. The result comes back as PLAYLIST_EXPANDED or an
     * ERROR broadcast; both stop the animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39474.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39474_PlaylistManager.class);

        // The manager's current playlist is seeded with this screen's path, modes and owner class,
        // built here without tracks, before the service starts.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Audio39474/playlist_342287_214224_39474";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio39474_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager receives resource ids, not resolved arrays, for the files, titles,
        // descriptions and track types.
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39474_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39474_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39474_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39474_track_types);

        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING is set to true; the receiver for PLAYLIST_EXPANDED, unlike the one
        // for PLAYLIST_LOADED, does not call savePlaylist.
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise gives the existing one the current playlist.
     * It then restores the saved scroll row and, if the service is connected, handles a pending
     * auto-play or refresh request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio39474));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // KEY_LIST_INDEX holds the first fully visible row written by savePlaybackState; when
        // nothing is stored, row 0 is used.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play is checked before a refresh. Either one starts a track only when the
            // service is stopped, or paused on another playlist. The final else returns early, so
            // refreshPending is cleared only when one of the two requests was handled.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            refreshPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any other tap plays the
     * row and records an Analytics Play event for this screen.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getString(R.string.Audio39474_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39474");
    }

    /**
     * Marks the position as current on the local playlist, looks up the item through the adapter,
     * hands the playlist to the service and sends the play action with the track index. If the
     * adapter has no item there or the service is not connected, nothing is sent, although the
     * local current index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is used without a null check, so this relies on onCreate having found it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi take the new track's title
            // from the service.
            trackTitleView = null;
            // When the service is not bound, the play intent doubles as the bind intent. Otherwise
            // the controls are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_ACTIVITY, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon and stores the mode
     * name under KEY_REPEAT_MODE. commit writes synchronously. The toast appears only for
     * non-empty text; menu choices pass null and show none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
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
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shuffles the local playlist first. The service's playlist gets the same mode, but it is
     * shuffled only when hasSameOrder reports a different order from the local one, or when there
     * is no local playlist. Choosing SEQUENTIAL only sets the mode field here. The mode name is
     * stored under KEY_PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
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

        // Without a connected service there is no service playlist, and only the local playlist
        // and the icon change.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            boolean needToShuffle = (playlist == null || !servicePlaylist.hasSameOrder(playlist));
            if (mode == Playlist.ShuffleMode.SHUFFLE && needToShuffle) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads the stored name, defaulting to OFF. Enum.valueOf throws IllegalArgumentException for a
     * name that matches no constant, and it never returns null. The fallback to the playlist, then
     * the service, then OFF is therefore reached only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        // The order of the fallback is local playlist first, then the service, then OFF.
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
     * Works like getRepeatMode with a default of SEQUENTIAL; an unknown stored name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. When a playlist
     * exists, it also stores the playlist's player state name and current index in the activity's
     * private preferences. refreshPlaylistView reads the row back to restore the scroll position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE,
                                playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * When sharing is enabled, the share item is pinned to the action bar with its icon; otherwise
     * it is removed. The refresh item stays only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // Now that the refresh item exists, a deferred animation request recorded in
        // startProgressWhenReady is carried out.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks the on entry. Any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem shuffleChoice;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleChoice = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleChoice = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
                }

                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                MenuItem repeatChoice;
                Playlist.RepeatMode mode = getRepeatMode();
                int itemToCheck = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    itemToCheck = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemToCheck = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                repeatChoice = repeatSubmenu.findItem(itemToCheck);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An item counts as handled only when a case sets handled; unhandled items, including the
     * shuffle choices, are also passed to the base class. The repeat choices need a playlist and
     * count as handled only when one exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        boolean runDefaultHandler = true;
        switch (item.getItemId()) {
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

        // The shuffle choices leave handled false, so after setShuffleMode the base class also
        // receives the item.
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }

        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }

        // Always answers with the no_current_track toast.
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this,  audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }

        // Saves the scroll row and current track before expanding again, so refreshPlaylistView
        // can restore them once PLAYLIST_EXPANDED arrives. Two Analytics Refresh events are
        // recorded, one with this screen's label and one without.
        case R.id.refresh: {
            savePlaybackState();
            expandPlaylist();

            getEventPrefix();
            getString(R.string.Audio39474_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio39474");
            Analytics.trackEvent("Audio", "Refresh", null);

            handled = true;
            break;
        }

        // Chooses the share text in order. With a service track loaded, it uses the now-playing
        // text (unless it is the no_track placeholder), followed by the uri of a remote item.
        // Otherwise it uses buildShareText on the local current item. Example: now-playing text T
        // and a remote item with uri U give listening_to applied to T, then a space and U.
        case R.id.share: {
            String trackIntro = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    trackIntro = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (trackIntro.length() > 0) {
                        trackIntro += " ";
                    }

                    trackIntro += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackIntro = buildShareText(playlist.getCurrentItem());
                }
            }

            // Last resort: a label for currentTrackIndex, wrapped in the listening_to format.
            if (trackIntro.length() == 0) {
                String title = AudioLabels.getLabel(this, currentTrackIndex);
                trackIntro = getString(R.string.listening_to, title);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackIntro);
            startActivity(shareIntent);

            handled = true;
            break;
        }

        default:
            break;
        }

        if (handled) {
            runDefaultHandler = false;
        }

        if (runDefaultHandler) {
            return super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * True only when both the service and the local playlist exist and isSamePlaylist matches
     * them.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));

        return playingThisPlaylist;
    }

    /**
     * Builds the long-press menu for a valid row. Each entry's item id is the track position,
     * which onContextItemSelected reads back. An invalid position leaves the menu empty, and a
     * null item gets the generic header and no track info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUPID_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, since setRingtoneFromTrack refuses
            // ringtones on devices without it.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUPID_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(GROUPID_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(GROUPID_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(GROUPID_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track position set in onCreateTrackContextMenu; -1 goes to super. The
     * ringtone, notification and alarm actions check write-settings access first, then storage
     * permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != GROUPID_TRACK_INFO) {
                switch (groupId) {
                case GROUPID_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(GROUPID_RINGTONE, index);
                        } else {
                            checkWriteSettingsPermission(GROUPID_RINGTONE, index);
                        }
                    }
                    break;
                }

                case GROUPID_NOTIFICATION_SOUND: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(GROUPID_NOTIFICATION_SOUND, index);
                        } else {
                            checkWriteSettingsPermission(GROUPID_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                }

                case GROUPID_ALARM_SOUND: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(GROUPID_ALARM_SOUND, index);
                        } else {
                            checkWriteSettingsPermission(GROUPID_ALARM_SOUND, index);
                        }
                    }
                    break;
                }

                // Shares the chosen row's text through ACTION_SEND. A missing playlist or item
                // shows an error toast instead, and no intent is started.
                case GROUPID_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String trackIntro = buildShareText(item2);
                                if (trackIntro.length() == 0) {
                                    String title = AudioLabels.getLabel(this, currentTrackIndex);
                                    trackIntro = getString(R.string.listening_to, title);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackIntro);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Only a downloadable item that is not a live stream qualifies. A play intent for
                // AudioService, with track, playlist id, manager prefix, title and a pending load
                // intent for the stored playlist, is wrapped in a PendingIntent that the cache
                // service can fire after the download.
                case GROUPID_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Fresh IdGenerator request codes keep each PendingIntent distinct
                            // from earlier ones whose intents compare equal.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item2.title;
                            Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio39474_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                            }
                            // The load intent targets PLAYLIST_FILENAME, the same file the manager
                            // saves to.
                            Intent loadIntent = Audio39474_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise a DOWNLOAD intent with AUTOPLAY set to true
                                // starts the service and carries the same pending play.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, true, pendingPlay);
                                } else {
                                    Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT",
                                            pendingPlay);
                                    startService(intent);
                                }
                                getEventPrefix();
                                getString(R.string.Audio39474_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio39474");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Same eligibility as download-and-play, but the download is queued without a play
                // request; the fallback intent sets AUTOPLAY to false.
                case GROUPID_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadUrl(item2.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case GROUPID_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                }

                // Plays the chosen row through playTrack, as a tap on it would, and records a Play
                // event.
                case GROUPID_PLAY: {
                    playTrack(index);
                    getEventPrefix();
                    getString(R.string.Audio39474_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39474");
                    break;
                }

                case GROUPID_START_FROM_BEGINNING: {
                    playTrack(index);
                    getEventPrefix();
                    getString(R.string.Audio39474_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39474");
                    break;
                }

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track. Otherwise the choice is ignored but still returns true.
                case GROUPID_PAUSE: {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                }

                case GROUPID_STOP: {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                }

                // For the current track of the playing playlist, the service seeks to 0 and the
                // cached progress is zeroed. For any other row only the cached progress is zeroed,
                // which needs the cache service. The list redraws when either of these happened.
                case GROUPID_SEEK_TO_START: {
                    if (audioService != null && playlist != null) {
                        boolean newTrackWasDesignated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            newTrackWasDesignated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            newTrackWasDesignated = true;
                        }

                        if (newTrackWasDesignated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the row's cached file directly through the bound service, or else
                // through a DELETE intent.
                case GROUPID_DELETE: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item2.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Any group not listed above goes to the base class.
                default:
                    return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Track info stores the item and shows the progress dialog; onPrepareDialog then
                // starts the fetch that fills the result dialog.
                AudioItem item2 = playlist.getItem(index);
                if (item2 != null) {
                    item2.type.isLiveStream();
                    pendingTrackInfoItem = item2;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }

            // Every known group returns true, even when its checks led to no action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending request first. If WRITE_EXTERNAL_STORAGE is missing, it requests the
     * permission, showing an explanation dialog first when the system asks for one. If the
     * permission is already granted, the sound is set at once and the pending pair is cleared.
     */
    private void checkStoragePermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is the request code, so
                                        // onRequestPermissionsResult can map a grant back to the
                                        // ringtone, notification or alarm type.
                                        ActivityCompat.requestPermissions(Audio39474.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    // The negative button, like a cancel, drops the pending
                                    // request without asking the system.
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case GROUPID_RINGTONE:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUPID_NOTIFICATION_SOUND:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUPID_ALARM_SOUND:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back presses
     * and outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the group id, and a grant sets the matching sound for
     * pendingPermissionTrack. A denial, or an empty result array from an interrupted request, sets
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GROUPID_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case GROUPID_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case GROUPID_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        // The pending pair is cleared for every request code, including codes handed to the base
        // class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Stores the pending request and asks for consent. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult then continues to the storage
     * check.
     */
    private void checkWriteSettingsPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Before API level 23 (M) there is no runtime write-settings permission, so writing is treated
     * as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Runs from a metadata task callback or directly. The dialog work is posted to the handler so
     * it runs on the main thread. The task and pending item are cleared first, so a progress
     * dialog shown again finds no fetch to restart.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // The handler is a final field initialised at construction, so this check always passes.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // The stream title is added below the item title after two line breaks. For
                    // example, item "A" and stream title "B" give "A", an empty line, then "B". A
                    // status value of 0 reads as offline; any other value reads as online.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString(metadata.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    String trackInfoUrl = item.uri;
                    // Records a Show Track Info event whose label depends on whether the uri
                    // matches lastInvalidUrl.
                    if (!isNewTrackInfoUrl(trackInfoUrl)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Returns false for a null url or one equal to lastInvalidUrl. A null lastInvalidUrl matches
     * nothing, so any non-null url then counts as new.
     */
    private boolean isNewTrackInfoUrl(String url) {
        return (url != null && !url.equals(lastInvalidUrl));
    }

    /**
     * Creates each managed dialog once. DIALOG_TRACK_INFO keeps its inflated view in trackInfoView
     * for onPrepareDialog to fill. The progress dialog's cancel stops a running task and removes
     * the dialog, so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState no
                            // longer records the dialog as open.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
        }

        case DIALOG_GET_TRACK_INFO: {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);

            // The cancel handler acts only when a task is running; with no task, the dialog just
            // closes.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Runs before each showing of a managed dialog. For the info dialog it fills the views from
     * the trackInfo fields. For the progress dialog it starts the metadata fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO: {
            // Each section shows its heading, divider and text only when its text is non-empty;
            // otherwise all three are hidden. Only the title has a fallback, the
            // track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the saved
                        // trackInfoScrollY can be reached in the filled view.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }

        // Picks the fetch by track type. A live stream with a new uri goes to MetadataFetchTask;
        // one whose uri matches lastInvalidUrl gets empty metadata at once. Assets go to
        // AssetInfoTask with a descriptor opened from the app's assets, and other items go to
        // FileMetadataTask. Every path ends in showTrackInfo.
        case DIALOG_GET_TRACK_INFO: {
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                if (item.type.isLiveStream()) {
                    String trackInfoUrl = item.uri;
                    if (isNewTrackInfoUrl(trackInfoUrl)) {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            public void onTrackInfo(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        public void onTrackInfo(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            // The asset path joins the playlist folder and the uri. Example:
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                            // folder leaves the uri as it is.
                            String audioFolder = (playlist != null ? playlist.folder : null);
                            String path;
                            if (audioFolder == null || "".equals(audioFolder)) {
                                path = uri;
                            } else {
                                path = audioFolder + "/" + uri;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When openFd fails, the task is dropped and empty metadata is shown,
                            // posted to the handler so it runs after this prepare call returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, removal of the progress dialog is posted, so it runs after
                // the current showDialog finishes, and the case is reported to Analytics.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        }

        default:
            break;
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen. The result code is not consulted;
     * canWriteSettings decides. Permission granted with both pending values set continues to the
     * storage check. Permission still missing clears the pending pair.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        checkStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
            default:
                break;
        }

        super.onActivityResult(request, result, data);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * manager counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager service = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (service != null && service.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and for ringtones a telephony device. Each failure shows its own toast. When all
     * pass, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtoneFromTrack(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } else {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    boolean hasTelephony = hasTelephony();
                    // Notification and alarm sounds are allowed without telephony; only a ringtone
                    // is refused.
                    if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels. Any other type throws
     * IllegalArgumentException, which callers avoid because they only pass these three.
     */
    private String getTypeLabel(int type) {
        String label = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Adds the artist, album and year that are present, in that order, inside parentheses after
     * the title. Examples: title "S", artist "A", year "Y" give "S (A, Y)"; title "S" with only
     * album "B" gives "S (B)". Without a title, only the uri is used. A null item yields the
     * format with empty text.
     */
    private String buildShareText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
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

                // A remote item also gets its uri after a space, e.g. "S (A, Y) U".
                trackInfo = title;
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format string, even when trackInfo is
        // empty.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Dispatches clicks from the control bar by view id. Play, pause and stop go to the service,
     * previous and next go to the service or the local playlist, and the indicators cycle the
     * modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the playlist to the service again and asks for its current index, or
                // for track 0 when there is no playlist, with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventPrefix();
                    getString(R.string.Audio39474_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39474");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this,  audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this,  audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, the service moves to another track.
                // Otherwise only the local current index moves and the list redraws, without
                // starting playback. Next works the same way with a MANUAL advance reason.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this,  audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
                // the new mode each time.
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
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it defers the request
     * through startProgressWhenReady, which onCreateOptionsMenu carries out.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request, so a menu built later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call, because onStop nulls it. When the service is
     * not playing this playlist, all controls are reset and the time view is shown.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown text only when no title view is
                    // cached, no status text exists, or the text is still the no_track
                    // placeholder. A text set by a broadcast, such as an error message, therefore
                    // stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 from the service shows 0:00.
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

                    // The one-second progress loop is started only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call. A user drag seeks the service only
                // while it plays this playlist, but the time label follows the drag in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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

                // Play and pause visibility follows isPlaying, further limited inside
                // setPlayButtonsVisible to this playlist.
                setPlayButtonsVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * Starts the manager's LOAD action for PLAYLIST_FILENAME and passes maxAgeMillis as
     * MAX_AGE_MILLISECS. The reply arrives in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39474.PlaylistManager.action.LOAD", null,
                this, Audio39474_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The playlist goes through the manager's static current-playlist slot rather than the intent,
     * so it is set before the SAVE action starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39474.PlaylistManager.action.SAVE", null,
                this, Audio39474_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio39474_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is shown when both buttons exist. Pause shows only when
     * playing is true and the service holds this playlist.
     */
    private void setPlayButtonsVisible(boolean playing) {
        playing = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor. SEQUENTIAL and any other value
     * restore the shuffle drawable and tint it secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both tinted
     * primaryColor. OFF and any other value use the plain drawable tinted secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
            case OFF:
                view.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Reuses one Toast, so a quick series of mode changes updates the text of the same toast. Null
     * or empty messages are ignored.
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

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, because onSaveInstanceState and the
     * no_track comparisons read it.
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
     * The blink stops and the time shows only once the current-time view has been looked up; the callers run
     * setCurrentTime first.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // True when the cache service knows the file and it is present on disk.
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers set playlist to newPlaylist before calling, so this compares the
                // service's playlist with the incoming one. An equal playlist needs no index
                // correction.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // If the service holds some other playlist, the method returns before
                    // setPlaylist, and the service keeps its own.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when its item matches the service's
                    // current item. Otherwise that item is looked up in the new playlist, first by
                    // identity and then by uri. Example: the service plays uri U at index 4; in
                    // the reloaded list U sits at index 6, so 6 becomes the current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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

                    // An index of -1, meaning not found, leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied from the service, so the new playlist reports the
                // same state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // startPosition is reset to 0 on every hand-over, the same way it is reset everywhere
            // else this class calls setPlaylist.
            audioService.startPosition = 0;
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The body is empty, so nothing happens when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded playlist replaces the local one, gets
     * the stored modes, and is synced to the service. A not-loaded reply starts an expansion, and
     * an expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39474.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist. A service with no playlist counts as a match.
                boolean playingThisPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39474_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // A loaded playlist is saved again at once; the expanded branch below does not
                    // call savePlaylist.
                    savePlaylist();

                    // A matching service receives the new instance, so it plays from the same
                    // object the list shows.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    // updatePlaybackUi may have stopped the time view blinking. A paused track of
                    // this playlist starts the blink, which matches what onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist through expansion.
                expandPlaylist();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39474.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39474_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39474.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant. Only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_SAVING:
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
     * Handles broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignores every broadcast unless this screen's playlist is the one the service holds,
            // so playback started elsewhere does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException when the STATE extra is missing, and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayButtonsVisible(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar is looked up again because onStop clears the field.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopTitleBlink();

                        // A real title is blanked when playback stops; the no_track placeholder is
                        // left as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayButtonsVisible(true);
                        stopTitleBlink();
                        break;
                    // A pause shows the play button and starts blinking the current time.
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list redraws after every state change, so rows match the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as 0. The update is skipped while the seek
                // bar field is null.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track placeholder. While the service is
                // stopped, any other text is replaced by an empty title, the same as the Stopped
                // branch does.
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(
                                    getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                // An error message replaces the title and stays there until the next title update.
                String message = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Walks the playlist off the main thread and brings each cache entry in line with the disk and
     * the player. The track the service is playing is marked PLAYING, STREAMING or PAUSED. Without
     * a service, only the saved and downloaded states are checked. onPostExecute redraws the list
     * when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio39474 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist localPlaylist = activity.playlist;
            if (localPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoQueueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, nowPlayingItem is AudioItem.empty(), and
                    // isSameTrack is used only together with isPlayingThisPlaylist.
                    AudioItem nowPlayingItem =
                            (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = item.isSameAs(nowPlayingItem);
                            // A saved entry whose file is missing, or whose caching is disabled,
                            // is marked unsaved. A DOWNLOADED entry becomes saved if its file is
                            // present, or is reset to NONE if not. Both count as a change.
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean exists = (cacheEnabled &&
                                            activity.isCachedFilePresent(cacheItem.fileName));

                                    if (!exists) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (cacheEnabled &&
                                            activity.isCachedFilePresent(cacheItem.fileName));

                                    if (exists) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED downloadable non-live item is
                                // sent to download; this does not set changed. A PLAYING or
                                // STREAMING mark on any row other than the current track of this
                                // playlist becomes STOPPED.
                                if (autoQueueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadUrl(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingThisPlaylist || !isSameTrack)) {
                                    activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused.
                            if (isPlayingThisPlaylist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A stopped service leaves the row as it is and skips setting
                                    // changed.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service, only the saved and downloaded states are reconciled,
                    // with the same file checks as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService localCache = activity.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled task or an unchanged cache does not redraw the list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
