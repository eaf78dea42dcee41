/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, drives playback through a
 * bound AudioService and keeps its controls in step with that service through local broadcasts. In
 * onCreate the playlist is either built at once from resource arrays or requested from
 * Audio39470_PlaylistManager, whose PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast installs it,
 * merges the service's playback state into it and refreshes the list. onStart binds AudioService
 * and AudioCacheService and registers three receivers, and onStop undoes each of these steps. Row
 * taps, buttons and context items lead to playTrack, cache downloads, a permission flow for
 * setting ringtones, and a track-info dialog filled by background tasks. Shuffle and repeat modes
 * are stored in shared preferences and applied both to the activity's playlist and to the
 * service's.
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
 * Implements the click listener for the player buttons and the two PlaylistAdapter listener
 * interfaces; refreshPlaylistView passes this activity three times to the adapter constructor, so
 * row callbacks such as onTrackClick come back here.
 */
public class Audio39470 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.TrackClickListener {
    /*============================================================================
     * Data
     *============================================================================*/

    private static boolean autoPlayEnabled = true;

    /**
     * Static, so one helper is shared by every instance of this screen; isAdEnabled asks it with
     * this activity and the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // Colors
    private int controlsBackgroundColor;

    /**
     * Last text passed to setStatusText. It survives recreation under the "StatusText" key, and
     * updatePlaybackUi and AudioServiceReceiver compare it with the no_track string to decide
     * whether the title may be overwritten or blanked.
     */
    private String statusText;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets it back to
     * null, so a start after a stop registers again without doubling up.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // View references
    protected RecyclerView recyclerView;
    /**
     * Used by refreshPlaylistView to scroll to the saved "listIndex" and by savePlaybackPosition
     * to read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Set only in onCreateOptionsMenu, and only when needRefresh keeps the refresh item in the
     * menu; while it is null, showRefreshing cannot show progress and records the request in
     * progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    // The active playlist object
    private Playlist playlist;

    // Audio cache
    private boolean cacheServiceBound;
    /**
     * Set when cacheServiceConnection connects. Callers test it for null and, for downloads and
     * deletes, send an intent to AudioCacheService instead, so the action is still requested
     * before the binding is up.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader cacheMonitor;

    /**
     * Background cache reconciliation task; onStop cancels it and clears the field, and its
     * onPostExecute applies nothing once cancelled.
     */
    private ArtworkSyncTask cacheSyncTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. onSaveInstanceState reads it
     * from the live dialog, onCreate restores it, onPrepareDialog scrolls back to it, and
     * showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what dialog 2 displays. updateTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides
     * each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. The context menu's info action sets it before
     * showDialog(3), onPrepareDialog reads it to pick a fetch task, and showTrackInfo or a cancel
     * clears it. A saved non-null value makes onCreate treat info as still pending.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task for dialog 3, kept so the progress dialog's cancel and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URL whose last fetch returned null metadata, saved under the "LastBad7Html" key. It
     * is volatile, so a value written by the stream listener is seen by the thread that reads it
     * next; isNewTrackInfo compares against it to skip fetching that stream again.
     */
    volatile String lastInvalidUrl;

    // Playlist
    private boolean playlistExpandable;
    /**
     * When true, a later refreshPlaylistView or service connection starts track 0; onCreate resets
     * it to false.
     */
    private boolean pendingAutoPlay;

    // Indicates the current view is being retained
    private boolean retainingConfig;

    /**
     * Remembers that refresh progress should be shown once the refresh menu item exists;
     * onCreateOptionsMenu calls showRefreshing when it is set, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set true for playlists that are expanded
     * from resources.
     */
    private boolean needRefresh;

    /**
     * True from showTrackInfo until dialog 2 is closed with OK or cancelled; onPrepareDialog fills
     * the dialog only while it is true, and onSaveInstanceState saves it.
     */
    boolean showingTrackInfo;

    // Context menu
    private int pendingRequestType = -1;
    /**
     * With pendingRequestType, holds the sound request waiting on a permission or the settings
     * screen: type 1, 2 or 3 for ringtone, notification or alarm, plus the track position. -1 in
     * both means nothing is pending, and each path that finishes or abandons the request resets
     * both.
     */
    private int pendingTrackPosition = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already
     * created instead of building another.
     */
    private Toast toast = null;

    // Theme colors
    private int toolbarColor = -0x20000001;
    /**
     * Tint for the shuffle and repeat icons while inactive; applyColors starts it equal to
     * toolbarColor and replaces it with the theme's secondary text color when a toolbar theme is
     * found.
     */
    private int accentColor = -0x20000001;

    // Indicates we've bound the audio service
    private boolean serviceBound = false;

    // Indicates binding to the audio service has been requested
    private boolean serviceStarted = false;

    // Whether "Set as ringtone" is offered in the context menu
    private boolean ringtoneAllowed = false;

    // Whether "Set as notification sound" is offered in the context menu
    private boolean notificationAllowed = false;

    // Whether "Set as alarm sound" is offered in the context menu
    private boolean alarmAllowed = false;

    // Whether "Share" is offered in the context menu
    private boolean shareAllowed = true;

    // Whether "Share" is shown in the toolbar menu
    private boolean shareMenuEnabled = true;

    // Indicates the current time is visible or not (used for blinking effect)
    private boolean titleBlinkVisible = false;

    // UI update
    private final Handler handler = new Handler();

    // The current rotation
    private int rotation = -1;

    // Holds the position of the track we're supposed to autoplay, if any (-1 = not autoplaying)
    private int autoPlayTrack = -1;

    /*============================================================================
     * Public methods
     *============================================================================*/

    @Override
    protected final boolean isAdEnabled() {
        return Audio39470.activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39470_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when the saved state holds a pending track-info item; together with
        // showingTrackInfo it makes the playlist load below use a maximum age of 0.
        boolean showingInfo = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39470_activity_title);

        // The controls are inflated from the music_controls layout in the stub's place. With
        // setInflatedId(View.NO_ID) the inflated root keeps the id given in that layout, and the
        // stub leaves the hierarchy, so a later lookup of the stub finds nothing; the null check
        // covers layouts without a stub.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Buttons are looked up lazily; updatePlayPauseButtons uses the same pattern, so whichever
        // runs first caches the view.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        // Every control found here routes to onClick, which tells them apart by view id; a control
        // missing from the layout is simply not wired.
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Unlike the control buttons, the RecyclerView is used without a null check, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so item changes do
        // not force a full relayout of it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores what onSaveInstanceState wrote; on a first launch savedInstanceState is null
        // and these fields keep their defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) showingInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Defaults to 0 because onSaveInstanceState writes this key only while the info dialog
            // is showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved text back into the title view at once, before the service is bound.
            if (statusText != null) setStatusText(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start; after a rotation savedInstanceState is
        // non-null, so the same track is not started a second time.
        if (intent != null && savedInstanceState == null) {
            // -1 is the default and means no autoplay; a value of 0 or more is a playlist position
            // used up by refreshPlaylistView or onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // True while the playlist manager is still loading or expanding from an earlier start;
        // then this screen sends no new request and waits for the manager's broadcast.
        boolean haveSavedPlaylist = Audio39470_PlaylistManager.isLoadingOrExpanding(this);
        if (!haveSavedPlaylist) {
            // Decided from the track types and files resource arrays; an expandable playlist is
            // fetched through the manager service, any other one is built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39470_track_types, R.array.Audio39470_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Asks the manager for the saved playlist file. The maximum age is 86400000 ms,
                // that is 24 hours, but 0 when a track-info dialog was showing or pending before
                // recreation.
                loadPlaylist(showingTrackInfo || showingInfo ? 0 : 86400000);
            } else {
                // Non-expandable case: the playlist is built synchronously from the resource
                // arrays, with shuffle and repeat modes from the stored preferences and this
                // class's name as owner, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio39470/playlist_342287_214224_39470";
                expander = expander.addTracks(
                        this,
                        R.array.Audio39470_track_files,
                        R.array.Audio39470_track_titles,
                        R.array.Audio39470_track_descriptions,
                        R.array.Audio39470_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start with the manager already busy, both flags come from the
                // resources; after recreation they were restored from saved state instead.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39470_track_types, R.array.Audio39470_track_files);
            }
            // If an expansion is running, the refresh progress is shown now, or deferred until the
            // menu is built.
            if (Audio39470_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // rotation keeps -1 if no display is returned.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // -1 makes applyColors take the tint from the toolbar theme.
        applyColors(-1);
    }

    // A base color of -1 means: take the color from the toolbar theme
    private void applyColors(int baseColor) {
        // Computes toolbarColor and accentColor, then tints the controls. With baseColor -1 the
        // toolbar theme's text color is used, and if no toolbar theme is set toolbarColor keeps
        // its previous value; any other baseColor is used as given.
        TextView text;
        ImageView image;

        if (baseColor == -1) {
            final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, theme));
            }
        } else {
            toolbarColor = baseColor;
        }

        accentColor = toolbarColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // accentColor differs from toolbarColor only when a toolbar theme exists; otherwise
        // inactive shuffle and repeat icons share the main tint.
        if (theme != 0) accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, theme), toolbarColor);

        image = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and alpha and replaces its color with the tint.
        if (image != null) image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.track_title);
        if (text != null) text.setTextColor(toolbarColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) text.setTextColor(toolbarColor);
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.next);
        if (image != null) image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to toolbarColor when their mode is on.
        if (image != null) image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) text.setTextColor(toolbarColor);
    }

    /**
     * A baseColor of -1 leaves the controls background as it is; contrastColor goes on to
     * applyColors, where -1 again means the theme color.
     */
    @Override
    protected final void applyThemeColors(int baseColor, int contrastColor) {
        if (baseColor != -1) {
            controlsBackgroundColor = baseColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(controlsBackgroundColor);
        }

        applyColors(contrastColor);
    }

    /**
     * Lowercases the literal and appends a suffix, so it always returns "audio_event".
     */
    private static String getEventLabel() {
        String s = "Audio";
        s = s.toLowerCase();
        return s + "_event";
    }

    /**
     * Binds the audio and cache services and registers the three local receivers; onStop undoes
     * each step, so each onStart begins from an unbound, unregistered state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted stops a second bindService while the first is still connecting, since
        // serviceBound only becomes true in onServiceConnected. onStop clears both after
        // unbinding.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            // The START action and player type 0 go to AudioService; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever no connection is recorded; cacheServiceConnection
        // sets the flag and the service reference when it arrives.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // Each filter lists the actions its receiver handles. Registration goes through
            // LocalBroadcastManager, so only broadcasts sent inside this app's process reach them.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39470.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39470.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39470.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // If audioService is still null this shows the idle state; onServiceConnected calls it
        // again once the binding is up.
        updatePlaybackUi();
    }

    /**
     * Acts only for expandable playlists: refreshes ads and, by the manager's status, re-expands
     * the playlist when EXPANDED or reloads the saved file with a 24-hour maximum age when SAVED;
     * any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio39470_PlaylistManager.getStatus(this);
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves list position and playlist state each time the screen leaves the foreground, and
     * clears retainingConfig, which onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();
        retainingConfig = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down what onStart set up: saves the playlist, cancels the sync task, unbinds both
     * services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding; while the manager is busy, no second request is sent.
        if (playlistExpandable && !Audio39470_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting both flags lets the next onStart bind again; audioService itself is kept until
        // onDestroy.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheServiceBound)
            unbindService(cacheServiceConnection);
        // Cleared whether or not a binding was recorded.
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

        // Dropping the cached views makes setStatusText and updatePlaybackUi look them up again
        // after a restart; updatePlaybackUi also takes a null titleView as the cue to reload the
        // now-playing text, and progressUpdater stops rescheduling while seekBar is null.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears any deferred request.
        hideRefreshing();
    }

    /**
     * Cancels a running info fetch, drops the pending item and the service reference, and stops
     * the blink timer before the base class finishes destruction.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * The framework calls this when the activity is destroyed for a configuration change; onPause
     * clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes every value onCreate reads back. The pending item is written only when non-null, so
     * its absence after restore means no fetch was in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastInvalidUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * All restoring happens in onCreate; only the base class's restore runs here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*============================================================================
     * Private methods
     *============================================================================*/

    private void expandPlaylist() {
        // Asks the playlist manager service to rebuild the playlist from the resource arrays. The
        // manager's current playlist is first set to one built without tracks that carries the
        // path, stored modes and owner; the intent passes the array resource ids and the file name
        // and asks for a save after expanding. The result arrives as PLAYLIST_EXPANDED or ERROR in
        // PlaylistManagerReceiver.
        Intent intent;

        intent = new Intent(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39470.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio39470_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio39470/playlist_342287_214224_39470";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio39470_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39470_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39470_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39470_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39470_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39470_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The progress indicator stays until hideRefreshing runs on PLAYLIST_EXPANDED, on an
        // ERROR_EXPANDING status, or in onStop.
        startService(intent);

        showRefreshing();
    }

    /**
     * Binds the current playlist to the list, restores the scroll position, then performs any
     * pending autoplay.
     */
    private void refreshPlaylistView() {
        // Check if we have a view to work with
        if (recyclerView == null) return;

        // Build the list
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls only give it the new playlist, so the list
            // keeps one adapter across reloads.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio39470));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // getPreferences is this activity's own preference file, separate from the named file
        // behind getPrefs; savePlaybackPosition writes "listIndex" here, and 0 is used when
        // nothing was saved.
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and a service; if either is missing the flags stay set
        // and onServiceConnected performs the autoplay instead.
        if (playlist != null && audioService != null) {
            // autoPlayTrack wins over pendingAutoPlay. Playback starts only if the service is
            // stopped, or paused on another playlist. Example: extra AutoPlayTrack 3 with the
            // service stopped plays position 3 and sets autoPlayTrack to -1; with the service
            // paused on this playlist nothing plays, but autoPlayTrack is still cleared.
            if (autoPlayTrack >= 0) {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isActivePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isActivePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so the call ends before the flag reset below.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Plays the tapped row and records a "Play" analytics event; a negative position, meaning no
     * row, is ignored.
     */
    @Override
    public final void onTrackClick(int position)
    {
        // If there is no item there, do nothing
        if (position < 0) return;

        playTrack(position);

        {
            String label = getEventLabel();
            String event = getString(R.string.Audio39470_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio39470");
        }
    }

    /**
     * Makes the given position current, hands the activity's playlist to the service and sends it
     * a play intent. The current index is moved even when the item lookup or the service is
     * missing, in which case nothing else happens.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get track object
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is fetched through the adapter; a null adapter or null item ends the call.
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(position);
        }
        if (track == null) {
            return;
        }

        if (audioService != null) {
            // Start the service
            audioService.setPlaylist(playlist);
            // startPosition is reset to 0 and auto-resume switched off before the request, as in
            // the other places here that start, pause or stop playback.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
            // startService delivers TRACK_INDEX to the service and keeps it running apart from the
            // binding.
            startService(intent);

            // Clearing titleView makes updatePlaybackUi fetch the now-playing text again.
            titleView = null;
            // audioService can be non-null while unbound after a disconnect; then the service is
            // bound again and the UI update happens in onServiceConnected.
            if (! serviceBound) {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes under "PLAYLIST_MODE" and
     * "REPEAT_MODE".
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and to the activity's playlist, updates the icon and
     * stores the mode name. The options menu passes null text so no toast appears; the repeat
     * button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes the preference to storage before returning.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, which may be
     * another object, then updates the icon and stores the mode name. Turning shuffle on
     * reshuffles; turning it off only changes the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist svcList = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }

        // The service's list is shuffled again only when hasSameOrder reports that it differs from
        // the freshly shuffled local list, or when the activity has no playlist to compare with.
        if (svcList != null) {
            svcList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (! svcList.hasSameOrder(playlist)) {
                        svcList.shuffle();
                    }
                } else {
                    svcList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf never returns null, so the
     * fallbacks below run only if getPrefs returns null; a stored string that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and "PLAYLIST_MODE" as the key;
     * an unknown stored string makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the list scroll position and the playlist's player state and current index in this
     * activity's preferences; onPause and the refresh action call it.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // Get list position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list; 0 is stored instead, so refreshPlaylistView scrolls to
            // the top.
            if (listIndex == -1) listIndex = 0;

            // Save the list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Add current playlist state to the prefs
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());

                        // Get current track
                        int i = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", i);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the toolbar menu: share is kept as an always-shown icon or removed, and the refresh
     * item is kept only when needRefresh is true, in which case it becomes refreshMenuItem and a
     * deferred progress request is applied.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshing();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The result comes from the base class's createOptionsMenu with the same inflater and
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens: any shuffle
     * mode other than SEQUENTIAL checks shuffle_mode_on, and repeat maps ONE_TRACK to single,
     * ALL_TRACKS to all, and OFF or anything else to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatMenuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }

                item = submenu.findItem(repeatMenuId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar and overflow items; anything not marked handled goes on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            // The repeat entries take effect only when a playlist exists; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The shuffle entries leave handled false, so after changing the mode the item also
            // goes to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first so refreshPlaylistView scrolls back to it when
                // the expanded playlist arrives.
                savePlaybackPosition();
                expandPlaylist();
                {
                    String label = getEventLabel();
                    String event = getString(R.string.Audio39470_activity_title);
                    Analytics.trackEvent("Audio", "Refresh", "Audio39470");
                    Analytics.trackEvent("Audio", "Refresh", null);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text is chosen in order: the service's now-playing text plus the URI of a
            // remote track; else buildShareText for the playlist's current item; and if the text
            // is still empty, the AudioLabels label for trackIndex, a field that starts at -1. The
            // result goes out as a plain-text ACTION_SEND.
            case R.id.share:
                {
                    String sharedText = "";

                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        // The no_track placeholder is never shared as a title.
                        if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                            sharedText = getString(R.string.listening_to, title);
                        }

                        AudioItem track = audioService.getCurrentItem();
                        if (track != null && track.isRemote()) {
                            if (sharedText.length() > 0) sharedText += " ";
                            sharedText += track.uri;
                        }
                    } else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            sharedText = buildShareText(playlist.getCurrentItem());
                        }
                    }

                    if (sharedText.length() == 0) {
                        sharedText = getString(R.string.listening_to, AudioLabels.getLabel(this, trackIndex));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, sharedText);

                    startActivity(intent);

                    handled = true;
                }
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with the activity's.
     * Handlers use it to choose between sending commands to the service and only changing local
     * state.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Each item's id is the track position and its group id the action, which is how
     * onContextItemSelected decodes both. Info (group 6) is added only for an existing track;
     * ringtone (1) also needs a telephony-capable device; notification (2), alarm (3) and share
     * (4) follow their allowed flags.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem track;

        // An invalid position gets no menu entries at all.
        if (playlist == null || ! playlist.isValidIndex(position)) return;

        track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && isPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a context item by group id, with the item id as the track position. An item id of
     * -1 is not one of these entries and goes straight to the base class, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = true;
        final int position = item.getItemId();

        if (position == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // For the three sound types, if system settings can already be written the flow
                // goes straight to the storage permission step; otherwise the user is first sent
                // to the write-settings screen and onActivityResult resumes from there.
                case 1: // Set as ringtone

                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestWritePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2: // Set as notification sound

                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestWritePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3: // Set as alarm sound

                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestWritePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                case 4: // Share

                    // Builds share text for the chosen track, falling back to the trackIndex label
                    // when it is empty; a missing track or playlist shows an error toast instead.
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String sharedText = buildShareText(track);

                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to, AudioLabels.getLabel(this, trackIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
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

                // Sets pendingItem and shows progress dialog 3; preparing that dialog in
                // onPrepareDialog is what starts the fetch.
                case 6: // Show track info dialog

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                // Download then play, allowed only for downloadable tracks that are not live
                // streams.
                case 11: // Download and play

                    if (playlist != null) {
                        boolean doIt = false;
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            final boolean playable = track.isDownloadable();
                            final boolean styleStreaming = track.type.isLiveStream();
                            if (playable && !styleStreaming) {
                                doIt = true;
                            }
                        }

                        if (doIt) {
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // PendingIntents whose intents match by filterEquals and share a
                            // request code are one token, so distinct codes keep separate requests
                            // from replacing one another.
                            final int autoplayRequestType = IdGenerator.next();

                            PendingIntent pendingAutoplayIntent;

                            final String playlistPrefix = Audio39470_PlaylistManager.getPrefix();
                            final String playlistFilename = "Audio39470_playlist.json";

                            Playlist p = playlist;
                            String t = track.title;

                            // The wrapped intent asks AudioService to play this position and
                            // carries the playlist id, the manager's prefix, the title when
                            // non-empty, and a nested PendingIntent that loads the saved playlist
                            // file through the manager.
                            Intent i = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
                            i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
                            i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

                            if (p != null) {
                                String playlistId = p.id;
                                i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", playlistId);
                            }
                            i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", playlistPrefix);

                            if (t != null && ! t.isEmpty()) {
                                i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", t);
                            }

                            Intent loadPlaylistIntent = Audio39470_PlaylistManager.createLoadIntent(this, playlistFilename);
                            i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                    this, IdGenerator.next(), loadPlaylistIntent, 0));

                            pendingAutoplayIntent = PendingIntent.getService(this, autoplayRequestType, i, 0);
                            if (pendingAutoplayIntent != null) {
                                // With the cache service bound, the download is requested directly
                                // with the autoplay intent; otherwise the same request goes to
                                // AudioCacheService as a DOWNLOAD intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true, pendingAutoplayIntent);
                                } else {
                                    final String url = track.uri;
                                    intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", url);
                                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", pendingAutoplayIntent);
                                    startService(intent);
                                }

                                {
                                    String label = getEventLabel();
                                    String event = getString(R.string.Audio39470_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio39470");
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Same checks as download-and-play, but the DOWNLOAD intent carries AUTOPLAY false
                // and no play intent.
                case 12: // Download

                    if (playlist != null) {
                        boolean doIt = false;
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            final boolean playable = track.isDownloadable();
                            final boolean styleStreaming = track.type.isLiveStream();
                            if (playable && !styleStreaming) {
                                doIt = true;
                            }
                        }

                        if (doIt) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadUrl(track.uri);
                            } else {
                                final String url = track.uri;
                                intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", url);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: // Cancel download

                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the track at this position and log the same event.
                case 14:

                    playTrack(position);
                    {
                        String label = getEventLabel();
                        String event = getString(R.string.Audio39470_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio39470");
                    }

                    break;

                case 15:

                    playTrack(position);
                    {
                        String label = getEventLabel();
                        String event = getString(R.string.Audio39470_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio39470");
                    }

                    break;

                // Pause and stop act only when the service is on this playlist and this position
                // is its current track.
                case 16: // Pause

                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }

                    break;

                case 17: // Stop

                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }

                    break;

                // For the current track of the active playlist the service seeks to 0 and the
                // cached progress is zeroed; for any other track only the cached progress is
                // zeroed, which needs the cache service. The list is redrawn only when something
                // changed.
                case 18: // Reset the playback position

                    boolean refresh = false;

                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                refresh = true;
                            }
                        }

                        if (refresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Deletes the cached file for the track, through the bound service or a DELETE
                // intent when it is not bound.
                case 19: // Delete the cached file

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(track.uri);
                            } else {
                                final String url = track.uri;
                                intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }

        return handled;
    }

    /**
     * Records the pending request, then applies it at once if storage permission is already
     * granted, or asks for it with askingType (1 to 3) as the request code, which
     * onRequestPermissionsResult picks up. When the platform suggests a rationale, a confirm
     * dialog comes first and declining it clears the pending request.
     */
    private void requestWritePermission(int askingType, int position) {
        pendingRequestType = askingType;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // The request code is the recorded type, read when the
                                            // button is pressed.
                                            ActivityCompat.requestPermissions(Audio39470.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            pendingRequestType = -1;
                                            pendingTrackPosition = -1;
                                            break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, askingType);
            }
        } else {
            // Permission already granted: the sound is set now and the pending request cleared; a
            // type other than 1 to 3 does nothing.
            switch (askingType) {
                case 1: setAsSound(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(position, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }

            pendingRequestType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * closing the dialog without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm. An empty result array
     * means the request was interrupted, and a denial likewise sets nothing. In every case,
     * including codes passed to the base class, the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50, which onActivityResult handles. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettings(int askingType, int position) {
        pendingRequestType = askingType;
        pendingTrackPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:" + getPackageName()));

                                startActivityForResult(writeSettingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Before API 23 writing system settings needs no runtime check and counts as allowed; from 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean permit = true;

        if (Build.VERSION.SDK_INT >= 23) permit = Settings.System.canWrite(this);

        return permit;
    }

    /**
     * Receives fetched metadata, clears the task and pending item, and posts the dialog switch to
     * the handler, which belongs to the thread that created the activity. Progress dialog 3 is
     * removed, so the next request builds a fresh one, and dialog 2 is shown with the new fields,
     * scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio39470.this.removeDialog(3);

                    Audio39470.this.updateTrackInfo(item, metadata);
                    Audio39470.this.trackInfoScrollY = 0;
                    Audio39470.this.showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label is chosen after the stream listener may already have
                    // recorded this URL in lastInvalidUrl.
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and, for real metadata, the stream status. Example:
     * item title "T" and song title "S" give "T", two line separators, then "S"; an empty song
     * title leaves "T". The status text has five lines: online or offline, listeners, peak,
     * maximum and bitrate. Artist, album and year are always emptied, so those sections stay
     * hidden.
     */
    private void updateTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Format the shoutcast text
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // Only real metadata gets here. Null and the StreamMetadata.empty() instance, compared
            // by identity, take the else branch.
            String lineSep = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A status of 0 is shown as offline, any other value as online.
            trackInfoShoutcast = getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + lineSep +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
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
     * False for a null URL and for the one stream recorded as giving no metadata; true for every
     * other URL.
     */
    private boolean isNewTrackInfo(String url) {
        return (url != null && !url.equals(lastInvalidUrl));
    }

    /**
     * Managed dialogs: the framework calls this once per id and keeps the dialog until
     * removeDialog, calling onPrepareDialog before each showing. Id 2 is the track-info dialog and
     * id 3 the indeterminate progress shown while fetching.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: // Track info

                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio39470.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio39470.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // Getting track info dialog

                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog so
                        // the next request prepares a new fetch; with no task running, the cancel
                        // does nothing more.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Audio39470.this.removeDialog(3);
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

    /**
     * Runs before every showing. For dialog 2 it copies the trackInfo fields into the view; for
     * dialog 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        String streamUrl;

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // Track info dialog

                // Prepare the dialog contents
                if (showingTrackInfo && trackInfoView != null) {
                    // Each section's heading, divider line and text are shown only when its field
                    // is non-empty and hidden otherwise; an empty title shows the
                    // track_has_no_title string instead.
                    TextView textView;
                    View divider;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    divider = trackInfoView.findViewById(R.id.artist_heading);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        divider = trackInfoView.findViewById(R.id.artist_line);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) divider.setVisibility(View.GONE);
                        divider = trackInfoView.findViewById(R.id.artist_line);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    divider = trackInfoView.findViewById(R.id.album_heading);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        divider = trackInfoView.findViewById(R.id.album_line);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) divider.setVisibility(View.GONE);
                        divider = trackInfoView.findViewById(R.id.album_line);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    divider = trackInfoView.findViewById(R.id.year_heading);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        divider = trackInfoView.findViewById(R.id.year_line);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) divider.setVisibility(View.GONE);
                        divider = trackInfoView.findViewById(R.id.year_line);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        divider = trackInfoView.findViewById(R.id.shoutcast_line);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) divider.setVisibility(View.GONE);
                        divider = trackInfoView.findViewById(R.id.shoutcast_line);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    divider = trackInfoView.findViewById(R.id.description_heading);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        divider = trackInfoView.findViewById(R.id.description_line);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll position is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the scroll position once the layout is done
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (divider != null) divider.setVisibility(View.GONE);
                        divider = trackInfoView.findViewById(R.id.description_line);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: // Getting track info dialog

                // Preparing dialog 3 is what starts the fetch. Streams use MetadataFetchTask,
                // assets use AssetInfoTask, other files use FileMetadataTask. Each stores itself
                // in infoTask so a cancel can stop it.
                final AudioItem track = pendingItem;
                if (track != null) {
                    // A live stream is fetched only if isNewTrackInfo allows it; a stream recorded
                    // as failing gets StreamMetadata.empty() instead, which updateTrackInfo
                    // handles like no metadata, so the dialog shows title and description only.
                    if (track.type.isLiveStream()) {
                        streamUrl = track.uri;
                        if (isNewTrackInfo(streamUrl)) {
                            pendingItem = track;
                            final TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata metadata) {
                                    // Remember the stream whose status page could not be read
                                    if (metadata == null) {
                                        lastInvalidUrl = track.uri;
                                    }

                                    showTrackInfo(track, metadata);
                                }
                            };

                            final MetadataFetchTask ti = new MetadataFetchTask(streamListener);
                            infoTask = ti;
                            ti.execute(new String[]{streamUrl});
                        } else {
                            showTrackInfo(track, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = track;
                        final TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                showTrackInfo(track, metadata);
                            }
                        };

                        // An asset is opened from the app's assets, prefixed with the playlist
                        // folder when that is non-empty. Example: folder "audio" and uri "a.mp3"
                        // open "audio/a.mp3".
                        if (track.isAsset()) {
                            final AssetInfoTask at = new AssetInfoTask(fileListener);
                            infoTask = at;
                            try {
                                String url = track.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                at.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio39470.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            final FileMetadataTask bt = new FileMetadataTask(fileListener);
                            infoTask = bt;
                            bt.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // Without a pending item nothing is fetched; the dialog is removed after this
                    // call returns and an error event is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio39470.this.removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If writing is
     * now allowed and a request is still pending, the flow continues with the storage permission
     * step; otherwise the pending request is dropped. The base class always gets the result as
     * well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // If we completed a write settings request, we can do the setting right here.
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackPosition != -1) {
                        requestWritePermission(pendingRequestType, pendingTrackPosition);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackPosition = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists and that the
     * position names an item; then refuses live streams and, on devices without telephony,
     * ringtones; otherwise hands item, playlist folder and sound type to SetRingtoneService. A
     * pending position of -1 fails isValidIndex and shows the could-not-get-item toast.
     */
    private void setAsSound(int trackPosition, int soundType) {
        final String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            Playlist playlist = this.playlist;

            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (! isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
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
     * Builds the text shared for a track. With a title, the non-empty artist, album and year
     * follow in parentheses, separated by commas: title "T", artist "A" and year "Y" give "T (A,
     * Y)". A remote track appends a space and its URI. Without a title the URI alone is used. The
     * result is always formatted through R.string.listening_to, even for an empty text or a null
     * track.
     */
    private String buildShareText(AudioItem track) {
        String sharedText = "";

        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String series = track.artist;
                String arc = track.album;
                String speaker = track.year;
                boolean hasSeries = (series != null && series.length() > 0);
                boolean hasArc = (arc != null && arc.length() > 0);
                boolean hasSpeaker = (speaker != null && speaker.length() > 0);
                String parens = "";
                if (hasSeries || hasArc || hasSpeaker) {
                    parens = trackTitle + " (";
                    if (hasSeries) {
                        parens += series;
                        if (hasArc) parens += ", " + arc;
                        if (hasSpeaker) parens += ", " + speaker;
                    } else if (hasArc) {
                        parens += arc;
                        if (hasSpeaker) parens += ", " + speaker;
                    } else if (hasSpeaker) {
                        parens += speaker;
                    }
                    parens += ")";

                    sharedText = parens;
                } else {
                    sharedText = trackTitle;
                }
                if (track.isRemote()) {
                    if (sharedText.length() > 0) sharedText += " ";
                    sharedText += track.uri;
                }
            } else {
                String desc = track.uri;
                if (desc != null && desc.length() > 0) {
                    desc = track.uri;
                    sharedText = desc;
                }
            }
        }

        sharedText = getString(R.string.listening_to, sharedText);
        return sharedText;
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();

        // Play hands the service the activity's playlist and plays its current index, or 0 with no
        // playlist, whether or not the service was on this playlist before.
        if (id == R.id.play) {
            if (audioService != null) {
                // Start the service
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                {
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                {
                    String label = getEventLabel();
                    String event = getString(R.string.Audio39470_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39470");
                }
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
            // Previous and next go to the service only when it is on this playlist; otherwise they
            // just move the local selection and redraw the list, and nothing starts playing.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
            // confirming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    // Shows the refresh progress now, or as soon as the menu item exists
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // onCreateOptionsMenu applies this deferred request once the refresh item exists.
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the progress if the item exists and always clears any deferred request.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings seek bar, times, status text and play/pause buttons in line with the service. The
     * seek bar is looked up on every call because onStop clears it.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Without a service on this playlist the controls show the idle state: disabled seek
            // bar at 0, play button, 0:00 for both times and the no_track status; the list is
            // redrawn to match.
            if (audioService == null || ! isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                showTimeIndicator();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The status becomes the now-playing text only when titleView is null, statusText
                // is null, or it equals the no_track string, so a status set by a broadcast, such
                // as an error message, is otherwise kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setStatusText(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                // -1 from the service means no position; bar and label show 0.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTime(TimeFormatter.format(totalTime));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // While playing, progressUpdater is scheduled one second ahead and then keeps
                    // rescheduling itself.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is set again on each call. A user drag seeks the service only while it
            // is on this playlist; the time label follows the drag whenever a service exists.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the playlist from its JSON file, sending the maximum age with the
     * intent. The outcome arrives as PLAYLIST_LOADED, as PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist, or as ERROR.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent;

        intent = new Intent(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39470.PlaylistManager.action.LOAD",
                null,
                this,
                Audio39470_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39470_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static current-playlist slot just before the service is started.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39470.PlaylistManager.action.SAVE",
                null,
                this,
                Audio39470_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39470_playlist.json");

        Audio39470_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Play is hidden and pause shown only when the service reports playing and it is on this
     * playlist; in every other case the reverse.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying;

        playing = playing && isPlaylistActive();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL, or any unexpected mode, sets the shuffle drawable with the inactive accent tint;
     * SHUFFLE keeps the drawable and switches to toolbarColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button;

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unexpected modes get the repeat drawable in the accent tint, ONE_TRACK the
     * repeat-one drawable in toolbarColor, ALL_TRACKS the repeat drawable in toolbarColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iconView;

        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            switch (mode) {
                default:
                case OFF:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter replaces this one, so ALL_TRACKS ends up tinted with
                    // toolbarColor.
                    iconView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iconView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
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

    // Updates the seek bar and the current time every second while playing
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling when the service reference is gone, when onStop has cleared
            // seekBar, or when playback is no longer playing; updatePlaybackUi starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        // A position of -1 is passed to setProgress as it is, while the label
                        // shows 0:00.
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Both time setters look their view up on first use and keep it.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    // Audio controls
    private AudioService audioService;

    // Title
    private TextView titleView;

    // Progress
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared in onStop and looked up again by updatePlaybackUi or resetProgress; progressUpdater
     * does nothing while it is null.
     */
    private SeekBar seekBar;

    // Buttons
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips titleBlinkVisible and shows or hides the current time to match;
            // showTimeIndicator stops the timer and leaves the time visible. Nothing happens until
            // setCurrentTime has cached the view.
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

    // Currently playing item
    int trackIndex = -1;

    // Audio service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder, whose serviceRef supplies the
            // AudioService instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            updatePlaybackUi();

            // A service paused on this playlist makes the current time blink.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            // Reconciles playlists: a service with no playlist or an empty one is given the
            // activity's; a service already holding the same playlist has its instance adopted by
            // the activity and the adapter, so both work on one object.
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }

                // Same autoplay rule as refreshPlaylistView: play only if stopped, or paused on
                // another playlist; the request is cleared either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons are set from the stored modes after every connection.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect it stores the cache service, calls mergeAndDelete with the shared
     * "audio_cache.dat" name, then sets this screen's "Audio39470_cache.dat" as the service's
     * current file. Disconnecting clears the flag and cacheMonitor but keeps audioCacheService.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheServiceBound = true;

            audioCacheService.mergeAndDelete("audio_cache.dat");

            audioCacheService.setCurrentFile("Audio39470_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * True only with a bound cache service, a non-empty argument and an existing file at the path
     * the cache service gives for it.
     */
    private boolean hasCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /*============================================================================
     * Broadcast receivers
     *============================================================================*/

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is on this playlist, so playback started
         * elsewhere does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String stateString;

                stateString = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for anything
                // else, including a missing extra.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

                switch (playbackState) {
                    // Stopped: bar and time reset, play button back, blinking stopped, and any
                    // status other than no_track blanked.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showTimeIndicator();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;

                    // Playing: full refresh, pause button and a steady time display.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showTimeIndicator();
                        break;

                    // Paused: play button and a blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;

                    // Preparing: shows the now-playing text and the pause button, and resets bar
                    // and time to 0 for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeIndicator();

                        // Reset the progress bar position
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position;

                    // A missing SEEK_POSITION extra is taken as 0.
                    position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped and a status other than no_track is showing, matching the Stopped case
                // above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setStatusText(nowPlayingText);
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                // An error message replaces the status text; a missing message leaves it
                // unchanged.
                String message = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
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
     * Looks the seek bar up again if onStop cleared it, then zeroes bar and time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the playlist manager's results to this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            PlaylistStatus managerStatus;

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: the service counts as on this playlist
                // when its list is null or matches the old playlist. With no service it is false.
                boolean isActivePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio39470_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergePlaylist carries the service's current track and state into the new
                    // list; then list and icons are refreshed and the merged playlist is saved
                    // back.
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    // Only a service that was on this playlist is switched to the new instance.
                    if (isActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // Resumes blinking if the service is paused on this playlist.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist has to be expanded from the resources
                expandPlaylist();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without the save, since the expand request already
                // set SAVE_AFTER_EXPANDING; the refresh progress is hidden even when no playlist
                // came back.
                boolean isActivePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio39470_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshing();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39470.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39470.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS names a PlaylistStatus; only ERROR_EXPANDING has a visible effect, hiding
                // the refresh progress.
                status = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (status != null) {
                    managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;

                        case ERROR_LOADING:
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

    // Carries the playback state of the service's playlist over to the given playlist
    private void mergePlaylist(Playlist playlist) {
        // Example: the service's list has current index 4, but its current item sits at index 2 of
        // the new list; the item check fails, indexOf finds 2, and the new list's current index
        // becomes 2. If the lists are isEqualTo, only the player state is copied. A service on
        // another playlist makes the method return untouched; otherwise the service ends up
        // holding the given playlist with start position 0.
        Playlist activePlaylist;
        int trackIndex;

        if (audioService != null && playlist != null) {
            activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkState();
                // isEqualTo compares with the field this.playlist; both callers pass that field,
                // so it is the same object as the argument.
                if (!activePlaylist.isEqualTo(this.playlist)) {
                    if (!activePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    trackIndex = activePlaylist.getCurrentIndex();
                    // The service list's current index is reused only if it still points at the
                    // service's current item; otherwise the item is searched with indexOf, then by
                    // URI. A service with no current item gives -1, which isValidIndex rejects.
                    if (trackIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            trackIndex = playlist.indexOf(track);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(track.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }

                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Stops blinking and leaves the current time visible; both need the view already cached by
     * setCurrentTime.
     */
    private void showTimeIndicator() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text is stored even when no title view exists, so it can still be saved and restored.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /*============================================================================
     * Tasks
     *============================================================================*/

    final class ArtworkSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from the worker thread without a null check.
         */
        Audio39470 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * doInBackground always returns a Boolean; when it is true and the task was not cancelled,
         * the list is redrawn.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = (Boolean) result;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * For each playlist track with a cache entry, reconciles the entry with CacheSettings and
         * the service. Cached entries are marked not saved when isCacheEnabled is off or the file
         * is missing; DOWNLOADED entries become saved when the file exists and caching is on, else
         * go back to NONE. Cancellation is checked before each track, and any change sets updated.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepArtworkInMemory = CacheSettings.isCacheEnabled();
                boolean keepArtworkStored = CacheSettings.isAutoDownloadEnabled();
                boolean isActivePlaylist = false;
                boolean isCurrentTrack = false;
                if (activity.audioService != null) {
                    isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is what isSameAs
                    // compares each track with.
                    AudioItem currentTrack = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int cnt = activity.playlist.size();
                    for (int i = 0; i < cnt; ++i) {
                        if (isCancelled()) break;

                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            isCurrentTrack = track.isSameAs(currentTrack);

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);

                                if (item.cached) {
                                    if (!keepArtworkInMemory || !activity.hasCachedFile(item.fileName)) {
                                        activity.audioCacheService.setSaved(url, false);
                                        updated = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepArtworkInMemory && activity.hasCachedFile(item.fileName)) {
                                            activity.audioCacheService.setSaved(url, true);
                                        } else {
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;

                                // QUEUED entries start downloading when isAutoDownloadEnabled is
                                // on and the track is downloadable and not live; PLAYING or
                                // STREAMING entries that are not the active current track become
                                // STOPPED.
                                if (keepArtworkStored && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadUrl(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isActivePlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The active current track gets STREAMING, PLAYING or PAUSED from the
                            // service, with or without a cache entry; in any other service state
                            // continue skips marking an update.
                            if (isActivePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                updated = true;
                            }
                        }
                    }
                } else {
                    // With no audio service, only the saved and downloaded reconciliation runs;
                    // playback states are left as they are.
                    int cnt = activity.playlist.size();
                    for (int i = 0; i < cnt; ++i) {
                        if (isCancelled()) break;

                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);

                                if (item.cached) {
                                    if (keepArtworkInMemory && activity.hasCachedFile(item.fileName)) {
                                    } else {
                                        activity.audioCacheService.setSaved(url, false);
                                        updated = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepArtworkInMemory && activity.hasCachedFile(item.fileName)) {
                                            activity.audioCacheService.setSaved(url, true);
                                        } else {
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }
            return new Boolean(updated);
        }

    }

}
