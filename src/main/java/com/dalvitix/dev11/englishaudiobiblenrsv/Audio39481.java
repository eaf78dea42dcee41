/*
 * Runs the playlist screen of an audio player: it lists tracks in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and mirrors playback state
 * into a seek bar, time labels, a title and play/pause buttons. A playlist is either built at once
 * from string-array resources or, when expandable, requested from Audio39481_PlaylistManager with
 * LOAD, EXPAND and SAVE intents; the manager answers with local broadcasts that
 * PlaylistManagerReceiver turns back into currentPlaylist. Service callbacks, receivers and
 * lifecycle methods share fields such as currentPlaylist, audioService, autoPlayTrack and
 * statusText, so onStart must bind and register before updates arrive, and onStop saves, unbinds
 * and unregisters. Sound settings from the context menu pass through WRITE_SETTINGS and storage
 * permission steps held in pendingType and pendingItemId. Track details are fetched by background
 * tasks behind progress dialog 3 and shown in details dialog 2.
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
 * Implements three listener interfaces so one instance receives control button clicks through
 * onClick and playlist row callbacks from PlaylistAdapter.
 */
public class Audio39481 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.TrackClickListener
{
    private static boolean enabled = true;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so a single helper instance is shared by every instance of this screen; isAdEnabled
     * asks it with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
    protected final boolean isAdEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    /**
     * Reads the class list from the activity_000_classes string array each time it is called.
     */
    @Override
    public final String[] getActivityClasses() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39481_activity_title);
    }

    @Override
    protected final String getActivityType() { return "Audio"; }

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Cancelled and cleared in onStop so a background cache check does not keep running after the
     * screen stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Texts for the track details dialog, filled by applyTrackInfo and saved and restored through
     * the instance state bundle so the dialog shows the same content after recreation.
     */
    String trackTitle,
                 trackAlbum,
                 trackArtist,
                 trackYear,
                 trackShoutcast,
                 trackDescription;
    /**
     * Item whose details are being fetched; set before showDialog(3) and cleared by showTrackInfo,
     * by cancelling the progress dialog and in onDestroy. A non-null saved value makes onCreate
     * treat the screen as restoring track info.
     */
    AudioItem pendingItem;
    /**
     * Background task fetching details for pendingItem; kept so the progress dialog's cancel
     * listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll offset of the details dialog's ScrollView; saved only while the dialog is
     * shown, reset to 0 for fresh details and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Compared by isNewHtml against a live stream's uri; when they match, onPrepareDialog skips
     * the metadata fetch and shows empty metadata. Declared volatile, so every read sees the
     * latest write from any thread.
     */
    volatile String lastBad7Html;

    /**
     * True from showDialog(2) until the details dialog is confirmed with OK or cancelled; saved so
     * a recreated screen knows details were on screen.
     */
    boolean showingTrackInfo;

    /**
     * Whether the track resources need the playlist manager; it picks the loading path in onCreate
     * and gates reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Set false in onCreate; when true, the first track is played once the service and playlist
     * are both ready.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no request.
     * Whichever of onServiceConnected and refreshList runs first with a ready service consumes it
     * and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    /**
     * RecyclerView displays the Playlist.
     */
    protected RecyclerView recyclerView;

    /**
     * {@link android.support.v7.widget.RecyclerView.LayoutManager} associated with the RecyclerView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action found in the inflated menu; kept only when needRefresh is set, and its action
     * view is expanded as a busy indicator by startRefresh.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh that began before the menu existed, so onCreateOptionsMenu can start the
     * indicator once the item is found; saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the refresh menu entry is kept; set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * Stays -1 in this file; passed to AudioLabels.getLabel when no listening text could be built
     * for sharing.
     */
    int selectedIndex = -1;

    /**
     * Playlist shown by the adapter. It is replaced by the manager's playlist on PLAYLIST_LOADED
     * or PLAYLIST_EXPANDED, and by the service's own instance when the service already holds the
     * same playlist.
     */
    private Playlist currentPlaylist;

    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader metadataLoader;
    
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text passed to setTitleText, kept even when the title view is missing; persisted, and
     * compared with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Sound type awaiting a permission step: 1 ringtone, 2 notification, 3 alarm; -1 means nothing
     * is pending. The same number is used as the permission request code.
     */
    private int pendingType = -1;
    /**
     * Playlist position of the track awaiting a permission step; -1 when nothing is pending.
     */
    private int pendingItemId = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused for every status message, so quick successive toggles replace the visible text
     * instead of queuing several toasts.
     */
    private Toast statusToast = null;

    /**
     * ARGB defaults used until applyColors derives the colors from the toolbar theme; activeColor
     * tints active controls and inactiveColor tints shuffle and repeat when they are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Set from the theme's primary color in applyThemeColors and used as the controls' background.
     */
    private int controlsBackgroundColor;

    /**
     * Taken from the binder in onServiceConnected; onStop leaves it set and only onDestroy clears
     * it, so a restarted screen may still hold the earlier reference.
     */
    private AudioService audioService;
    /**
     * Set true only on connection and false in onStop or when the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart does not bind twice while a bind is pending; cleared only
     * in onStop after unbinding.
     */
    private boolean bindingInProgress = false;

    /**
     * Cache service instance and its binding flag, set in cacheConnection and reset in onStop or
     * on disconnect.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Gate both the context menu entries and the matching actions in onContextItemSelected;
     * ringtone, notification and alarm start false here.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Visibility the next blink tick applies to the current-time label; flipped on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Receivers exist only between onStart and onStop; the null checks in onStart keep each one
     * from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created with the activity on the thread that builds it, so work posted from background
     * callbacks, such as showing track details, runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is available.
     */
    private int initialRotation = -1;

    /**
     * Connection to AudioService; on connect it reconciles the screen's playlist with the
     * service's, then runs any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder keeps a reference to the service; the code below checks audioService for
            // null before using it.
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // Controls are refreshed before the playlist is reconciled, so they show the service's
            // state right away.
            refreshPlaybackUi();

            // Paused playback of this playlist starts the blink timer as soon as the service is
            // known.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            // With a service holding a non-empty playlist, the screen adopts that instance when
            // isSamePlaylist matches, keeping the service's index and state; a different non-empty
            // playlist is left alone. With no playlist or an empty one, the service receives this
            // screen's playlist.
            if (currentPlaylist != null && audioService != null)
            {
                Playlist playlist = audioService.getPlaylist();

                if (playlist != null && playlist.size() != 0)
                {
                    boolean currentPlaylistIsValid = currentPlaylist.isSamePlaylist(playlist);

                    if (currentPlaylistIsValid)
                    {
                        currentPlaylist = playlist;

                        // Clearing the start position and auto-resume keeps the service from
                        // jumping back to an earlier offset when it next plays.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // The adapter is pointed at the adopted instance so rows show the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play only starts when the service is stopped, or paused on a different
                // playlist, so a launching intent cannot interrupt playback already running here.
                // Both flags are cleared afterwards so the request is handled once.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons are redrawn from the stored modes after the playlist is
            // settled.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, which tracks downloaded copies of tracks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            // mergeAndDelete is given the shared "audio_cache.dat" before setCurrentFile selects
            // this screen's own file; the calls run in this order on every connect.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio39481_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The metadata loader is dropped with the cache service.
            metadataLoader = null;
        }
    };

    /**
     * Each tick toggles the current-time label, making it blink while paused. Starting with
     * blinkVisible false, the first tick hides the label and the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The label is only looked up lazily by setCurrentTime, so it can still be null here.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label once a second while the service plays; it schedules
     * itself again only while isPlaying is true, so the chain ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Without a service there is no position to read, and the chain stops.
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                // A position of -1 means the service has none; the label then shows 0:00.
                int position = audioService.getPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Posted on the seek bar so it runs on the UI thread; since onStop clears
                    // seekBar, the next run after stopping does nothing and does not reschedule.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

	/**
	 * Builds the controls and list, restores saved state, reads any auto-play request and then
	 * loads or builds the playlist; service binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39481_activity_title);

		// The music controls come from a ViewStub; with -1 as the inflated id the inflated root
		// keeps the id from its own layout, which applyThemeColors looks up.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(-1);

			View view = controlsStub.inflate();

			if (view == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are looked up once and kept; the null checks let layouts without some
		// controls still work.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

        // Previous, next, shuffle and repeat buttons all route to onClick, which tells them apart
        // by view id.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; recyclerView is used here and in several methods
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Becomes true when saved state shows the details dialog was open or a details request was
        // in flight; it shortens the playlist load age below.
        boolean restoringTrackInfo = false;

        // Restores what onSaveInstanceState stored, under the same keys.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;

            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            // Without a saved offset the details dialog starts at the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The saved title is put back at once so the controls do not flash the empty state.
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Intent extras are read only on first creation, so a rotation does not replay auto-play.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Only autoPlayTrack drives auto-play from here; this flag starts false on every creation.
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (Audio39481_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                // On first creation the expandable check still runs so the refresh menu item
                // matches the resources.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39481_track_types,
                        R.array.Audio39481_track_files);

                needRefresh = playlistExpandable;
            }

            // An expansion in progress shows the busy indicator straight away.
            if (Audio39481_PlaylistManager.isExpanding(this))
            {
                startRefresh();
            }
        }
        else
        {
            // Expandable playlists are loaded through the manager; the others are built right here
            // from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39481_track_types,
                    R.array.Audio39481_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, as the allowed age of the saved
                // playlist.
                long maxAgeMillis = 24L * 60L * 60L * 1000L;

                // When track details are open or being restored, 0 is passed as the age instead of
                // one day.
                if (showingTrackInfo || restoringTrackInfo)
                {
                    maxAgeMillis = 0;
                }

                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Builds the playlist from the track files, titles, descriptions and types arrays,
                // using the stored shuffle and repeat modes and this class name as owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio39481/playlist_342287_214224_39481";

                Playlist.PlaylistExpander trackBuilder = builder
                        .addTracks(this,
                                R.array.Audio39481_track_files,
                                R.array.Audio39481_track_titles,
                                R.array.Audio39481_track_descriptions,
                                R.array.Audio39481_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                Playlist playlist = trackBuilder.build();

                currentPlaylist = playlist;

                // refreshList attaches the new playlist to the adapter and restores the scroll
                // position.
                refreshList();
            }
        }

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads an ad into the content ad layout.
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentLayout);

        // The display can be null, so the rotation is only read when it exists.
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        if (display != null)
		{
            initialRotation = display.getRotation();
		}

        // -1 asks applyColors to derive colors from the toolbar theme.
        applyColors(-1);
	}

	/**
	 * Sets activeColor and inactiveColor and tints the controls with them. An argument of -1 means
	 * derive from the theme; since -1 is the int value of opaque white (0xFFFFFFFF), an opaque
	 * white accent is also treated as derive from the theme.
	 */
	private void applyColors(int activeColorParam)
	{
		if (activeColorParam == -1)
		{
            // A theme id of 0 means the toolbar theme attribute is not set, and activeColor keeps
            // its previous value.
            int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (currentTheme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, currentTheme));
            }
		}
		else
		{
			activeColor = activeColorParam;
		}

		// inactiveColor equals activeColor unless the theme supplies a secondary text color below.
		inactiveColor = activeColor;

        int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (currentTheme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, currentTheme), activeColor);
		}

		// Play, pause, title, current time, previous, next and total time get the active color;
		// shuffle and repeat start with the inactive color until updateIndicators sets them by
		// mode.
		ImageView ibPlay = (ImageView)findViewById(R.id.play);

		if (ibPlay != null)
		{
			ibPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView ibPause = (ImageView)findViewById(R.id.pause);

		if (ibPause != null)
		{
			ibPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
		{
			titleView.setTextColor(activeColor);
		}

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(activeColor);
		}

        ImageView ibPrev = (ImageView)findViewById(R.id.prev);

        if (ibPrev != null)
		{
            ibPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

        ImageView ibNext = (ImageView)findViewById(R.id.next);

        if (ibNext != null)
		{
            ibNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

        ImageView ibShuffle = (ImageView)findViewById(R.id.indicator_shuffle);

        if (ibShuffle != null)
		{
            ibShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

        ImageView ibRepeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (ibRepeat != null)
		{
            ibRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Applies theme colors: the primary color tints the controls' background and the accent goes
	 * to applyColors, so an accent of -1 falls back to the theme.
	 */
	@Override
	protected final void applyThemeColors(int primaryColor, int accentColor)
	{
		// -1 means no primary color was given; the background is then left as it is.
		if (primaryColor != -1)
		{
			controlsBackgroundColor = primaryColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null)
			{
                musicControls.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyColors(accentColor);
	}

    /**
     * Lower-cases a fixed literal, so the result is always "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Binds both services and registers the three local receivers each time the screen becomes
	 * visible; onStop undoes all of it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

        // The player type is reread on each start so a preference change takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running; the START action and player
        // type 0 go with the binding intent. bindingInProgress keeps a second start from binding
        // again.
        if (!serviceBound && !bindingInProgress)
        {
			bindingInProgress = true;
            Intent startIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding has no in-progress flag; cacheBound only turns true once
        // cacheConnection connects.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Playback broadcasts: state, now-playing text, position, track change and error.
        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
        }

        // Results from SetRingtoneService arrive as RINGTONE_SET or ERROR.
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
        }

        // Results from the playlist manager: loaded, not loaded, saved, expanded or error.
        if (playlistManagerReceiver == null)
		{
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39481.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39481.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39481.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
        }

		// Runs before the service connects; with no service yet this shows the no-track state, and
		// onServiceConnected refreshes again later.
		refreshPlaybackUi();
	}

    /**
     * After the screen comes back from being stopped, an expandable playlist is brought up to date
     * from the manager's last status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // Ads are refreshed only on this expandable path.
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio39481_PlaylistManager.getStatus(this);

            // EXPANDED triggers a fresh expansion, SAVED reloads the saved file with a one-day
            // age; any other status does nothing here.
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAgeMillis);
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
	 * Stores the list position and playback index whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

        // saveListState writes the first fully visible row, which refreshList scrolls back to.
        saveListState();

        retainingInstance = false;
	}

	/**
	 * Reloads the content ad after the base class reloads its own ads.
	 */
	@Override
	public final void reloadAds()
	{
		super.reloadAds();

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentLayout);
	}

    /**
     * Saves the playlist, stops background work and releases services, receivers and cached views
     * when the screen is no longer visible.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is saving or expanding so two writes do not
        // overlap.
        if (playlistExpandable && !Audio39481_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistState();
        }

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // The player binding is released and both flags reset, so the next onStart binds again.
        if (serviceBound)
		{
            unbindService(playerConnection);
            serviceBound = false;
			bindingInProgress = false;
        }
        // cacheBound is cleared even when no binding happened, matching a pending bind that never
        // connected.
        if (cacheBound)
            unbindService(cacheConnection);
        cacheBound = false;

        // Receivers are unregistered and nulled, so onStart registers fresh ones.
        if (audioServiceReceiver != null)
        {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes setTitleText and refreshPlaybackUi look them up again; with
        // seekBar null, progressUpdater stops rescheduling.
        titleView = null;

        seekBar = null;

        // Collapses the refresh indicator and clears the deferred-start flag.
        stopRefresh();
    }

	/**
	 * Cancels the track details task, drops the service reference and stops blinking before the
	 * activity is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
	}

    /**
     * Marks that the instance is being retained across a configuration change; onPause sets the
     * flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A details request in flight is stored so the recreated screen can run it again.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog only when it is showing; otherwise the
        // key is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Details texts are saved whether or not the dialog is open.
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and then save it
     * as Audio39481_playlist.json. The result arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39481.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio39481_PlaylistManager.class);

        // An empty playlist with path, modes and owner set serves as the base that the manager
        // expands.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio39481/playlist_342287_214224_39481";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist playlist = builder.build();
    
        // The base playlist is handed over through a static before startService, so it is in place
        // when the intent is handled.
        Audio39481_PlaylistManager.setCurrentPlaylist(playlist);

        // Resource ids of the four track arrays let the manager read the tracks itself.
        expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39481_track_files);
        expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39481_track_titles);
        expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39481_track_descriptions);
        expandIntent
                .putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39481_track_types);
        expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39481_playlist.json");

        // With SAVE_AFTER_EXPANDING set, the expanded playlist is also written to file by the
        // manager.
        expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Shows the busy indicator, or defers it until the menu exists.
        startRefresh();
    }

    /**
     * Attaches currentPlaylist to the list, restores the saved scroll position and, if the service
     * is connected, runs any pending auto-play.
     */
    private void refreshList()
    {
        // Without the list there is nothing to update; a pending auto-play then waits for
        // onServiceConnected.
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    currentPlaylist,
                    R.layout.audio_list_row_audio39481);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // listIndex lives in the activity-private preferences written by saveListState; without a
        // saved value it scrolls to row 0.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null)
        {
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Same auto-play rule as onServiceConnected: play only when the service is stopped, or
        // paused on another playlist.
        if (currentPlaylist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean currentPlaylistIsValid = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistIsValid))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean currentPlaylistIsValid = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistIsValid))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With no auto-play request the method returns here and autoPlayPending is not
                // touched.
                return;
            }

            // Cleared after handling so the first track is not replayed on the next refresh.
            autoPlayPending = false;
        }
    }

    /**
     * Row tap: negative positions, such as RecyclerView's -1 for a row without a position, are
     * ignored; otherwise the track plays and a Play event is logged.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        eventName();
        getString(R.string.Audio39481_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39481");
    }

    /**
     * Makes position current in the playlist and, when the service is connected and the adapter
     * has an item there, sends the service a play request for it. Without a service only the index
     * changes.
     */
    private void playTrack(int position)
    {
        if (currentPlaylist != null)
		{
	        currentPlaylist.setCurrentIndex(position);
		}

        // The adapter's item at position, not the playlist's, decides whether playback starts.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackRec = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (trackRec != null && audioService != null)
        {
            // The service receives the whole playlist before the play request so TRACK_INDEX
            // refers to this list.
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Send request to AudioService to start playback & update UI.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
            startService(intent);

            // With titleView null, refreshPlaybackUi takes the condition that rewrites the title
            // from the service's now-playing text.
            titleView = null;

            // If the service is not bound, the play intent itself is used to bind; otherwise the
            // controls are refreshed at once.
            if (!serviceBound)
            {
	            bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes; the list position uses the
     * activity's own preferences instead.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies a repeat mode to the service, the playlist, the icon and the stored preference, then
     * shows repeatText as a toast when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // The enum name is stored and read back with valueOf in getRepeatMode; commit
                // writes synchronously.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (repeatText != null && repeatText.length() > 0)
        {
            showToast(repeatText);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and the service's playlist, redraws the
     * icon, stores the mode and shows shuffleText as a toast when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleText)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reorders the screen's playlist at once.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        // The service's playlist is shuffled only when there is no screen playlist or hasSameOrder
        // reports a different order, so a list already in the screen's order is not reordered
        // again.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (shuffleText != null && shuffleText.length() > 0)
        {
            showToast(shuffleText);
        }
    }

    /**
     * Reads the repeat mode from the named preferences, with OFF stored as the default name; with
     * no stored key the result is OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // The playlist, the service and finally OFF are consulted only when no preferences object
        // was returned.
        if (mode == null)
        {
            if (currentPlaylist != null)
            {
                mode = currentPlaylist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads the shuffle mode the same way, defaulting to SEQUENTIAL; the playlist and service are
     * only consulted when no preferences object was returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (currentPlaylist != null)
            {
                mode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, the playlist's player state name and its current index
     * into the activity's preferences.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // -1 comes back when no row is fully visible, for example with an empty list; 0 is
            // stored then.
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItemPosition == -1)
            {
                firstVisibleItemPosition = 0;
            }

	        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
			{
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
				{
                    editor.putInt("listIndex", firstVisibleItemPosition);

                    // Player state and current track are written only when a playlist exists;
                    // listIndex is always written.
                    if (currentPlaylist != null)
					{
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

                    editor.commit();
				}
			}
		}
	}

    /**
     * Inflates the options menu, keeps share as an always-visible action, and keeps refresh only
     * when needRefresh is set.
     */
    @Override
public boolean onCreateOptionsMenu(Menu menu)
{
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction)
	{
        MenuItem shareMenuItem = menu.findItem(R.id.share);
        if (shareMenuItem != null)
		{
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
        }
    }
    else
    {
		menu.removeItem(R.id.share);
    }

    if (needRefresh)
    {
        // The found item is kept so startRefresh and stopRefresh can expand and collapse its
        // action view.
        refreshMenuItem = menu.findItem(R.id.refresh);

        // A refresh that started before the menu existed starts its indicator now.
        if (startProgressWhenReady)
        {
            startRefresh();
        }
    }
    else
    {
        // Clearing refreshMenuItem makes later startRefresh calls defer through
        // startProgressWhenReady.
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
    }

    // The menu is finished by the base class's createOptionsMenu with the same inflater.
    return super.createOptionsMenu(inflater, menu);
}

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleSubmenu != null)
        {
            SubMenu submenu = shuffleSubmenu.getSubMenu();

            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = R.id.shuffle_mode_off;

                // Only SEQUENTIAL maps to the off entry; every other shuffle mode checks the on
                // entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;
                }
                else
                {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem item = submenu.findItem(id);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);

        if (repeatSubmenu != null)
        {
            SubMenu submenu = repeatSubmenu.getSubMenu();

            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                // ONE_TRACK checks single, ALL_TRACKS checks all, and OFF or any other value
                // checks off.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = submenu.findItem(id);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

/**
 * Handles options menu actions; handled stays false for unknown items, which then go to the base
 * class.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item)
{
    boolean handled = false;

    switch (item.getItemId())
    {
        // Only shows a no-current-track message.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
            handled = true;
            break;

        case R.id.refresh:
            // The list position is saved before the playlist is rebuilt so refreshList can scroll
            // back to it.
            saveListState();
            expandPlaylist();

            eventName();
            getString(R.string.Audio39481_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio39481");
            Analytics.trackEvent("Audio", "Refresh", null);

            handled = true;
            break;

        // Builds share text: the service's now-playing text with the uri added for remote items,
        // else text from the playlist's current item, else a label from AudioLabels.
        case R.id.share:
            String listeningTo = "";

            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();

                // The no_track placeholder is not shared as a title.
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                {
                    listeningTo = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null)
                {
                    // Only remote items add their uri, separated from the title by a space.
                    if (audioItem.isRemote())
                    {
                        if (listeningTo.length() > 0)
                        {
                            listeningTo = listeningTo + " ";
                        }

                        listeningTo = listeningTo + audioItem.uri;
                    }
                }
            }
            else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
            {
                listeningTo = getListeningText(currentPlaylist.getCurrentItem());
            }

            if (listeningTo.length() == 0)
            {
				// Fallback when neither source gave any text.
				listeningTo = getString(R.string.listening_to, AudioLabels.getLabel(this, selectedIndex));
            }

                // Prepare the intent which is triggered when the
                // user chooses to share
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                shareIntent.setType("text/plain");

                // Put the song's title into the intent
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                // Invoke the share intent
                startActivity(shareIntent);

                handled = true;
                break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    null);
            break;

        // Repeat choices apply only when a playlist exists; handled is set only then.
        case R.id.repeat_mode_off:
            if (currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF,
                        null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        null);
                handled = true;
            }
            break;

        // Sends the service its stop action when connected; the item counts as handled either way.
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
    }

    return handled || super.onOptionsItemSelected(item);
}

    /**
     * True when the service holds the same playlist as this screen, whatever its playback state; a
     * paused or stopped service still counts.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * Builds a row's context menu: the group id carries the action (6 details, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the row position, which
	 * onContextItemSelected reads back.
	 */
	@Override
public final void onCreateTrackContextMenu(ContextMenu menu, int position)
{
        // Create the context menu
    if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
    {
      // Only valid positions get a menu; an item without data still gets the generic title and the
      // other entries.
      AudioItem currentRecord = currentPlaylist.getItem(position);

        if (currentRecord != null)
        {
            menu.setHeaderTitle(currentRecord.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Can't set ringtone on wi-fi only
        if (canSetRingtone && hasPhoneService())
        {
        	// Ringtone needs both the permission flag and a phone radio, as hasPhoneService
        	// checks.
        	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (canSetNotification)
        {
        	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarm)
        {
        	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
        }
    }

/**
 * Dispatches context menu choices by group id, using the item id as the playlist position. Groups
 * 11 to 19 cover download, offline save, cancel, play, pause, stop, rewind and delete.
 */
@Override
public boolean onContextItemSelected(MenuItem item)
{
		int selectedPosition = item.getItemId();

		// Items without an id are left to the base implementation.
		if (selectedPosition != -1)
		{
			// Each handled group returns true; unknown groups go to the base class.
			switch(item.getGroupId())
			{
            case 6: // Track Info
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(selectedPosition);

                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // The item to describe is stored before showDialog(3), because
                        // onPrepareDialog for that dialog starts the fetch from pendingItem.
                        pendingItem = audioItem;

                        showDialog(3);
                    }
                }
				return true;

			// Sound types 1 to 3 first need permission to change system settings; without it,
			// requestWriteSettings asks the user and keeps the request pending.
			case 1: // Set as ringtone
				if (canSetRingtone)
                {
                    if (canWriteSettings())
                    {
	                    setSoundWithPermission(1, selectedPosition);
                    }
                    else
                    {
                        requestWriteSettings(1, selectedPosition);
                    }
				}
				return true;

			case 2: // Set as notification sound
				if (canSetNotification)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, selectedPosition);
                    }
                    else
                    {
                        requestWriteSettings(2, selectedPosition);
                    }
				}
				return true;

			case 3: // Set as alarm sound
				if (canSetAlarm)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, selectedPosition);
                    }
                    else
                    {
                        requestWriteSettings(3, selectedPosition);
                    }
				}
				return true;

			// Shares the row's listening text, falling back to a label when the text is empty;
			// errors are reported with a toast.
			case 4: // Share
				if (canShare)
				{
					Intent intent = null;

                    if (currentPlaylist != null)
					{
                        AudioItem audioItem = currentPlaylist.getItem(selectedPosition);

                        if (audioItem != null)
						{
                            String listeningTo = getListeningText(audioItem);

							if (listeningTo.length() == 0)
							{
                                listeningTo = getString(R.string.listening_to, AudioLabels.getLabel(this, selectedIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");

							// Put the song's title into the intent
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
						Toast.makeText(this,
								 R.string.error_no_playlist,
								 Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				return true;

			// Download and play: non-live, downloadable items are downloaded by the cache service,
			// which then fires a PendingIntent that asks AudioService to play the row.
			case 11: // Download and play
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(selectedPosition);

                    if (audioItem != null && audioItem.isDownloadable())
                    {
                        if (!audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // two requests with otherwise equal intents do not resolve to one
                            // shared PendingIntent.
                            int requestId = IdGenerator.next();
                            Playlist playlist = currentPlaylist;
                            String title = audioItem.title;

                            // The play request names the row, player type 0, the playlist id and
                            // the manager's action prefix, so AudioService can find the playlist
                            // later.
                            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", selectedPosition);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                            {
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", playlist.id);
                            }

                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39481_PlaylistManager
                                    .getActionPrefix());

                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                            }

                            // Intent that loads the playlist again
                            Intent loadIntent = Audio39481_PlaylistManager.createLoadIntent(this, "Audio39481_playlist.json");

                            // A second PendingIntent lets the receiver load
                            // Audio39481_playlist.json through the manager first.
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0));

                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this,
                                            requestId,
                                            intent,
                                            0);

                            if (pendingIntent != null)
                            {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                                // play request.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(cacheIntent);
                                }

                                eventName();
                                getString(R.string.Audio39481_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio39481");
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;

            // Offline save: same download path without auto-play; live streams are skipped.
            case 12: // Save offline
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(selectedPosition);

                    if (audioItem != null && audioItem.isDownloadable())
                    {
                        if (!audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadUrl(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                }
                return true;

            // Cancel needs a bound cache service; without one nothing happens.
            case 13: // Cancel download
                if (currentPlaylist != null && audioCacheService != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(selectedPosition);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Groups 14 and 15 both play the row and log a Play event.
            case 14: // Play
            {
                playTrack(selectedPosition);

                eventName();
                getString(R.string.Audio39481_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39481");
            }
            return true;

            case 15: // Play
            {
                playTrack(selectedPosition);

                eventName();
                getString(R.string.Audio39481_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39481");
            }
            return true;

            // Pause and stop act only when the service holds this playlist and the row is its
            // current track; other rows are ignored.
            case 16: // Pause
                if (audioService != null && currentPlaylist != null)
                {
                    boolean currentPlaylistIsValid = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                    if (currentPlaylistIsValid && currentPlaylist.isCurrentIndex(selectedPosition))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 17: // Stop
                if (audioService != null && currentPlaylist != null)
                {
                    boolean currentPlaylistIsValid = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                    if (currentPlaylistIsValid && currentPlaylist.isCurrentIndex(selectedPosition))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            // Rewind: the current track seeks to 0 and its saved progress is reset; for any other
            // row only the saved progress is reset, which needs the cache service.
            case 18: // Rewind to the start
                if (audioService != null && currentPlaylist != null)
                {
                    boolean currentPlaylistIsValid = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    boolean needStreamPlayback = false;

                    if (currentPlaylistIsValid && currentPlaylist.isCurrentIndex(selectedPosition))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(currentPlaylist.getUri(selectedPosition), 0);
                        }

                        needStreamPlayback = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(currentPlaylist.getUri(selectedPosition), 0);
                            needStreamPlayback = true;
                        }
                    }

                    // Rows are redrawn only when something was reset, so progress displays update.
                    if (needStreamPlayback)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached copy, directly through the bound service or with a DELETE intent
            // when it is not bound.
            case 19: // Delete
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(selectedPosition);

                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                return true;
		                        }

			default:
				return super.onContextItemSelected(item);
            }
		}

		// Items with id -1 reach the base class here.
		return super.onContextItemSelected(item);
	}

    /**
     * Second permission step: records the request, then either asks for WRITE_EXTERNAL_STORAGE or,
     * if already granted, starts setting the sound and clears the pending values.
     */
    private void setSoundWithPermission(int type, int selectedPosition)
    {
	    pendingType = type;
		pendingItemId = selectedPosition;

        // The permission request code is the sound type, so onRequestPermissionsResult can map 1,
        // 2 and 3 back to ringtone, notification and alarm.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When a rationale is due, the user sees an explanation first; OK requests the
                // permission and Cancel, back or any other button clears the pending request.
                showChoiceDialog(
				getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
	                            // Fire off an async request to actually get the permission
	                            // This will show the standard permission request dialog UI
	                            ActivityCompat.requestPermissions(Audio39481.this,
	                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                                    pendingType);
	                            break;

                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingItemId = -1;
	                            break;
	                        }
				}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingItemId = -1;
					}
				});
			}
            else
            {
                // Fire off an async request to actually get the permission
                // This will show the standard permission request dialog UI
                ActivityCompat.requestPermissions(Audio39481.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Types 1, 2 and 3 map to the matching RingtoneManager type; other values set nothing
            // but still clear the pending request below.
            switch (type)
            {
		            case 1:
		                setAudioAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
		                break;
		            case 2:
                setAudioAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
		                break;
		            case 3:
                setAudioAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
		                break;
            }

            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Shows a message with OK and Cancel; one listener gets both buttons and tells them apart by
     * the which argument, while dismissing by back goes to cancelListener.
     */
    private void showChoiceDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(text);

		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);

		builder.setOnCancelListener(cancelListener);

		Dialog dialog = builder.create();
		dialog.show();
	}

    /**
     * Finishes a storage permission request whose request code is the sound type; only a grant as
     * the first result sets the sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty result array, as with an interrupted request, counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
                    setAudioAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
                    setAudioAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
			break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		    break;
	}

        // Pending values are cleared after every result, including codes handled by the base
        // class.
        pendingType = -1;
        pendingItemId = -1;
    }

    private void requestWriteSettings(int type, int itemId)
    {
        pendingType = type;
        pendingItemId = itemId;

        showChoiceDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Opens the system screen where the user can let this package change
                            // system settings; the outcome returns to onActivityResult with
                            // request code 50.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                            startActivityForResult(intent, 50);
                        }
                        break;

                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingType = -1;
                            pendingItemId = -1;
                        }
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingItemId = -1;
                }
            }
        );
    }

    /**
     * From API 23 changing system settings needs a user grant checked with
     * Settings.System.canWrite; below that the method returns true.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Called when track details are ready, possibly off the main thread; it clears the request at
     * once, then on the handler swaps the progress dialog for the details dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
    {
        // Clearing trackInfoTask first means a later cancel of the progress dialog has nothing to
        // cancel.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog drops the progress dialog entirely rather than only hiding it.
                    removeDialog(3);

                    applyTrackInfo(audioItem, metadata);

                    // Fresh details start at the top of the scroll view.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends on whether the uri differs from lastBad7Html.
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
     * True when htmlId is non-null and differs from lastBad7Html; with lastBad7Html null, any
     * non-null id counts as new.
     */
    private boolean isNewHtml(String htmlId)
    {
        return htmlId != null && !htmlId.equals(lastBad7Html);
    }

    /**
     * Builds managed dialogs: 2 is the details dialog around trackInfoView, 3 is a cancellable
     * progress dialog shown while details load.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
                // The view is inflated once per dialog creation and kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView);

                // OK and cancel both end the showing state, so it is not restored after
                // recreation.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case 3:
            {
                // Indeterminate because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling stops the task, forgets the request and removes the
                                // dialog; once showTrackInfo has cleared trackInfoTask, this does
                                // nothing.
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;

                                    pendingItem = null;

                                    removeDialog(3);
                                }
                            }
                        });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog, including when managed dialogs are restored
     * after recreation: for 2 it fills the details, for 3 it starts fetching them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Content is only filled while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty title shows the track_has_no_title placeholder instead.
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        titleView.setText(trackTitle);
                    }
                    else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section has a heading, a divider line and a text view; an empty or
                // null value hides all three, so no empty section appears.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null)
                    {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null)
                    {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null)
                    {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                // final because the scroll runnable below captures the surrounding view.
                final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout, when the text has a
                            // height to scroll into; it uses the offset restored or reset earlier.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Without pendingItem there is nothing to fetch; an error runnable is posted and the
            // error logged.
            if (pendingItem != null)
            {
                final AudioItem audioItem = pendingItem;

                // Live streams get stream metadata from the network unless their uri equals
                // lastBad7Html, in which case empty metadata is shown at once.
                if (audioItem.type.isLiveStream())
                {
                    if (isNewHtml(audioItem.uri))
                    {
                        Audio39481$TrackLoadCallback callback = new Audio39481$TrackLoadCallback(this, audioItem);

                        pendingItem = audioItem;
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
                else
                {
                    // Other tracks read file metadata: assets through a file descriptor, anything
                    // else by uri.
                    Audio39481$TrackMetadataCallback callback = new Audio39481$TrackMetadataCallback(this, audioItem);

                    pendingItem = audioItem;

                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;

                        try
                        {
	                        String assetName = audioItem.uri;
	                        // A non-empty playlist folder is prefixed to the asset name: folder
	                        // "audio" and uri "a.mp3" open "audio/a.mp3".
	                        String audioFolder = currentPlaylist != null ? currentPlaylist.folder : null;

	                        if (audioFolder != null && !"".equals(audioFolder))
							{
	                            assetName = audioFolder + "/" + assetName;
							}

                            // openFd throws for assets stored compressed in the package; that
                            // lands in the catch below.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();

                            // On failure the request is cleared and a fallback runnable is posted
                            // to the handler.
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio39481$TrackInfoFallback(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);

                        trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Audio39481$TrackInfoErrorRunnable(this));
                }

                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Request 50 returns from the system settings screen: with the grant now present the pending
     * sound request moves on to the storage step; without it the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingItemId != -1)
                {
                    setSoundWithPermission(pendingType, pendingItemId);
                }
            }
            else
            {
                pendingType = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService()
    {
        // A phone type other than PHONE_TYPE_NONE means the device has a phone radio; a missing
        // TelephonyManager is also treated as having one.
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having phone service
        return telephony == null ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands the track at selectedIndex to SetRingtoneService as the given sound type after checks:
     * external storage mounted, valid item, not a live stream, and for ringtones a phone radio.
     * Each failed check shows a toast.
     */
    private void setAudioAsSound(int selectedIndex, int sound)
    {
        // Without mounted external storage the message names the sound type through getSoundName.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundName(sound));

            Toast.makeText(this,
                    message,
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            if (currentPlaylist != null)
            {
                AudioItem audioItem = null;

                if (currentPlaylist.isValidIndex(selectedIndex))
                {
                    audioItem = currentPlaylist.getItem(selectedIndex);
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundName(sound));

                        Toast.makeText(this,
                                message,
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && sound == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the item, the playlist folder for resolving its
                        // file and the RingtoneManager type; its result comes back as a local
                        // broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);

                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", sound);

                        startService(intent);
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
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; setAudioAsSound passes only the ringtone,
     * notification and alarm types, and any other value throws.
     */
    private String getSoundName(int sound)
    {
        switch (sound)
		{
		case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

        default:
	        throw new IllegalArgumentException("Invalid type: " + sound);
	}
    }

    /**
     * Builds the share sentence for an item. With title "Psalm", artist "A", no album and year
     * "1990" the inner text is "Psalm (A, 1990)"; a remote item gets " " and its uri added.
     * Without a title the uri alone is used, and the result is always formatted through
     * listening_to.
     */
    private String getListeningText(AudioItem item)
    {
        String combo = "";

        if (item != null)
        {
            String trackName = item.title;

            if (trackName != null && trackName.length() > 0)
            {
                String author = item.artist;
                String title = item.album;
                String year = item.year;

                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasTitle = title != null && title.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parenthesised details are added only when at least one of artist, album and year
                // is non-empty; they are joined with ", " in that order.
                if (hasAuthor || hasTitle || hasYear)
                {
                    combo = trackName + " (";

                    if (hasAuthor)
                    {
                        combo += author;

                        if (hasTitle)
                        {
                            combo += ", " + title;
                        }

                        if (hasYear)
                        {
                            combo += ", " + year;
                        }
                    }
                    else if (hasTitle)
                    {
                        combo += title;

                        if (hasYear)
                        {
                            combo += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        combo += year;
                    }

                    combo += ")";
                }
                else
                {
                    combo = trackName;
                }

                if (item.isRemote())
				{
                    if (combo.length() > 0)
                    {
                        combo = combo + " ";
                    }

                    combo = combo + item.uri;
                }
            }
            else
            {
                // Untitled items fall back to the uri; with no uri either, the inner text stays
                // empty.
                String trackUrl = item.uri;

                if (trackUrl != null && trackUrl.length() > 0)
                {
                    combo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, combo);
    }

    /**
     * Control buttons: play, pause and stop send service actions; previous and next go to the
     * service when it holds this playlist and otherwise move the local index; shuffle toggles and
     * repeat cycles.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands the service this playlist and asks it to play the current index, or 0
                // with no playlist.
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                    
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

                startService(i);

                eventName();
                getString(R.string.Audio39481_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39481");
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // When the service holds this playlist it changes the track; otherwise only the
            // highlighted row moves and the rows are redrawn.
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (currentPlaylist != null)
            {
                currentPlaylist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (currentPlaylist != null)
            {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Shuffle flips between SEQUENTIAL and SHUFFLE and reports the new state with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
		{
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for each new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
			{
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
     * Expands the refresh item's action view as a busy indicator; without the item yet, it sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefresh()
    {
        if (refreshMenuItem != null)
        {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if the item exists and always clears the deferred flag.
     */
    private void stopRefresh()
    {
        if (refreshMenuItem != null)
        {
		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service: reset to the no-track state when the service
     * is missing or holds another playlist, otherwise sets range, position, times, title, seek
     * handling and play/pause.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop sets it to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The empty state also stops blinking and redraws rows so no row appears as playing.
            if (audioService == null || !isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTitleText(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                // The seek bar range is the track duration, in the same units as getPosition, so
                // positions map straight onto it.
                seekBar.setMax(audioService.getDuration());

                // The title is only replaced when it has no view yet, no text, or shows no_track,
                // so text from broadcasts is not overwritten on each refresh.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                // -1 from the service means unknown and shows as 0:00, as does a duration of -1.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();

                if (duration != -1)
                {
                    setTotalTime(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }

                // A playing track starts the once-a-second progressUpdater chain.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while the service holds this playlist; the time label
            // follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener()
            {
                    @Override
		            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
			            if (isCurrentPlaylistPlaying())
				        {
							audioService.seekTo(progress);
	                    }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                    @Override
		            public void onStartTrackingTouch(SeekBar seekBar)
		            {
		            }

                    @Override
		            public void onStopTrackingTouch(SeekBar seekBar)
		            {
        		    }
		        });

            // Play or pause is shown by the service's current playing state.
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load Audio39481_playlist.json if it is not older than maxAgeMillis; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
	{
        Intent loadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39481.PlaylistManager.action.LOAD", null, this, Audio39481_PlaylistManager.class);

        loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39481_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
	}

    /**
     * Asks the manager to write the current playlist; the playlist is handed over through the
     * manager's static before the SAVE intent is started.
     */
    private void savePlaylistState()
    {
        Intent saveIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39481.PlaylistManager.action.SAVE", null, this, Audio39481_PlaylistManager.class);

        saveIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39481_playlist.json");
        Audio39481_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(saveIntent);
    }

    /**
     * Shows exactly one of play and pause: pause only when visible is true and the service holds
     * this playlist, play in every other case.
     */
    private void setPlayPauseVisible(boolean visible)
    {
        boolean playing = visible && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton ivShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (ivShuffle != null)
        {
            // SHUFFLE tints the existing icon with the active color; SEQUENTIAL and any other mode
            // reset the icon and use the inactive color.
            switch (shuffleMode)
            {
                case SHUFFLE:
                    ivShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    ivShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ivShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ivShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ivShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView ivRepeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (ivRepeat != null)
        {
            // ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain repeat icon, both in the
            // active color; OFF and any other mode use the plain icon in the inactive color.
            switch (repeatMode)
            {
                case OFF:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ivRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    ivRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ivRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    ivRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows text in the one reused toast; null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
			if (statusToast == null)
			{
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null)
			{
				statusToast.setText(text);
				statusToast.show();
			}
        }
    }

    /**
     * The time and title views are looked up on first use and kept, so these setters work whether
     * or not the controls stub has inflated.
     */
    private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

    private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

    private void setTitleText(String text)
    {
        // statusText is stored before the view lookup, so it is kept even when no title view
        // exists.
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Stops the blink and makes the time label visible again, so a stop during the hidden phase
     * does not leave it invisible.
     */
    private void stopBlink()
    {
        // The blink stops and the time shows only once the time view has been looked up.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the cache service is bound, the name is non-empty and the path getFilePath returns
     * exists on disk; false in every other case.
     */
    private boolean isCacheFilePresent(String uriString)
    {
        if (audioCacheService != null && uriString != null && uriString.length() > 0)
        {
            File file = new File(audioCacheService.getFilePath(uriString));

            return file.exists();
        }

        return false;
    }

    /**
     * Fills the details fields from an item and optional stream metadata; artist, album and year
     * are always cleared and the description comes from the item.
     */
    private void applyTrackInfo(AudioItem item, StreamMetadata metadata)
	{
        // The shared empty metadata instance counts as no metadata.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String lineFeed = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
            {
                // With a song title, item title "Station" and song "Song" become "Station", two
                // line separators, then "Song".
                trackTitle = item.title + lineFeed + lineFeed + metadata.getSongTitle();
            }
            else
            {
                trackTitle = item.title;
            }

            String defaultShoutcast = "";
            String offline = getString(R.string.metadata_status_offline);
            String online = getString(R.string.metadata_status_online);
            String streamStatus = online;

            // A non-zero status reads as online, 0 as offline.
            if (metadata.status != 0)
            {
                streamStatus = online;
            }
            else
            {
                streamStatus = offline;
            }

            // Status, current and unique listeners, peak, maximum and bitrate each take one line,
            // joined with the system line separator.
            StringBuilder builder = new StringBuilder();
            builder.append(streamStatus);
            builder.append(lineFeed);
            builder.append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners));
            builder.append(lineFeed);
            builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            builder.append(lineFeed);
            builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
            builder.append(lineFeed);
            builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));

            defaultShoutcast = builder.toString();
            trackShoutcast = defaultShoutcast;
        }
        else
        {
            // Without metadata the title is the item's and the trackShoutcast section is empty,
            // which hides it in the dialog.
            trackTitle = item.title;
            trackShoutcast = "";
        }

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Puts the seek bar and time label back to zero, looking the seek bar up if it was cleared.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Starts the blink timer, which then toggles the time label.
     */
    private void startBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Gives the service newPlaylist while keeping the service's current track selected in it. When
     * the service holds a different playlist, it returns without changing the service.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        // Nothing to sync without a service or a playlist.
        if (audioService == null || newPlaylist == null)
        {
            return;
        }

        Playlist audioServicePlaylist = audioService.getPlaylist();

        if (audioServicePlaylist != null)
        {
            Playlist.checkState();

            // When the service's playlist is not equal to currentPlaylist, which callers have
            // already set to newPlaylist, the current index has to be carried over.
            if (!audioServicePlaylist.isEqualTo((Object) currentPlaylist))
            {
                if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
                {
                    return;
                }

                // Find the service's current track in the new playlist.
                int srcPosition = audioServicePlaylist.getCurrentIndex();

                // The service's index is reused only if it still points at the service's current
                // item; otherwise the item is searched in the new playlist, first as an item and
                // then by uri.
                if (srcPosition == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(srcPosition),
                        audioService.getCurrentItem()))
                {
                    AudioItem audioItem = audioService.getCurrentItem();
                    srcPosition = audioItem != null ?
                            newPlaylist.indexOf(audioItem) : -1;

                    if (srcPosition == -1 && audioItem != null)
                    {
                        srcPosition = newPlaylist.indexOfUri(audioItem.uri);
                    }
                }

                // A search that found nothing leaves the new playlist's index unchanged.
                if (newPlaylist.isValidIndex(srcPosition))
                {
                    newPlaylist.setCurrentIndex(srcPosition);
                }
            }

            // The new playlist takes the service's playback state so rows show it.
            newPlaylist.playerState = audioService.getState();
        }

            // Also reached when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
    }

    /**
     * Redraws both mode icons from the stored preferences.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Mirrors playback broadcasts into the controls, ignoring them unless the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
	    @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra holds a PlaybackState name and is converted with valueOf.
                String stateName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing shows the service's title and the pause button and resets progress
                    // to 0:00 before playback begins.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);

                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Stopped resets progress and shows play; the title is cleared to "" unless it
                    // shows no_track.
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;

                    // Playing runs a full refresh, which also starts the progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;

                    // Paused shows play and starts the blinking time label.
                    case Paused:
                        setPlayPauseVisible(false);

                        startBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so the playing row's look follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts move the seek bar and label only while the seek bar is
                // known.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent
                                          .getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; otherwise, with the service stopped and a title other
                // than no_track, the title is cleared to "".
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
else
{
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    }

                setTitleText(text);
            }
            else if (!"com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; TRACK_CHANGED broadcasts reach no branch
                // and change nothing.
                String text = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");

                if (text != null)
                {
                    setTitleText(text);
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

            if (!"com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action);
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
	 * Applies the playlist manager's results: loaded and expanded playlists become
	 * currentPlaylist, a missing saved file leads to expansion, and an expansion error stops the
	 * indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before currentPlaylist is replaced: true when the service has no
                // playlist or holds the same playlist as the old one.
                boolean currentPlaylistIsValid = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // Stored modes override whatever the loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is read from the manager's static, the same handoff used
                // when saving and expanding.
                Playlist playlist = Audio39481_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // syncPlaylist runs after currentPlaylist is replaced, so it compares the
                    // service's playlist with the new one.
                    syncPlaylist(currentPlaylist);

                    refreshList();
                    updateIndicators();
                    // Saving at once writes the stored modes back into the file.
                    savePlaylistState();

                    // The service then holds the same instance as the screen, so later changes to
                    // one are seen through the other.
                    if (currentPlaylistIsValid)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // Paused playback of this playlist starts the blink timer again after the
                    // refresh above.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
                // Same steps as loading, without saving, since expandPlaylist already sets
                // SAVE_AFTER_EXPANDING, and without a controls refresh.
                boolean currentPlaylistIsValid = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio39481_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
				{
                    currentPlaylist = playlist;
                currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylist(currentPlaylist);

                refreshList();
                    updateIndicators();

                    if (currentPlaylistIsValid)
				{
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
					}
                }

                // The indicator stops even when the manager returned no playlist.
                stopRefresh();
			}
            else if (!"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39481.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING has an
                // effect, stopping the busy indicator.
                String statusString = intent
                        .getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
			        PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
				{
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                        stopRefresh();
					        break;

                        default:
                            break;
				}
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on disk
     * and the service's playback state. It returns whether anything changed, and only then are the
     * rows redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio39481 audio;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Becomes true whenever an entry changes, for a single redraw at the end.
            boolean updated = false;
            Playlist playlist = audio.currentPlaylist;
            AudioCacheService cacheService = audio.audioCacheService;

            if (playlist != null && cacheService != null)
            {
                // With the cache turned off every file check counts as missing, so saved entries
                // are marked unsaved.
                boolean useCache = CacheSettings.isCacheEnabled();
                // Enables re-requesting entries still in the QUEUED state.
                boolean removeQueued = CacheSettings.isAutoDownloadEnabled();

                // With a service, playing and paused states are also reconciled; without one only
                // the file checks below run.
                if (audio.audioService != null)
                {
                    boolean isCurrentPlaylist =
                            audio.currentPlaylist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in, so no row
                    // counts as current.
                    AudioItem currentAudioItem = isCurrentPlaylist ?
                            audio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = audio.currentPlaylist.size();

                    for (int j = 0; j < count; j++)
                    {
                        // Checked on each item so cancel(true) from onStop ends the loop early.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = audio.currentPlaylist.getItem(j);

                        if (audioItem == null)
                        {
                            continue;
                        }

                        String fromUri = audioItem.uri;
                        boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);

                        if (cacheService.containsItem(fromUri))
                        {
                            CacheItem item = cacheService.getCacheItem(fromUri);

                            // A saved entry whose file is gone is marked unsaved; an unsaved
                            // DOWNLOADED entry becomes saved when its file exists and goes back to
                            // NONE when it does not.
                            if (item.cached)
                            {
                                boolean hasCacheFile = useCache && audio.isCacheFilePresent(item.fileName);

                                if (!hasCacheFile)
                                {
                                    cacheService.setSaved(fromUri, false);
                                    updated = true;
                                }
                            }
                            else
                            {
                                if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasCacheFile = useCache && audio.isCacheFilePresent(item.fileName);

                                    if (hasCacheFile)
                                    {
                                        cacheService.setSaved(fromUri, true);
                                    }
                                    else
                                    {
                                        cacheService.setState(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }

                            // QUEUED entries are requested again when enabled, for downloadable
                            // non-live items; PLAYING or STREAMING entries other than the
                            // service's current track are set to STOPPED.
                            CacheItem.CacheState state = item.state;

                            // When removeQueued is set, QUEUED entries that are still
                            // downloadable, non-live items are passed to downloadUrl again.
                            if (removeQueued && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    cacheService.downloadUrl(audioItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentAudioItem))
                            {
                                cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while it plays and
                        // PAUSED while paused; a stopped service leaves it unchanged.
                        if (isCurrentPlaylist && isCurrentAudioItem)
                        {
                            if (audio.audioService.isPlaying())
                            {
                                if (audio.audioService.isStreaming())
                                {
                                    cacheService.setState(fromUri,
                                            CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    cacheService.setState(fromUri,
                                            CacheItem.CacheState.PLAYING);
                                }

                                updated = true;
                            }
                            else if (audio.audioService.isPaused())
                            {
                                cacheService.setState(fromUri,
                                        CacheItem.CacheState.PAUSED);

                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Same file checks without the playback states.
                    int count = audio.currentPlaylist.size();

                    for (int j = 0; j < count; j++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = audio.currentPlaylist.getItem(j);

                        if (audioItem == null)
                        {
                            continue;
                        }

                        String fromUri = audioItem.uri;

                        if (cacheService.containsItem(fromUri))
                        {
                            CacheItem item = cacheService.getCacheItem(fromUri);

                            if (item.cached)
                            {
                                boolean hasCacheFile = useCache && audio.isCacheFilePresent(item.fileName);

                                if (!hasCacheFile)
                                {
                                    cacheService.setSaved(fromUri, false);
                                    updated = true;
                                }
                            }
                            else
                            {
                                if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasCacheFile = useCache && audio.isCacheFilePresent(item.fileName);

                                    if (hasCacheFile)
                                    {
                                        cacheService.setSaved(fromUri, true);
                                    }
                                    else
                                    {
                                        cacheService.setState(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (audio.currentPlaylist != null)
            {
                AudioCacheService service = audio.audioCacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The background result is a Boolean telling whether entries changed; a cancelled task
            // or a missing list skips the redraw.
            boolean updated = ((Boolean)result).booleanValue();

            if (!isCancelled() && updated && audio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
