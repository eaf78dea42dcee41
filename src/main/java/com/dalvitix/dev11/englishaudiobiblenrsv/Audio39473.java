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
 * The activity itself is the click listener for every music control button and both track
 * listeners of PlaylistAdapter, so row taps arrive in onTrackClick and long presses in
 * onCreateTrackContextMenu.
 */
public class Audio39473 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener
{
	/**
	 * Shows the playlist rows; its adapter is created on the first refreshList call and afterwards
	 * only re-pointed at a new playlist with setPlaylist.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The playlist this screen shows and edits. It is replaced whenever the PlaylistManager
	 * broadcasts a loaded or expanded list, and when the bound service already holds the same
	 * playlist, audioConnection adopts the service's instance so both sides share current index
	 * and order.
	 */
	private Playlist playlist;

    /**
     * True when the track resources have to be expanded by the PlaylistManager; it enables the
     * refresh menu action and the load and save round trips in onRestart and onStop, and it is
     * carried through recreation in the saved state bundle.
     */
    private boolean playlistExpandable;
    private MetadataLoader connectionState;

    private static boolean firstLaunch = true;

    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether a new now-playing text may replace the title, and onSaveInstanceState stores
     * it so onCreate can put the title back.
     */
    private String statusText;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int controlsColor;

    /**
     * serviceBound turns true only in the connection callback, while bindRequested is set as soon
     * as bindService is called, so onStart does not request a second bind while one is still in
     * flight. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioService audioService;

    /**
     * Set by cacheConnection when the cache service connects. Download, cancel, delete and
     * clear-progress actions call it directly when it is non-null and otherwise fall back to
     * starting the service with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Passed to AudioLabels.getLabel to build the fallback share text when neither the service nor
     * the playlist produced any.
     */
    int currentTrackIndex = -1;
    /**
     * Together with pendingPermissionType, remembers a pending set-as-sound request across the
     * explanation dialog, the system write-settings screen and the permission callback. As the
     * callers pass them, this field holds the menu group (1 ringtone, 2 notification, 3 alarm) and
     * the type field holds the list position; -1 in both means nothing is pending.
     */
    private int pendingPermissionTrack = -1;

    private boolean ringtoneEnabled = false;    // Whether or not to enable "Set as Ringtone" menu item
    /**
     * Like ringtoneEnabled, each flag gates both its entry in onCreateTrackContextMenu and its
     * handler in onContextItemSelected, so a flag must be true for that action to appear and to
     * run.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Each receiver is created and registered with the local broadcast manager in onStart only
     * while its field is null, and onStop unregisters it and nulls the field, so at most one
     * instance of each is registered at a time.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Captured in onCreateOptionsMenu only when the refresh action is wanted. While it is null,
     * startRefreshAnimation can only set startProgressWhenReady, and the spinner starts when the
     * menu is next created.
     */
    private MenuItem refreshMenuItem;
    /**
     * Both flags are written to and read back from the saved state bundle, so a pending spinner
     * and the refresh action survive a rotation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private boolean retainingConfig;     // True if we're in the process of recreating due to a configuration change

    /**
     * When true, onCreateOptionsMenu shows the share item as an always-visible action; when false
     * it removes the item from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on every blinker tick; the next tick shows the current time label when it is true
     * and hides it otherwise, which makes the time flash while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Built by the default constructor on the thread that creates the activity, the main thread,
     * so task callbacks post their dialog and toast work through it.
     */
    private final Handler handler = new Handler();

    private CacheSyncTask cacheSyncTask;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * refreshList and audioConnection first has both a playlist and a service consumes it and
     * resets it to -1, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the list position of a pending set-as-sound request; see pendingPermissionTrack.
     */
    private int pendingPermissionType = -1;
    /**
     * When set, track 0 starts once both a playlist and the service are available. onCreate clears
     * it, and refreshList and audioConnection reset it after acting on it.
     */
    private boolean autoPlayPending;
	@Override
    protected final boolean isAdEnabled()
	{
        // Asks the shared static banner helper, with the placement key "none", whether ads are
        // enabled for this screen.
        return bannerHelper.isEnabled(this, "none");
	}
	@Override public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override protected final String getActivityTitle()
    {
        return getString(R.string.Audio39473_activity_title);
    }
    @Override
    protected final void setContentLayout() { setContentView(R.layout.audio_main); }

	/**
	 * Static, so a single helper instance is shared by every instance of this activity.
	 */
	@SuppressWarnings("FieldCanBeLocal") private static AndromoActivity.ActivityHelper bannerHelper = new AndromoActivity.ActivityHelper();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Kept in a field because onStart and onStop register and unregister all three receivers
		// on this same manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39473_activity_title);

        // Find view stubs and inflate them if needed
        ViewStub vs1 = (ViewStub) findViewById(R.id.music_controls);
        if (vs1 != null)
        {
            vs1.setLayoutResource(R.layout.music_controls);
            vs1.setInflatedId(-1);
            // Passing -1 as the inflated id leaves the inflated root with the id it has in its own
            // layout, since ViewStub only overrides the id when one is set.
            View inflated1 = vs1.inflate();
            if (inflated1 == null)
            {
                vs1.setVisibility(View.GONE);
            }
        }

        // Music control buttons
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // All six control buttons route to onClick, which tells them apart by view id; a
            // button missing from the layout simply gets no listener.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton backButton = (ImageButton) findViewById(R.id.prev);
        if (backButton != null)
        {
            backButton.setOnClickListener(this);
        }

        ImageButton forwardButton = (ImageButton) findViewById(R.id.next);
        if (forwardButton != null)
        {
            forwardButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Improves performance if you know changes in content do not change the layout size of the list
        recyclerView.setHasFixedSize(true);

        // The layout manager is kept in a field because savePlaylistPosition reads the first fully
        // visible row from it and refreshList scrolls it back to the saved row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get state
        boolean activateSaved = false;
        // A non-null saved bundle means recreation, for example after rotation. The track info
        // state, title text and refresh flags come back from it, and a saved track-info item means
        // a metadata fetch was under way when the old instance went away.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // activateSaved records that a fetch was in progress; together with showingTrackInfo
            // it lowers the playlist age limit passed to loadPlaylist further down.
            activateSaved = trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
            {
                // Put back at once so the title survives recreation; setTrackTitle also writes
                // statusText, keeping the field and the view in step.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, not on recreation, so a rotation does not
        // replay the auto-play request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here, so on this path only the AutoPlayTrack extra can trigger automatic
        // playback.
        autoPlayPending = false;

        // Get track list
        if (!Audio39473_PlaylistManager.isLoadingOrExpanding(this))
        {
            // When the PlaylistManager is neither loading nor expanding, the playlist is set up
            // now: expandable resources go through a load from the saved file, while plain
            // resources are turned into a playlist directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39473_track_types, R.array.Audio39473_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // The normal age limit is PLAYLIST_CACHE_LIFETIME_MS, 86,400,000 ms or 24 hours.
                // If the track info dialog was showing or being fetched, the limit passed to
                // loadPlaylist drops to 0.
                long maxPlaylistAgeMillis = PLAYLIST_CACHE_LIFETIME_MS;
                if (showingTrackInfo || activateSaved)
                {
                    maxPlaylistAgeMillis = 0;
                }
                loadPlaylist(maxPlaylistAgeMillis);
            }
            else
            {
                // Builds the playlist synchronously from the four parallel string arrays, applying
                // the stored shuffle and repeat preferences and recording this class as the owner.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audio39473/playlist_342287_214224_39473";
                pe = pe.addTracks(this, R.array.Audio39473_track_files,
                                R.array.Audio39473_track_titles,
                                R.array.Audio39473_track_descriptions,
                                R.array.Audio39473_track_types);
                pe.loadMode = Playlist.LoadMode.AUTOMATIC;

                pe.shuffleMode = getPlaylistMode();

                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();

                playlist = pe.build();

                // With the playlist ready, this creates the adapter, restores the saved scroll row
                // and, once the service is bound, handles auto-play.
                refreshList();
            }
        }
        else
        {
            // A load or expansion is already running, for example one started before a
            // configuration change. The playlist field stays null until the manager's broadcast
            // arrives; on a fresh start the expandable flags are recomputed, while after
            // recreation the saved values stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39473_track_types, R.array.Audio39473_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio39473_PlaylistManager.isExpanding(this))
            {
                // The options menu may not exist yet; in that case startRefreshAnimation only
                // records that the spinner should start once the menu is created.
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColors to take the text color from the toolbar theme instead of an
        // explicit value.
        applyColors(-1);
    }

    /**
     * Works out primaryColor, from the toolbar theme when newTextColor is -1 and from the argument
     * otherwise, then derives secondaryColor from the theme and that primary color. Play, pause,
     * previous, next, the title and both time labels take the primary color, while the shuffle and
     * repeat indicators take the secondary one. If the theme has no toolbar_theme attribute,
     * primaryColor keeps its current value and secondaryColor equals it.
     */
    private void applyColors(int newTextColor)
    {
        // Get primary theme color from attributes
        if (newTextColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                int styleBasicColor = ThemeUtils.getThemeColor(this, toolbarTheme);
                primaryColor = ThemeUtils.getTextColor(styleBasicColor);
            }
        }
        else
        {
            primaryColor = newTextColor;
        }

        // Get secondary theme color
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            int styleBasicColor = ThemeUtils.getThemeColor(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryTextColor(styleBasicColor, primaryColor);
        }

        // Apply primary color to child views
        ImageView view1 = (ImageView) findViewById(R.id.play);
        if (view1 != null)
        {
            view1.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView view2 = (ImageView) findViewById(R.id.pause);
        if (view2 != null)
        {
            view2.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView view3 = (TextView) findViewById(R.id.track_title);
        if (view3 != null)
        {
            view3.setTextColor(primaryColor);
        }
        TextView view4 = (TextView) findViewById(R.id.time_current);
        if (view4 != null)
        {
            view4.setTextColor(primaryColor);
        }
        ImageView view5 = (ImageView) findViewById(R.id.prev);
        if (view5 != null)
        {
            view5.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView view6 = (ImageView) findViewById(R.id.next);
        if (view6 != null)
        {
            view6.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Apply secondary color to child views
        ImageView view7 = (ImageView) findViewById(R.id.indicator_shuffle);
        // The indicators are recolored again by updateShuffleIndicator and updateRepeatIndicator,
        // which switch to the primary color when shuffle or repeat is on.
        if (view7 != null)
        {
            view7.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView view8 = (ImageView) findViewById(R.id.indicator_repeat);
        if (view8 != null)
        {
            view8.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView view9 = (TextView) findViewById(R.id.time_total);
        if (view9 != null)
        {
            view9.setTextColor(primaryColor);
        }
    }
    /**
     * Called with theme colors: a background of -1 leaves the controls' background as it is, and
     * the text color goes on to applyColors, where -1 likewise means the theme's own text color.
     */
    @Override
    protected final void applyThemeColors(int newBackColor, int newTextColor)
    {
        if (newBackColor != -1)
        {
            // Apply background color
            controlsColor = newBackColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(controlsColor);
            }
        }
        applyColors(newTextColor);
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the three local receivers, the mirror image of onStop,
     * then redraws the playback controls with whatever service state is already known.
     */
    @Override
	protected void onStart()
    {
        super.onStart();

        // Cache user preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Start AudioService
        if (!serviceBound && !bindRequested)
        {
            // bindRequested is set before binding so that a second onStart before the connection
            // arrives does not bind again. Binding with BIND_AUTO_CREATE creates the service if
            // needed but does not deliver this START intent to onStartCommand.
            bindRequested = true;
            Intent startIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this,
                                                AudioService.class);
            startIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with a plain intent; cacheBound only becomes true once
        // cacheConnection reports the connection.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register BroadcastReceivers
        if (audioReceiver == null)
        {
            // Filter for the audio service's state, now-playing text, position, track and error
            // broadcasts; AudioServiceReceiver drops all of them unless the service is playing
            // this screen's playlist.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        // Filter for SetRingtoneService's success and error broadcasts, which follow a
        // set-as-sound request started by setTrackAsSound.
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Filter for every result the PlaylistManager broadcasts for this screen: loaded, not
        // loaded, saved, expanded and error.
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39473.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39473.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39473.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // While audioService is still null this shows the idle state (no_track title, 0:00, play
        // button); audioConnection calls it again once the service is bound.
        updatePlaybackUi();
	}

    /**
     * Coming back from the stopped state, an expandable playlist is brought up to date with what
     * the PlaylistManager did meanwhile: status EXPANDED starts a new expansion, and status SAVED
     * loads the saved file with the 24-hour age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            // Any other status, such as a load or error, leaves the current playlist untouched.
            PlaylistStatus playlistStatus = Audio39473_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_CACHE_LIFETIME_MS);
            }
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
	 * Each pause stores the first fully visible row, the player state and the current track index
	 * in the activity's private preferences, then clears retainingConfig.
	 */
	@Override
	protected void onPause()
    {
        super.onPause();

		// Save state
        savePlaylistPosition();

        retainingConfig = false;
	}

    @Override
    public final void reloadAds()
    {
        super.reloadAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Undoes onStart and saves state: an expandable playlist is saved unless the manager is
	 * already saving or expanding, any cache sync is cancelled, both services are unbound, all
	 * receivers are unregistered, cached views are forgotten and the refresh spinner stops.
	 */
	@Override
	protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // No save is started while the manager reports that it is already saving or expanding.
            if (!Audio39473_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Cancelling with true also interrupts a task that is already running in the background;
        // its loop checks isCancelled on every item.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again from scratch.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // cacheBound is cleared even if no bind had completed, so the next onStart binds the cache
        // service again.
        if (cacheBound)
            unbindService(cacheConnection);
        cacheBound = false;

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The title view and seek bar are looked up afresh later; setTrackTitle and
        // updatePlaybackUi find them again by id when their fields are null.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
	}

    /**
     * Cancels a running metadata task, drops the item and service references and stops the blink
     * timer before the base class finishes destruction.
     */
    @Override
	protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        blinker.stop();
        super.onDestroy();
	}
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called before the Activity is destroyed because of a configuration change
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key onCreate reads from the bundle is written here under the same constant, so a new
     * key has to be added in both places. The scroll offset is only written while the info dialog
     * is showing; a restore without it reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Left out when null; onCreate then gets null back, which it treats as no fetch in
        // progress.
        if (trackInfoItem != null)
        {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read from the dialog's view so the description reopens at the
        // same place after rotation.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null)
                {
                    trackInfoScrollY = scrollview.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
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
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * All restoring happens in onCreate; this only calls through to the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Starts the PlaylistManager's EXPAND action on the application context, passing the resource
     * ids of the four track arrays rather than their contents, together with the playlist file
     * name, and asks it to save after expanding. The PLAYLIST_EXPANDED broadcast later delivers
     * the result through getCurrentPlaylist.
     */
    private void expandPlaylist()
    {
        // Set up an intent for a PlaylistManager service
        Intent loadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39473.PlaylistManager.action.EXPAND",
                                                null, this.getApplicationContext(),
                                                Audio39473_PlaylistManager.class);
        // This builder gets path and modes but no tracks; its playlist is installed as the
        // manager's current playlist before the service starts.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio39473/playlist_342287_214224_39473";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Playlist newPlaylist = pe.build();
        Audio39473_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // Add extras
        loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
                                R.array.Audio39473_track_files);
        loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
                                R.array.Audio39473_track_titles);
        loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                R.array.Audio39473_track_descriptions);
        loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                R.array.Audio39473_track_types);
        // Same file name as loadPlaylist and savePlaylist, so the expanded playlist is saved where
        // the next load will look for it.
        loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        // The spinner runs until the manager broadcasts PLAYLIST_EXPANDED or ERROR_EXPANDING, or
        // until onStop stops it.
        startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist, restores the saved scroll row and then starts any
     * pending auto-play. Auto-play happens here only once audioService is bound; before that,
     * audioConnection handles it.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // Set up the adapter
        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as context and as both track
            // listeners.
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this,
                                                                            this, playlist,
                                                                            R.layout.audio_list_row_audio39473);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            // Later calls keep the adapter and hand it the new playlist instead of creating
            // another one.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        // Uses the activity's own preferences file, the same one savePlaylistPosition writes, not
        // the shared file from getPrefs.
        if (prefs != null)
        {
            // use a default value
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            // Falls back to row 0; for example a saved index of 12 scrolls row 12 into view.
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                // An explicit track from the intent takes priority over autoPlayPending. It plays
                // only if the service is stopped, or paused on a different playlist, so a paused
                // track of this playlist is not replaced; the request is dropped either way.
                if (autoPlayTrack >= 0)
                {
                    boolean playlistLoaded;
                    playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending)
                {
                    // Same rule as above, but starting from track 0.
                    boolean playlistLoaded;
                    playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded))
                    {
                        playTrack(0);
                    }
                }
                // Cleared only inside the service check, so a pending request survives until the
                // service is bound.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions are ignored; a valid tap plays that row and logs a Play analytics event
     * for this screen.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio39473_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39473");
    }
    /**
     * Makes position current in this screen's playlist, hands the whole playlist to the service
     * and starts playback with an intent carrying the index. Nothing is sent when the adapter has
     * no item at position or the service is not yet bound; in those cases only the local current
     * index changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter rather than the playlist, so a position outside what
        // the adapter shows ends the method here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem stream = adapter != null ? (AudioItem) adapter.getItem(position):
                                                            null;
        if (stream == null)
        {
            return;
        }
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent startAudioIntent = new Intent(audioService.getPlayAction(), null,
                                                            Audio39473.this, audioService.getClass());
            startAudioIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
            startService(startAudioIntent);

            // Clearing the cached title view makes the next updatePlaybackUi take the service's
            // now-playing text, because it replaces the title whenever titleView is null.
            titleView = null;

            // After a disconnect, serviceBound is false and the play intent is reused to bind
            // again; otherwise the controls are redrawn at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(startAudioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The shared preferences file named by PREFERENCES_KEY holds the shuffle and repeat modes,
     * while the scroll row and player state go to the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
    }
    /**
     * Applies the mode to the service and to this playlist, updates the indicator, stores the enum
     * name under PREF_REPEAT_MODE with a synchronous commit, and shows statusText as a toast when
     * it is non-empty. The options menu passes null, so a change made there is silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // The stored name is read back by getRepeatMode, which every later mode decision uses
        // first.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((statusText != null) && (statusText.length() > 0))
        {
            showToast(statusText);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, refreshes the
     * indicator, stores the mode under PREF_PLAYLIST_MODE and shows statusText as a toast when
     * non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        // Turning shuffle on reshuffles this playlist above; the service's list is reshuffled only
        // when hasSameOrder reports that its order differs from this playlist's.
        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean loadedPlaylist;
                if (playlist != null)
                {
                    loadedPlaylist = serviceList.hasSameOrder(playlist);
                }
                else
                {
                    loadedPlaylist = false;
                }
                if (!loadedPlaylist)
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save new shuffle state
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((statusText != null) && (statusText.length() > 0))
        {
            showToast(statusText);
        }
    }

    /**
     * The stored name wins, defaulting to OFF. A stored name that is not a RepeatMode constant
     * makes valueOf throw IllegalArgumentException. The playlist, then the service, then OFF are
     * consulted only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String strRepeat = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(strRepeat);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Same scheme as getRepeatMode: the stored name under PREF_PLAYLIST_MODE wins, SEQUENTIAL is
     * the default, and a name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String strRepeat = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(strRepeat);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

	/**
	 * Stores the first fully visible row and, when a playlist exists, the name of its player state
	 * and its current index, all in one synchronous commit. refreshList reads the row back to
	 * restore the scroll position.
	 */
	private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1)
            {
                currentIndex = 0;
            }

            // We need an editor object to make changes
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, currentIndex);
                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_PLAYER_CURRENT_TRACK,
                                          playlist.getCurrentIndex());
                    }

                    // Commit our changes
                    editor.commit();
                }
            }
        }
    }


    /**
     * Shows share as an always-visible action, and keeps the refresh item only while
     * needRefreshAction is set, capturing it in refreshMenuItem. If an expansion began before the
     * menu existed, the deferred spinner starts here.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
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

        // Without the refresh action, refreshMenuItem stays null and spinner requests are only
        // recorded in startProgressWhenReady.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.createOptionsMenu(inflater, menu);
	}

    /**
     * Runs before each menu display, so the checked shuffle and repeat sub-items always reflect
     * the stored preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Initialize shuffle items
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                // Anything other than SEQUENTIAL checks shuffle_mode_on.
                MenuItem subMenuItem = shuffleSubMenu.findItem(
                                                getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                                                    R.id.shuffle_mode_off :
                                                                    R.id.shuffle_mode_on);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Initialize repeat items
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subMenuId = R.id.repeat_mode_off;
                // For example a stored ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks
                // repeat_mode_all, and OFF keeps repeat_mode_off.
                switch (repeatMode)
                {
                    case ONE_TRACK: subMenuId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: subMenuId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem subMenuItem = repeatSubMenu.findItem(subMenuId);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Handled items return true; everything else goes to the base class, which includes the two
	 * shuffle choices because they do not set itemSelected, and the repeat choices when there is
	 * no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean itemSelected = false;
        switch (item.getItemId())
        {
            // Always answers with the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemSelected = true;
            }
            break;

            // The scroll row is saved first because refreshList, run when the PLAYLIST_EXPANDED
            // broadcast arrives, scrolls back to the saved row.
            case R.id.refresh:
            {
                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio39473_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39473");
                Analytics.trackEvent("Audio", "Refresh", null);
                itemSelected = true;
            }
            break;

            // Asks the service to stop with its stop action; without a bound service the item is
            // still reported as handled.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
                itemSelected = true;
            }
            break;

            // Share text comes from the service when it holds a track: the listening_to string
            // around its now-playing text, with the stream URI appended for remote items.
            // Otherwise it comes from this playlist's current item through buildShareText, and as
            // a last resort from AudioLabels.
            case R.id.share:
            {
                String socialPost = "";

                // For example a remote item with now-playing text T and URI U yields the
                // listening_to text for T, a space, then U.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0))
                    {
                        // The no_track placeholder is turned into an empty text so it is not
                        // shared as if it were a real track.
                        String noTrackString = getString(R.string.no_track);
                        if (!nowPlayingText.equals(noTrackString))
                        {
                            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                        }
                        else
                        {
                            nowPlayingText = "";
                        }
                    }
                    else
                    {
                        nowPlayingText = "";
                    }
                    // A remote item gets its URI appended even when no now-playing text survived,
                    // in which case the URI is shared alone.
                    AudioItem streaminfo = audioService.getCurrentItem();
                    if (streaminfo != null)
                    {
                        if (streaminfo.isRemote())
                        {
                            if (nowPlayingText.length() > 0)
                            {
                                nowPlayingText += " ";
                            }
                            nowPlayingText = nowPlayingText + streaminfo.uri;
                        }
                    }
                    socialPost = nowPlayingText;
                }
                else if (playlist != null)
                {
                    // -1 means the playlist has no current track, so the share text stays empty
                    // here.
                    int trackPos = playlist.getCurrentIndex();
                    if (trackPos != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        socialPost = buildShareText(audioItem);
                    }
                }

                // Fallback label when every source above produced nothing.
                if (socialPost.length() == 0)
                {
                    socialPost = getString(R.string.listening_to, AudioLabels.getLabel(this, currentTrackIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, socialPost);
                startActivity(sendIntent);
                itemSelected = true;
            }
            break;

            // Repeat choices are applied only while a playlist exists.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    itemSelected = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    itemSelected = true;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    itemSelected = true;
                }
            }
            break;

            // Shuffle choices apply even without a playlist, since setPlaylistMode also updates
            // the service, the indicator and the stored preference.
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            default:
                break;
        }
        if (itemSelected)
        {
            return true;
        }
		return super.onOptionsItemSelected(item);
	}

    /**
     * True only when the service is bound, a playlist exists and isSamePlaylist matches the
     * service's playlist. Most controls and AudioServiceReceiver depend on this check.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService != null)
        {
            if (playlist != null)
            {
                return playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return false;
    }

    /**
     * Builds the long-press menu for one row. Each item's id is the row position and its group id
     * names the action (6 info, 4 share, 1 ringtone, 2 notification, 3 alarm), which
     * onContextItemSelected decodes. A position outside the playlist gets no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs isPhoneCapable, so devices that report no phone
                // type do not see it.
                if (ringtoneEnabled)
                {
                    if (isPhoneCapable())
                    {
                        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                // The notification and alarm entries need only their flags, since they do not
                // depend on telephony.
                if (notificationEnabled)
                {
                    menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }
    /**
     * The item id carries the list position and the group id selects the action. Groups 11–19 are
     * not added by onCreateTrackContextMenu but follow the same convention.
     */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        // A -1 id carries no row position, so such items go straight to the base class.
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                // Stores the item and opens the progress dialog; onPrepareDialog for that dialog
                // starts the metadata fetch itself.
                case 6:
                { // "Track Info"
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;

                // Builds a plain-text send intent for the row's item and opens the chooser; a
                // missing item or playlist only produces an error toast.
                case 4:
                { // "Share"
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String nowPlayingText = buildShareText(audioItem);
                                if (nowPlayingText.length() == 0)
                                {
                                    nowPlayingText = getString(R.string.listening_to,
                                                                AudioLabels.getLabel(this, currentTrackIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                                            Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                }
                break;

                // Sound actions need two grants: write settings first, then external storage.
                case 1:
                { // "Set as Ringtone"
                    if (ringtoneEnabled)
                    {
                        // When writing settings is already allowed, the storage step runs at once;
                        // otherwise the user is sent to the system screen and onActivityResult
                        // resumes with the storage step.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, position);
                        }
                        else
                        {
                            requestWriteSettings(1, position);
                        }
                    }
                }
                break;

                case 2:
                { // "Set as Notification Sound"
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettings(2, position);
                        }
                    }
                }
                break;

                case 3:
                { // "Set as Alarm Sound"
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettings(3, position);
                        }
                    }
                }
                break;

                // Download and play: builds a PLAY intent for AudioService with the index, player
                // type, playlist id, manager action prefix, title and a PendingIntent for
                // reloading the saved playlist, wraps it in a PendingIntent and hands it with the
                // item's URI to the cache service. Items that are not downloadable, and live
                // streams, are skipped.
                case 11:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable())
                            {
                                if (!audioItem.type.isLiveStream())
                                {
                                    // Extras do not count when Android matches PendingIntents, so
                                    // with flags 0 two requests with equal intents and equal
                                    // request codes would share one PendingIntent. Fresh codes
                                    // from IdGenerator keep each request separate.
                                    int requestCode = IdGenerator.next();
                                    Playlist currentPlaylist = playlist;
                                    String streamTitle = audioItem.title;
                                    Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
                                                            null, this, AudioService.class);
                                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
                                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                                    if (currentPlaylist != null)
                                    {
                                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                    }
                                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio39473_PlaylistManager.getActionPrefix());
                                    if ((streamTitle != null) && (!streamTitle.isEmpty()))
                                    {
                                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", streamTitle);
                                    }
                                    // The load intent is wrapped in its own PendingIntent under a
                                    // second fresh request code.
                                    Intent loadIntent = Audio39473_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILE);
                                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                                                            PendingIntent.getService(this, IdGenerator.next(),
                                                                loadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this,
                                                        requestCode, intent, 0);
                                    // Without a bound cache service, the same PendingIntent
                                    // travels in a DOWNLOAD intent with the AUTOPLAY extra set to
                                    // true.
                                    if (pendingIntent != null)
                                    {
                                        if (cacheService != null)
                                        {
                                            cacheService.download(audioItem.uri, false, true,
                                                pendingIntent);
                                        }
                                        else
                                        {
                                            Intent cacheIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                                                            null, this.getApplicationContext(),
                                                                            AudioCacheService.class);

                                            cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                                            cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(cacheIntent);
                                        }
                                        getEventName();
                                        getString(R.string.Audio39473_activity_title);
                                        Analytics.trackEvent("Audio", "Play", "Audio39473");
                                    }
                                    else
                                    {
                                        Toast.makeText(Audio39473.this,
                                            R.string.error_unable_to_start_audio_service,
                                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
                break;
                // Download without playing: same checks as above, asking the bound cache service
                // directly, or starting it with a DOWNLOAD intent whose AUTOPLAY extra is false.
                case 12:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable())
                            {
                                if (!audioItem.type.isLiveStream())
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.downloadUrl(audioItem.uri);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                                                            null, this.getApplicationContext(),
                                                                            AudioCacheService.class);

                                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
                // Cancelling needs a bound cache service; without one the item does nothing.
                case 13:
                { // Cancel
                    if (playlist != null && cacheService != null)
                    {
                        final AudioItem streamInfo = playlist.getItem(position);
                        if (streamInfo != null)
                        {
                            cacheService.cancelDownload(streamInfo.uri);
                        }
                    }
                }
                break;
                // Groups 14 and 15 both start playback of the row, the same as a tap.
                case 14:
                {
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio39473_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39473");
                }
                break;
                case 15:
                {
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio39473_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39473");
                }
                break;
                // Pausing acts only when the service holds this playlist and the row is its
                // current track; other rows are ignored.
                case 16:
                { // Pause
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(position))
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null,
                                        this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                // Stop follows the same rule as pause: only the service's current row of this
                // playlist is stopped.
                case 17:
                { // Stop
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(position))
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getStopAction(),
                                        null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                // Resets saved progress of the row to 0. For the service's current row of this
                // playlist the player also seeks to 0; for other rows only the cache progress
                // changes, which needs the cache service.
                case 18:
                { // Clear Progress
                    boolean handled = false;
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            handled = true;
                        }
                        else if (cacheService != null)
                        {
                            // This branch also covers the case where the service plays another
                            // playlist.
                            cacheService.setProgress(playlist.getUri(position), 0);
                            handled = true;
                        }
                        // The list is redrawn only when something was reset, so rows show the
                        // cleared progress.
                        if (handled)
                        {
                            // Prompt the UI to update
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Deletes the row's cached file through the bound cache service, or starts it with
                // a DELETE intent carrying the URI.
                case 19:
                { // Delete
                    if (playlist != null)
                    {
                        final AudioItem streamInfo = playlist.getItem(position);
                        if (streamInfo != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCached(streamInfo.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                                                                            null, this.getApplicationContext(),
                                                                            AudioCacheService.class);

                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", streamInfo.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group that reaches this point counts as handled, even when its checks
            // did nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets a sound once WRITE_EXTERNAL_STORAGE is granted. Callers pass the sound group (1
     * ringtone, 2 notification, 3 alarm) as track and the list position as type, and the group
     * doubles as the permission request code, so onRequestPermissionsResult knows which sound type
     * was asked for. Both are stored as pending first so the dialog and callback paths can finish
     * the job.
     */
    private void requestStoragePermission(int track, int type)
    {
        pendingPermissionTrack = track;
        pendingPermissionType = type;

        // Without the grant, the user either sees an explanation first, when Android says one is
        // due, or gets the system permission prompt straight away.
        if (ContextCompat.checkSelfPermission(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the permission is requested again
                // once the user confirms.
                String message = getString(R.string.file_save_permission_request);
                // OK requests the permission with the pending group as request code; Cancel, any
                // other button and dismissal all clear the pending pair.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE: { // Yes
                                ActivityCompat.requestPermissions(Audio39473.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionTrack);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE: { // Cancel
                                pendingPermissionTrack = -1;
                                pendingPermissionType = -1;
                            }
                            break;
                            default: { // Cancel
                                pendingPermissionTrack = -1;
                                pendingPermissionType = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionTrack = -1;
                        pendingPermissionType = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                  track);
            }
        }
        else
        {
            // Already granted: the group becomes a RingtoneManager type and the sound is set at
            // once. For example group 2 with position 5 sets row 5 as the notification sound. A
            // group outside 1 to 3 sets nothing.
            int mediaType;
            // Permission has already been granted
            switch (track)
            {
                case 1:
                {
                    mediaType = RingtoneManager.TYPE_RINGTONE;
                    setTrackAsSound(type, mediaType);
                }
                break;
                case 2:
                {
                    mediaType = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAsSound(type, mediaType);
                }
                break;
                case 3:
                {
                    mediaType = RingtoneManager.TYPE_ALARM;
                    setTrackAsSound(type, mediaType);
                }
                break;
            }
            // Cleared in every case, since nothing more is waiting.
            pendingPermissionTrack = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * backing out or touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
              DialogInterface.OnClickListener clickListener,
              DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                              .setNegativeButton(android.R.string.cancel, clickListener)  // Cancel button
                              .setOnCancelListener(cancelListener)
                              .create()
                              .show();
    }

    /**
     * Request codes 1 to 3 are the sound groups used by requestStoragePermission. A denial, or an
     * interrupted request with empty grantResults, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        int mediaType;
        switch (requestCode)
        {
            case 1:
            {
                mediaType = RingtoneManager.TYPE_RINGTONE;
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionType, mediaType);
                }
            }
            break;
            case 2:
            {
                mediaType = RingtoneManager.TYPE_NOTIFICATION;
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionType, mediaType);
                }
            }
            break;
            case 3:
            {
                mediaType = RingtoneManager.TYPE_ALARM;
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionType, mediaType);
                }
            }
            break;
            default:
            {
                super.onRequestPermissionsResult(requestCode,
                              permissions, grantResults);
            }
        }
        // The pending pair is cleared in every case, including request codes passed to the base
        // class.
        pendingPermissionTrack = -1;
        pendingPermissionType = -1;
    }

    /**
     * Explains why the permission is needed, then opens the system write-settings screen for this
     * package. The answer comes back in onActivityResult under
     * REQUEST_CODE_ANDROID_M_WRITE_SETTINGS while the pending pair is still set; cancelling or
     * dismissing clears the pair.
     */
    private void requestWriteSettings(final int track, final int type)
    {
        pendingPermissionTrack = track;
        pendingPermissionType = type;

        // Show an explanation to the user before opening the system settings
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    { // Yes
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package part must match this app's package for the settings screen
                        // to show its toggle.
                        intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                        startActivityForResult(intent, REQUEST_CODE_ANDROID_M_WRITE_SETTINGS);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    { // Cancel
                        pendingPermissionTrack = -1;
                        pendingPermissionType = -1;
                    }
                    break;
                    default:
                    { // Cancel
                        pendingPermissionTrack = -1;
                        pendingPermissionType = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionTrack = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Below API 23 there is no separate write-settings grant, so it reports true; from API 23 on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canSetRingtone = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this)) {
                canSetRingtone = false;
            }
        }
        return canSetRingtone;
    }

    /**
     * May be called from a metadata task's thread. The state fields are cleared at once, and all
     * dialog work is posted to the main-thread handler. StreamMetadata.empty() is compared by
     * reference, so only that exact instance counts as no result.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata result)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        Handler handler = this.handler;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if ((result != null) && (result != StreamMetadata.empty()))
                    {
                        // Joins dialog lines with the platform line separator.
                        String endl = System.getProperty("line.separator");

                        // With a song title from the metadata, the dialog title is the track
                        // title, a blank line, then the song title; for example "Track A" and
                        // "Song B" give Track A, an empty line, then Song B.
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle =
                                audioItem.title + endl + endl + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }
                        // Any non-zero status counts as online.
                        int statusLabelId = result.status != 0 ?
                            R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        // The stream section has five lines: online or offline status, current and
                        // unique listeners, peak, maximum, and bitrate, each formatted by its own
                        // string resource.
                        trackInfoShoutcast =
                            getString(statusLabelId) + endl +
                            getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + endl +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + endl +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + endl +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always set empty here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The label records whether this URI is the one whose last fetch failed: a
                    // successful fetch has already cleared lastBadHtml, while the shortcut for a
                    // known-bad live stream logs the invalid label.
                    if (isNewHtml(audioItem.uri))
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null URI or for the URI stored in lastBadHtml by the last failed fetch; true
     * otherwise.
     */
    private boolean isNewHtml(String url1)
    {
        return (url1 != null) && (!url1.equals(lastBadHtml));
    }

    /**
     * State behind the two dialogs. The text fields are filled by showTrackInfo, read by
     * onPrepareDialog and carried through recreation by onSaveInstanceState; trackInfoItem is the
     * item being fetched and trackInfoTask its running task.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Written from fetch callbacks that may run off the main thread and read on it, so the field
     * is volatile.
     */
    volatile String lastBadHtml;

    /**
     * Managed-dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate.
     */
    static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Each managed dialog is created once and reused by showDialog, which only reruns
     * onPrepareDialog, so content is filled there. removeDialog throws away the progress dialog,
     * so each request gets a new one and a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Build the one-time dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = dialogBuilder.create();
            }
            break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Backing out of the progress dialog cancels the fetch; when no task is stored,
                // for example because its callback already ran, nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
	}

    /**
     * For the info dialog, fills the title and shows each of the artist, album, year, stream and
     * description sections only when its text is non-empty, hiding heading, divider and text
     * together otherwise. For the progress dialog, starts the fetch that matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or missing title shows the track_has_no_title text.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    boolean newVisibility;

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.
                        findViewById(R.id.artist_text);
                    // The same visibility rule repeats for each section: heading, divider and text
                    // are shown or hidden together.
                    newVisibility = ((trackInfoArtist != null) && (trackInfoArtist.length() > 0));
                    if (newVisibility)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View titleHeading = trackInfoView.findViewById(R.id.album_heading);
                    View titleLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    newVisibility = ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0));
                    if (newVisibility)
                    {
                        if (titleHeading != null)
                        {
                            titleHeading.setVisibility(View.VISIBLE);
                        }
                        if (titleLine != null)
                        {
                            titleLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (titleHeading != null)
                        {
                            titleHeading.setVisibility(View.GONE);
                        }
                        if (titleLine != null)
                        {
                            titleLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    newVisibility = ((trackInfoYear != null) && (trackInfoYear.length() > 0));
                    if (newVisibility)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.
                        findViewById(R.id.shoutcast_text);
                    newVisibility = ((trackInfoShoutcast != null) &&
                                        (trackInfoShoutcast.length() > 0));
                    if (newVisibility)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    newVisibility = ((trackInfoDescription != null) && (trackInfoDescription.length() > 0));
                    if (newVisibility)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                // Scrolling is posted so it runs after the new text is laid out;
                                // the offset is the restored trackInfoScrollY, or 0 for a new
                                // dialog.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Set by the Track Info menu action or restored from the saved state bundle.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // A live-stream URI whose last fetch failed is not fetched again. It shows the
                    // dialog with StreamMetadata.empty() straight away, until a later success clears
                    // lastBadHtml.
                    if (isNewHtml(audioItem.uri))
                    {
                        trackInfoItem = audioItem;
                        // A null result marks the URI as bad and posts the error toast; a non-null
                        // result clears the mark and goes on to showTrackInfo.
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata result) {
                                if (result != null) {
                                lastBadHtml = null;
                                showTrackInfo(audioItem, result);
                                } else {
                                lastBadHtml = audioItem.uri;
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            String errorMessage = getString(R.string.metadata_error_unable_to_get_info);
                                            Toast.makeText(Audio39473.this, errorMessage + System.getProperty("line.separator") +
                                                    getString(R.string.metadata_no_information_available), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                }
                            }
                        };
                        // Stored in trackInfoTask so the dialog's cancel listener and onDestroy
                        // can cancel it.
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
                else
                {
                    // Files skip the bad-URI check, but a failed fetch still sets lastBadHtml,
                    // which the live-stream branch and the analytics label consult.
                    trackInfoItem = audioItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamMetadata result) {
                            if (result != null) {
                            lastBadHtml = null;
                            showTrackInfo(audioItem, result);
                            } else {
                            lastBadHtml = audioItem.uri;
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String errorMessage = getString(R.string.metadata_error_unable_to_get_info);
                                        Toast.makeText(Audio39473.this, errorMessage + System.getProperty("line.separator") +
                                                getString(R.string.metadata_no_information_available), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            }
                        }
                    };

                    // Asset items are opened from the app's assets, under the playlist folder when
                    // it is non-empty; for example folder "audio" and URI "a.mp3" open
                    // "audio/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String filename = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && (!"".equals(audioFolder))) {
                                filename = audioFolder + "/" + filename;
                            }
                            // openFd throws IOException for a missing asset and also for one
                            // stored compressed; the task then never runs and the error path below
                            // removes the dialog.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String errorMessage = getString(R.string.metadata_error_unable_to_get_info);
                                        Toast.makeText(Audio39473.this, errorMessage + System.getProperty("line.separator") +
                                                getString(R.string.metadata_no_information_available), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is read from its URI by a file metadata task.
                        FileMetadataTask task = new FileMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else
            {
                // With no item, the progress dialog is removed again and the error toast shown.
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String errorMessage = getString(R.string.metadata_error_unable_to_get_info);
                            Toast.makeText(Audio39473.this, errorMessage + System.getProperty("line.separator") +
                                getString(R.string.metadata_no_information_available), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Only the write-settings screen's result is handled, and its result code is ignored because
     * the grant is checked directly with canWriteSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_ANDROID_M_WRITE_SETTINGS:
            {
                // When granted and a request is pending, the flow continues with the storage
                // permission step; when denied, the pending pair is dropped.
                if (canWriteSettings())
                {
                    if ((pendingPermissionTrack != -1) && (pendingPermissionType != -1))
                    {
                        requestStoragePermission(pendingPermissionTrack, pendingPermissionType);
                    }
                }
                else
                {
                    pendingPermissionTrack = -1;
                    pendingPermissionType = -1;
                }
            }
            break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true if the device reports a phone type, or if no
     * TelephonyManager is available.
     */
    @SuppressWarnings("RedundantIfStatement")
	private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));

        if ((telephonyManager != null) &&
            telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Hands the item at position track, its playlist folder and the RingtoneManager type to
     * SetRingtoneService, whose result broadcasts go to SetRingtoneReceiver. It refuses with a
     * toast when external storage is not mounted, there is no playlist or item, the item is a live
     * stream, or a ringtone is asked for on a device without phone capability.
     */
    private void setTrackAsSound(int track, int mediaType)
    {
        // External storage has to be mounted, as checked through
        // Environment.getExternalStorageState.
        if (Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem;
                if (playlist.isValidIndex(track))
                {
                    audioItem = playlist.getItem(track);
                }
                else
                {
                    audioItem = null;
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                                getTypeLabel(mediaType)), Toast.LENGTH_LONG).show();
                    }
                    else if ((mediaType != RingtoneManager.TYPE_RINGTONE) || (isPhoneCapable()))
                    {
                        // The item travels as an intent extra, so AudioItem has to be a Parcelable
                        // or Serializable type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM",
                                                   audioItem);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", mediaType);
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
                {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                                    getTypeLabel(mediaType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Turns a RingtoneManager type into its user-visible label for error toasts.
     */
    private String getTypeLabel(int mediaType)
    {
        switch (mediaType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM:
            {
                return getString(R.string.alarm_sound);
            }
            default:
                // Only the three RingtoneManager types are valid; any other value throws, so
                // callers must pass one of them.
                throw new IllegalArgumentException("Invalid type: " + mediaType);
        }
    }

    // Builds "title (artist, album, year)" plus the URL for web items
    private String buildShareText(AudioItem audioItem)
    {
        String shareText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Only the parts present are listed, comma-separated: for example title T, no
                // artist, album A and year Y give "T (A, Y)"; with none of the three the title
                // stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty on this path, so a remote item's URI always follows after
                // one space.
                if (audioItem.isRemote())
                {
                    shareText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else
                {
                    shareText = title;
                }
            }
            else
            {
                // Without a title the URI is used alone, and with neither the text stays empty.
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    shareText = audioItem.uri;
                }
            }
        }
        // Every return value goes through the listening_to format string.
        return getString(R.string.listening_to, shareText);
    }

	/**
	 * Dispatches the control buttons by view id. Play and pause need the service; previous and
	 * next go through the service only while it plays this playlist and otherwise just move this
	 * screen's current index and redraw the list. Shuffle toggles between its two modes and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view)
    {
		if (view == null)
		{
			return;
		}

		int id = view.getId();
        if (id == R.id.play)
		{
            if (audioService != null)
            {
                // Hands over this playlist and plays its current index, or index 0 when there is
                // no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                                                Audio39473.this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio39473_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39473");
            }
		}
		else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                                                Audio39473.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                                                Audio39473.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Only moves the service when it is playing this playlist; otherwise the local current
            // index moves and the rows are redrawn so the highlight follows.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                                                Audio39473.this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null,
                                                Audio39473.this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Reads the stored mode rather than the playlist's, so the toggle always starts from
            // what the preferences say.
            Playlist.ShuffleMode currentMode = getPlaylistMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // For example OFF becomes ONE_TRACK with the repeating_current_song toast, and
            // ALL_TRACKS returns to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                }
                break;

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                }
                break;

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                }
                break;

                default:
                    break;
            }
        }
	}

    private void startRefreshAnimation()
    {
        // Expanding the refresh item's action view starts the toolbar progress display, and the
        // pending flag is cleared because the request has been met.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        // The menu is not ready yet; start once it is created
        startProgressWhenReady = true;
    }

    /**
     * Clears the flag as well, so a later onCreateOptionsMenu does not restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * 86,400,000 ms is 24 hours: the age limit for reusing the saved playlist file.
     */
    private static final long PLAYLIST_CACHE_LIFETIME_MS = 86400000L;
    /**
     * Identifies the write-settings screen's result in onActivityResult.
     */
    private static final int REQUEST_CODE_ANDROID_M_WRITE_SETTINGS = 50;

	/**
	 * Name of the shared preferences file returned by getPrefs.
	 */
	private static final String PREFERENCES_KEY = "com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_PLAYER_CURRENT_TRACK = "currentTrack";
    /**
     * Keys in that shared file, each holding an enum constant's name.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Replaced in onStart with the user's stored player type.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * File name used by loadPlaylist, savePlaylist and expandPlaylist, so all three work on the
     * same saved playlist.
     */
    private static final String AUDIO_PLAYLIST_FILE = "Audio39473_playlist.json";

    /* This is the service connection that the Activity uses. It will never be cancelled, but will
     * be unbound when the Activity is stopped
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // We've bound to it, so cast the IBinder and
            // get a reference to the service
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Set only here; it tells onStop to unbind and playTrack not to rebind.
            serviceBound = true;

            // Update the UI to reflect the playback state
            updatePlaybackUi();
            // A paused service playing this playlist makes the current time label start blinking
            // right away.
            if (audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    AudioService.PlaybackState playbackState =
                        audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }

            // Reconciles the two playlists: a service with no tracks adopts this playlist, one
            // holding the same playlist hands its instance to this screen so both share current
            // index and order, and a different playlist in the service is left alone.
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist serviceList = audioService.getPlaylist();
                    // An empty service list is treated the same as none.
                    if ((serviceList == null) || serviceList.size() == 0)
                    {
                        // No list or empty list in the service, hand it the current list
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    else
                    {
                        boolean updatedActivityList = false;
                        // After adopting the service's list, the adapter is switched to it as well
                        // so rows show the service's order and current track.
                        if (playlist.isSamePlaylist(serviceList))
                        {
                            playlist = serviceList;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            updatedActivityList = true;
                        }
                        if (updatedActivityList)
                        {
                            // The Activity list may have been updated from getting the service list, so
                            // update the RecyclerView
                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }
                    // As in refreshList, the requested track plays only when the service is
                    // stopped, or paused on a different playlist.
                    if (autoPlayTrack >= 0)
                    {
                        if (audioService.isStopped() || (audioService.isPaused()
                                && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        // Unlike the explicit track above, the pending request plays track 0
                        // whatever the service state is.
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators come from the stored preferences, not from the service.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference, and playTrack binds
            // again when it sees serviceBound false.
            serviceBound = false;
        }
    };

    /* This is the service connection for the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // We've bound to it, so cast the IBinder and
            // get a reference to the service
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // On each connection the shared audio_cache.dat goes through mergeAndDelete before
            // this screen's own Audio39473_cache.dat is set as the current file.
            cacheBound = true;
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCurrentFile("Audio39473_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            connectionState = null;
        }
    };

    /**
     * True only when the cache service is bound, the name is non-empty and the service's path for
     * it exists on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && (new File(cacheService.getFilePath(fileName)).exists());
    }

    /**
     * Brings the cache service's records in line with the files on disk and the current playback
     * on a background thread, then redraws the list if anything changed. It works through the
     * outer activity held in its activity field, which has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio39473 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is the modified flag; a cancelled task does not redraw.
            boolean modified = (Boolean)result;
            if (isCancelled()) {
                return;
            }
            if (modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // For each item with a cache record: a record marked cached is unmarked when caching
            // is off or its file is gone; a DOWNLOADED record is marked cached when its file
            // exists with caching on, and otherwise reset to NONE. Auto-download then fetches
            // QUEUED items, and stale PLAYING or STREAMING records become STOPPED.
            boolean modified = false;
            Playlist playlist1 = activity.playlist;
            if ((playlist1 != null) && (activity.cacheService != null)) {
                boolean cacheLive = CacheSettings.isCacheEnabled();
                boolean downloadQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean audioServiceHasSamePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current track so no item matches it.
                    AudioItem currentTrack = audioServiceHasSamePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each item, and the task returns whatever
                        // it changed so far.
                        if (isCancelled()) {
                            return new Boolean(modified);
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fromUri = playlistItem.uri;
                            boolean isTrackPlaying = playlistItem.isSameAs(currentTrack);
                            boolean hasCacheInfo = activity.cacheService.containsItem(fromUri);
                            if (hasCacheInfo) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // Here cacheLive is the setting that caching is enabled, checked
                                // together with the file's presence.
                                if (cacheItem.cached) {
                                    if (!(cacheLive && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setSaved(fromUri, false);
                                        modified = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheLive && activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.cacheService.setSaved(fromUri, true);
                                        } else {
                                            activity.cacheService.setState(fromUri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if ((downloadQueue) && (state == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isDownloadable()) {
                                        if (!playlistItem.type.isLiveStream()) {
                                            activity.cacheService.downloadUrl(playlistItem.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // A record still marked as playing or streaming is stopped
                                    // unless it belongs to the track the service is playing from
                                    // this playlist.
                                    if (!audioServiceHasSamePlaylist || !isTrackPlaying) {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // Finally the playing item's record is set to STREAMING, PLAYING or
                            // PAUSED from the service state.
                            if (audioServiceHasSamePlaylist) {
                                if (isTrackPlaying) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                        }
                                        modified = true;
                                    } else {
                                        if (activity.audioService.isPaused()) {
                                            activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                            modified = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; playback states and
                    // queued downloads are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            return new Boolean(modified);
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean hasCacheInfo = activity.cacheService.containsItem(fromUri);
                            if (hasCacheInfo) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    if (cacheLive && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setSaved(fromUri, false);
                                    modified = true;
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheLive && activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.cacheService.setSaved(fromUri, true);
                                        } else {
                                            activity.cacheService.setState(fromUri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService1 = activity.cacheService;
                }
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /* This is the broadcast receiver for playlist load, expand and save events from the
     * PlaylistManager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @SuppressWarnings("RedundantIfStatement")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Dispatches on the broadcast action; each branch replaces the playlist or reacts to
            // an error.
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // See what is playing so we can restore it if it's the same item
                boolean playlistLoaded = false;
                // Checked before the playlist field is replaced: true when the service has no
                // playlist or holds the same one as this screen, which also requires audioService
                // to be non-null.
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playlistLoaded = true;
                    }
                }

                // Get modes
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                // Update the static structure with the loaded data
                Playlist playlistData = Audio39473_PlaylistManager.getCurrentPlaylist();
                // A null from the manager leaves the current playlist and controls untouched.
                if (playlistData != null)
                {
                    playlist = playlistData;

                    // Restore modes
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Merge the items into any existing playlist, then save it
                    mergeLoadedPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the freshly loaded list back through the manager, which also makes it
                    // the manager's current playlist.
                    savePlaylist();
                    // playlistLoaded can only be true when audioService was non-null.
                    if (playlistLoaded)
                    {
                        // Update the audio service with the loaded data
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            AudioService.PlaybackState playbackState =
                                audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Paused)
                            {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was usable, so the track resources are expanded instead.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // See what is playing so we can restore it if it's the same item
                boolean playlistLoaded = false;
                // Same flow as for a loaded playlist, without saving here, since expandPlaylist
                // already asked the manager to save after expanding.
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playlistLoaded = true;
                    }
                }

                // Get modes
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                // Update the static structure with the loaded data
                Playlist playlistData = Audio39473_PlaylistManager.getCurrentPlaylist();
                if (playlistData != null)
                {
                    playlist = playlistData;

                    // Restore modes
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // "Merge" the items into this object
                    mergeLoadedPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistLoaded)
                    {
                        // Update the audio service with the loaded data
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39473.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39473.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING needs action: it stops the spinner that expandPlaylist
                // started.
                String playlistStatusName = intent.getStringExtra(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(
                                        playlistStatusName);
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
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
     * Keeps playback consistent when a newly loaded playlist replaces the old one. If the service
     * holds the same playlist, the loaded copy's current index is set to the service's track, the
     * loaded list takes the service's playback state and then replaces the service's list. If the
     * service holds a different playlist, the method returns without changing either list.
     */
    private void mergeLoadedPlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null)
        {
            if (loadedPlaylist != null)
            {
                // A service with no playlist skips all matching and is simply handed the loaded
                // list.
                Playlist playlistForService = audioService.getPlaylist();

                // Carry the service's current track over to the loaded playlist
                if (playlistForService != null)
                {
                    Playlist.checkState();
                    // Callers have already stored the loaded list in the playlist field, so a
                    // service list equal to it needs no index matching.
                    if (!playlistForService.isEqualTo((Object) playlist))
                    {
                        if (playlistForService.isSamePlaylist(loadedPlaylist))
                        {
                            // The service's own index is kept when its item there is still the
                            // playing item; otherwise the playing item is searched in the loaded
                            // list, first as an item and then by URI. For example, if the
                            // service's index is -1 and the playing item is now at 6 in the loaded
                            // list, 6 becomes current.
                            int changePosition =
                                playlistForService.getCurrentIndex();
                            if ((changePosition == -1) ||
                                    (!AudioItem.areSame(playlistForService.getItem(changePosition),
                                        audioService.getCurrentItem())))
                            {
                                // Use url to get the index for the modified playlist
                                AudioItem streamInfo = audioService.getCurrentItem();
                                if (streamInfo != null)
                                {
                                    changePosition = loadedPlaylist.indexOf(
                                        streamInfo);
                                    if (changePosition == -1)
                                    {
                                        changePosition = loadedPlaylist.indexOfUri(
                                            streamInfo.uri);
                                    }
                                }
                                else
                                {
                                    changePosition = -1;
                                }
                            }
                            // A match of -1 leaves the loaded list's current index as it was.
                            if (loadedPlaylist.isValidIndex(changePosition))
                            {
                                loadedPlaylist.setCurrentIndex(changePosition);
                            }
                        }
                        else
                        {
                            return;
                        }
                    }
                    // Copies the service's playback state so the rows show playing or paused
                    // correctly.
                    loadedPlaylist.playerState = audioService.getState();
                }

                // Hand the loaded playlist to the service
                audioService.setPlaylist(loadedPlaylist);
                // Resets the service's start position after it takes the loaded list.
                audioService.startPosition = 0;
            }
        }
    }

    /* This is the broadcast receiver for receiving play state changed events from the
     * Audio Service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts sent while the service plays a different playlist are dropped, so they do
            // not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button, stops the blink and resets the bar and
                    // time; the service sends position updates afterwards.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        // Reset the display. The audio service will send update requests as it
                        // progresses
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    case Playing: {
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                    }
                    break;

                    // Paused brings the play button back and makes the time label blink.
                    case Paused: {
                        setPlayPauseVisible(false);
                        startBlinking();
                    }
                    break;

                    // Stopped resets the bar and time, which may require looking up the seek bar
                    // again because onStop clears it.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        // The title is cleared unless it shows the no_track text.
                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                setTrackTitle("");
                            }
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Every state change redraws the rows so each one shows its playing or paused
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar has not been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a non-empty text replaces the title
                // only if it shows no_track or no title has been set yet; otherwise the title is
                // cleared.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                // This local variable shadows the statusText field, but setTrackTitle still writes
                // the field.
                String statusText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Starts the PlaylistManager's LOAD action with the playlist file name and the age limit in
     * milliseconds; the answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * starts an expansion.
     */
    private void loadPlaylist(long maxCacheLifetimeMilliseconds) {
        // Set up an intent for a PlaylistManager service
        Intent loadIntent =
                new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39473.PlaylistManager.action.LOAD",
                        null, this,
                        Audio39473_PlaylistManager.class);
        // The same file name that savePlaylist and expandPlaylist write.
        loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxCacheLifetimeMilliseconds);

        // Start the service that loads the playlist; it fires a broadcast when it is finished
        startService(loadIntent);
    }

    /**
     * The save intent carries only a file name. The playlist itself is handed over through
     * Audio39473_PlaylistManager.setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        // Start the service that saves the playlist
        Intent saveIntent =
                new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39473.PlaylistManager.action.SAVE",
                        null, this,
                        Audio39473_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        Audio39473_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

	/**
	 * Redraws seek bar, times, title and play/pause buttons from the service. With no service, or
	 * one playing another playlist, everything returns to the idle state and the rows are redrawn.
	 */
	private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // The seek bar is disabled in this state, so the user cannot drag it.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Prompt the UI to update
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Bar maximum and progress come from the service's duration and position; -1 from
                // either means unknown and shows 0:00.
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when none is cached or it still shows no_track,
                    // so a status such as an error message stays visible.
                    if ((titleView == null) || (statusText == null)) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else {
                        String noTrack = getString(R.string.no_track);
                        if (statusText.equals(noTrack)) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String curTime = TimeFormatter.format(position);
                        setCurrentTime(curTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        String endTime = TimeFormatter.format(duration);
                        setTotalTime(endTime);
                    } else {
                        setTotalTime("0:00");
                    }
                    // progressUpdater reposts itself every 1000 ms while the service keeps
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while this playlist is playing; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Shows pause while playing and play otherwise.
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

	private Toast toast = null;
    /**
     * Copies the service position into the bar and current time label, then reposts itself one
     * second later while the service is playing; it stops when playback stops or the seek bar has
     * been cleared.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String curTime = TimeFormatter.format(position);
                        setCurrentTime(curTime);
                    } else {
                        // With a position of -1 the bar is set to -1, which ProgressBar clamps to
                        // its minimum.
                        seekBar.setProgress(position);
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
     * Passing true shows pause and hides play, but only while the service plays this playlist;
     * otherwise play is shown. When both buttons exist, exactly one of them is visible after each
     * call.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean visible = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Off resets the icon and uses the secondary tint; on keeps the current icon and uses the
     * primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter call replaces this one, so the icon ends up tinted
                    // with primaryColor.
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick toggles replace the message instead of stacking separate
     * toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; a missing view makes the call do nothing.
     */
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
     * statusText is updated even when the title view is missing, so later comparisons with
     * no_track see the intended text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Each tick flips the current time label's visibility, producing the blink while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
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
     * Started from the Paused broadcast and from the service connection when the service is paused
     * on this playlist.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }
    /**
     * Stops the timer and forces the time label visible, so it never stays hidden after a blink.
     */
    private void stopBlinking()
    {
        if (blinker != null)
        {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private int lastRotation = -1;

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override protected void onUserLeaveHint()
    {
    }
}
