/*
 * Runs the audio player screen. It builds or loads a track list, shows it in a RecyclerView and
 * sends play, pause, seek, skip, shuffle and repeat commands to a bound AudioService. Playback
 * state comes back in two ways: local broadcasts handled by AudioServiceReceiver, and direct
 * queries on the bound service, which refreshPlaybackUi turns into the seek bar, time labels,
 * title and play/pause buttons. Loading, expanding and saving the playlist run in
 * Audio39552_PlaylistManager, whose broadcasts hand the finished Playlist back through a static
 * slot; the activity then merges it with the service's list. Services and receivers are bound and
 * registered in onStart and released in onStop. Long-press menus offer track info, sharing,
 * caching and setting a track as a system sound once the needed permissions are granted.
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

import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.AdvanceReason;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.LoadMode;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.RepeatMode;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The adapter created in refreshTrackList is given this activity as its context and as both
 * listener arguments, so row taps and long presses come back here as list positions through
 * onTrackClick and onCreateTrackContextMenu.
 */
public class Audio39552 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {

    private static boolean initialized = true;
	/**
	 * Static, so every instance of this screen shares one helper; isAdEnabled queries it with this
	 * activity and the key "none".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Only set by applyThemeColors(int, int), and only when the background it receives is not the
     * 0xffffffff sentinel.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance state and
     * compared with the no_track string to decide whether a broadcast or refresh may overwrite the
     * title.
     */
    private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. onStop unbinds without clearing it, so
	 * every use is guarded by a null check and, where playlists matter, by
	 * isCurrentPlaylistPlaying.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * True only between onServiceConnected and onServiceDisconnected/onStop of the cache
     * connection; onStart binds again while it is false.
     */
    private boolean audioCacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background reconciliation does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is saved only while the dialog
     * shows, and onPrepareDialog re-applies it through a posted scrollTo so the scroll happens
     * after layout.
     */
    int trackInfoScrollY;
    /**
     * These info strings make up the dialog content. showTrackInfo fills them, onPrepareDialog
     * shows a section only when its string is non-empty, and they survive recreation through the
     * saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while the progress dialog is up. It is cleared by
     * showTrackInfo or by cancel. A restored non-null value makes onCreate load the playlist file
     * with a zero max age.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. Non-null means retrieval is in progress; cancelling the progress
     * dialog and onDestroy both cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose fetch returned null metadata; isNewTrackInfoSource
     * compares against it so that stream is not fetched again. Being volatile, a write from any
     * thread is visible to the UI thread.
     */
    volatile String lastInfoSource;
    private MetadataLoader metadataLoader;

	/**
	 * The list shown on screen. It is replaced by the service's instance when both describe the
	 * same playlist, or by the manager's result after a load or expansion.
	 */
	private Playlist playlist;
	/**
	 * True when Playlist.isExpandable reports that the track resources need expanding. The list
	 * then comes from Audio39552_PlaylistManager instead of being built directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start the first track once both the playlist and the service are ready;
	 * onServiceConnected and refreshTrackList each consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the platform asks for a retained instance during a configuration change, and
	 * cleared again in onPause.
	 */
	private boolean retainingInstance;

    /**
     * Used only as the label index for the fallback share text from AudioLabels.getLabel.
     */
    int currentTrackIndex = -1;
    /**
     * The sound-type request code (RING_PERMISSION, NOTIFICATION_PERMISSION or ALARM_PERMISSION)
     * and list position kept across permission dialogs and the system settings screen. -1 means
     * nothing is pending, and each outcome resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so rapid messages replace each other instead of queueing.
     */
    private Toast toast = null;
	/**
	 * Tint for the main controls and the active state of the shuffle/repeat indicators; recomputed
	 * by applyThemeColors.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Tint for the inactive state of the shuffle and repeat indicators. It falls back to
	 * primaryColor when the theme gives no secondary color.
	 */
	private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound turns true on connection. serviceBindRequested stops a second bindService while
     * a bind is still pending. onStop clears both so the next onStart binds again.
     */
    private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
    /**
     * These flags gate the matching long-press entries; onCreateTrackContextMenu and
     * onContextItemSelected both check them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blinkTimer tick so the elapsed time flashes while playback is paused.
     */
    private boolean timeVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted here run on the UI
     * thread even when a fetch listener calls from elsewhere.
     */
    private final Handler uiHandler = new Handler();

    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Display rotation captured in onCreate; stays -1 if no display is available.
     */
    private int rotation = -1;
	/**
	 * Track index from the launching intent's TAG_AUTO_PLAY extra, read only on a fresh start. It
	 * is consumed once, by whichever of onServiceConnected or refreshTrackList first sees both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Records a request to start the refresh spinner made before the refresh menu item exists;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startRefreshWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set true for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True from showing the result dialog until it is confirmed or cancelled; saved so the dialog
	 * can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Refresh menu item whose action view acts as the spinner; null when the item was removed from
	 * the menu.
	 */
	private MenuItem refreshMenuItem;

    /**
     * Connection to AudioService. On connect it caches the service, redraws the controls,
     * reconciles playlists and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binderIn) {
            // The cast works because the service returns a ServiceBinder from the same process.
            // audioService is still null-checked below before use.
            ServiceBinder binder = (ServiceBinder)binderIn;
	        audioService = (AudioService)binder.serviceRef.get();
	        serviceBound = true;

	        // Redraws first, so the seek bar and buttons reflect the service before the playlist
	        // is swapped.
	        refreshPlaybackUi();
	        // When the service is paused on this screen's playlist, the blinking time display
	        // restarts to show the paused state.
	        if (audioService != null && isCurrentPlaylistPlaying() &&
		            audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
	        }

			// Hand our playlist to the service if it has none, or take over
			// the service's playlist if it matches ours.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets our list. startPosition 0 and autoResume off make the next
				// play begin from the start of a track instead of a remembered offset.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Both sides now share one Playlist object, so index changes made by the
					// service show up directly in the adapter.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter =
						(PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				if (autoPlayTrack >= 0) {
					// Auto-play never interrupts the service while it plays, even on another list.
					// For example, autoPlayTrack 3 with the service playing drops the request;
					// with it stopped, track 3 starts. Either way the request is consumed.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Indicators follow the modes stored in preferences, not the service's own values.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

	/**
	 * Connection to AudioCacheService, used for per-track download state and playback progress.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binderIn) {
			ServiceBinder binder = (ServiceBinder)binderIn;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			audioCacheBound = true;
			// mergeAndDelete receives the shared cache file name and setCurrentFile the per-screen
			// name, in that order, before any cache state is read.
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.setCurrentFile("Audio39552_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// Drops the metadata loader along with the cache connection.
			metadataLoader = null;
		}
	};

	/**
	 * Each tick flips the current-time label. resetTimeDisplay stops the timer and forces the
	 * label visible so it never stays hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
			if (currentTimeView != null) {
				if (timeVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// The flag is flipped after being applied. Starting from false, the first tick
				// hides the label, the second shows it, and so on.
				timeVisible = !timeVisible;
			}
		}
	});

    /**
     * Moves the seek bar and elapsed time once a second. It re-posts itself only while the service
     * reports playing and the seek bar is still cached; onStop nulls seekBar, which ends the
     * chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position. The bar clamps the value to its
					// minimum of 0 and the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// Posting on the seek bar ties the callback to that view's attachment to the
					// window.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
            }
        }
    };

    @Override
    protected final boolean isAdEnabled() {
        // Ads are shown only when the shared helper enables them for this activity under the key
        // "none".
        return activityHelper.isEnabled(this, "none");
    }

	@Override
	public final String[] getActivityClasses() {
		// Resource array listing the activity classes handed to the base activity.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio39552_activity_title);
	}

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up controls and the list, restores saved state, and either starts the asynchronous
     * playlist load or builds the list from resources right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // Must be set before onStart, which registers every receiver through this manager.
	    broadcastManager = LocalBroadcastManager.getInstance(this);

	    setActivityTitle(R.string.Audio39552_activity_title);

        // The control bar is a ViewStub. setInflatedId(-1) (View.NO_ID) keeps the inflated
        // layout's own root id, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

		// The play and pause buttons are cached in fields that updatePlayPauseButtons also fills
		// lazily; the other buttons are only looked up here to attach the click listener.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null)
            b.setOnClickListener(this);
        b = (ImageButton)findViewById(R.id.next);
        if (b != null)
            b.setOnClickListener(this);
        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null)
        	b.setOnClickListener(this);
        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null)
        	b.setOnClickListener(this);

	    // A fixed-size RecyclerView lets adapter changes skip re-measuring the list itself.
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    // Restores the info dialog state, title, refresh flags and the expandable flag that
	    // survive recreation.
	    if (savedInstanceState != null) {
		    showingTrackInfo = savedInstanceState.getBoolean(TAG_SHOWING_INFO);
		    lastInfoSource = savedInstanceState.getString(TAG_LAST_HTML);
		    pendingItem = (AudioItem)savedInstanceState.getParcelable(TAG_GETTING_INFO);
		    trackInfoTitle = savedInstanceState.getString(TAG_INFO_TITLE);
		    trackInfoAlbum = savedInstanceState.getString(TAG_INFO_ALBUM);
		    trackInfoArtist = savedInstanceState.getString(TAG_INFO_ARTIST);
		    trackInfoYear = savedInstanceState.getString(TAG_INFO_YEAR);
		    trackInfoShoutcast = savedInstanceState.getString(TAG_INFO_SHOUTCAST);
		    trackInfoDescription = savedInstanceState.getString(TAG_INFO_DESCRIPTION);
		    trackInfoScrollY = savedInstanceState.getInt(TAG_INFO_SCROLL, 0);
		    statusText = savedInstanceState.getString(TAG_STATUS_TEXT);
		    // Shows the saved title before the service reconnects, so the bar does not flash the
		    // no_track text.
		    if (statusText != null)
                setTrackTitle(statusText);
		    startRefreshWhenReady = savedInstanceState.getBoolean(TAG_REFRESH_READY);
		    refreshNeeded = savedInstanceState.getBoolean(TAG_EXTRA_MENU);
		    playlistExpandable = savedInstanceState.getBoolean(TAG_EXPANDABLE);
	    }

	    Intent intent = getIntent();
	    // The auto-play request is read only on a fresh launch, so rotating the screen does not
	    // start the track again.
	    if (intent != null && savedInstanceState == null) {
		    autoPlayTrack = intent.getIntExtra(TAG_AUTO_PLAY, -1);
		    intent.getBooleanExtra("fromNotification", false);
        }

	    autoPlayPending = false;

	    // When the manager is not already loading or expanding, this screen starts the work
	    // itself; otherwise it waits for the manager's broadcast.
	    if (!Audio39552_PlaylistManager.isLoadingOrExpanding(this)) {
	        playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39552_track_types,
                    R.array.Audio39552_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// Loads the saved playlist file. A zero max age is passed while an info dialog is
				// showing or pending; otherwise the max age is one day, 24*60*60*1000 = 86,400,000
				// ms.
				if (showingTrackInfo || pendingItem != null)
					loadPlaylistFile(0);
				else
					loadPlaylistFile(24 * 60 * 60 * 1000);
			} else {
				// A list that needs no expansion is built synchronously from the four resource
				// arrays, with modes from preferences and this class as owner, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio39552/playlist_342287_214224_39552";
				Playlist.PlaylistExpander configured = expander.addTracks(this,
						R.array.Audio39552_track_files,
						R.array.Audio39552_track_titles,
						R.array.Audio39552_track_descriptions,
						R.array.Audio39552_track_types);
				configured.loadMode = LoadMode.AUTOMATIC;
				configured.shuffleMode = getPlaylistMode();
				configured.repeatMode = getRepeatMode();
				configured.ownerClassName = getClass().getName();
				playlist = configured.build();
				refreshTrackList();
			}
		} else {
			// While the manager is busy, a fresh start recomputes the expandable flag and a
			// restored instance keeps its saved one. A running expansion restarts the spinner,
			// which is deferred until the menu exists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio39552_track_types,
						R.array.Audio39552_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio39552_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// 0xffffffff tells applyThemeColors to take its foreground color from the toolbar theme.
		applyThemeColors(0xffffffff);
    }

	/**
	 * Derives primaryColor and secondaryColor and tints each control. An input of 0xffffffff means
	 * to use the toolbar theme's text color; if that theme attribute is missing, primaryColor
	 * keeps its current value. secondaryColor starts equal to primaryColor and is replaced by the
	 * theme's secondary text color when the attribute resolves.
	 */
	private void applyThemeColors(int primary) {
		if (primary == 0xffffffff) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0)
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, resId));
		}
		else
		    primaryColor = primary;
		secondaryColor = primaryColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0)
			secondaryColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemeColor(this, resId), primaryColor);

		// Transport controls and time labels get primaryColor. The indicators start with
		// secondaryColor, and updateShuffleIndicator and updateRepeatIndicator later set their
		// mode-specific tint.
		ImageView img = (ImageView)findViewById(R.id.play);
		if (img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView)findViewById(R.id.pause);
		if (img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(primaryColor);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(primaryColor);
		img = (ImageView)findViewById(R.id.prev);
		if (img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView)findViewById(R.id.next);
		if (img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView)findViewById(R.id.indicator_shuffle);
		if (img != null)
			img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView)findViewById(R.id.indicator_repeat);
		if (img != null)
			img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(primaryColor);
    }

	@Override
    protected final void applyThemeColors(int backgroundColor, int foregroundColor) {
	    if (backgroundColor != 0xffffffff) {
		    controlsBackgroundColor = backgroundColor;
		    LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
		    if (controls != null)
			    controls.setBackgroundColor(controlsBackgroundColor);
	    }
	    applyThemeColors(foregroundColor);
    }

	/**
	 * Builds the string "audio_event": "Audio" lowercased gives "audio", then "_event" is
	 * appended.
	 */
	private static String getEventPrefix() {
        String cls = "Audio".toLowerCase();
        StringBuilder sb = new StringBuilder();
        sb.append(cls);
        sb.append("_event");
        return sb.toString();
	}

    /**
     * Binds both services and registers the three local receivers, each guarded so repeated starts
     * do not register twice, then redraws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

	    playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        // The PLAYER_TYPE extra is fixed at 0 here. Both flags must be false, so an onStart that
        // runs while a bind is pending does not bind twice.
        if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
            intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // This guard turns true only once the cache service connects, so it protects against
        // binding again after a completed bind, not a pending one.
        if (!audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach it; it listens for the five player service actions.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Receives the ringtone service's success and error results.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
		        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

	    // Receives the manager's loaded, not-loaded, saved, expanded and error broadcasts.
	    if (playlistManagerReceiver == null) {
		    IntentFilter filter = new IntentFilter(
				    "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39552.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39552.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39552.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null)
			    broadcastManager.registerReceiver(playlistManagerReceiver, filter);
	    }

	    // If the service is not known yet this shows the idle state; onServiceConnected redraws
	    // again once it connects.
	    refreshPlaybackUi();
    }

	/**
	 * On returning to a stopped screen, an expandable playlist follows the manager's stored
	 * status: EXPANDED expands again and SAVED reloads the file with a one-day max age. Any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio39552_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistFile(24 * 60 * 60 * 1000);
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
	    // Stores the list scroll position and playback state while the activity is still in a
	    // known state.
	    savePlaybackPosition();
	    retainingInstance = false;
    }

	@Override
	public final void reloadAds() {
		super.reloadAds();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
    protected void onStop() {
	    super.onStop();

	    // Saves the playlist file unless the manager is already saving or expanding, so two writes
	    // do not overlap.
	    if (playlistExpandable && !Audio39552_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();

	    if (cacheSyncTask != null) {
	    	cacheSyncTask.cancel(true);
	    	cacheSyncTask = null;
        }

        // Clearing serviceBindRequested as well lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
	        serviceBindRequested = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
        }

        // Each receiver is unregistered and nulled so onStart registers a fresh one.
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

	    // Dropping the cached seek bar ends the progressUpdater chain. A null trackTitleView makes
	    // the next refreshPlaybackUi take the title from the service.
	    trackTitleView = null;
        seekBar = null;

		stopRefreshAnimation();
    }

	@Override
	protected void onDestroy() {
		// Cancels any running fetch so its listener does not post a dialog to a destroyed
		// activity.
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
	 * Marks that the platform is retaining an instance across the configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Bundle keys for the state written in onSaveInstanceState and read in onCreate. TAG_LAST_HTML
	 * holds lastInfoSource and TAG_AUTO_PLAY is an intent extra key.
	 */
	private static String TAG_SHOWING_INFO = "ShowingTrackInfo";
	private static String TAG_LAST_HTML = "LastBad7Html";
	private static String TAG_GETTING_INFO = "GettingTrackInfo";
	private static String TAG_INFO_TITLE = "TrackInfoTitle";
	private static String TAG_INFO_ALBUM = "TrackInfoAlbum";
	private static String TAG_INFO_ARTIST = "TrackInfoArtist";
	private static String TAG_INFO_YEAR = "TrackInfoYear";
	private static String TAG_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static String TAG_INFO_DESCRIPTION = "TrackInfoDescription";
	private static String TAG_INFO_SCROLL = "TrackInfoScrollY";
	private static String TAG_REFRESH_READY = "StartProgressWhenActionReady";
	private static String TAG_EXTRA_MENU = "NeedRefreshAction";
	private static String TAG_EXPANDABLE = "PlaylistIsExpandable";
	private static String TAG_AUTO_PLAY = "AutoPlayTrack";
	private static String TAG_STATUS_TEXT = "StatusText";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is written only when present; onCreate then reads null for a missing
		// key.
		if (pendingItem != null)
			outState.putParcelable(TAG_GETTING_INFO, pendingItem);
		outState.putString(TAG_LAST_HTML, lastInfoSource);
		outState.putBoolean(TAG_SHOWING_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the
		// last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View sc = trackInfoView.findViewById(R.id.scrollview);
			if (sc != null) {
				trackInfoScrollY = sc.getScrollY();
				outState.putInt(TAG_INFO_SCROLL, trackInfoScrollY);
			}
		}
		outState.putString(TAG_INFO_TITLE, trackInfoTitle);
		outState.putString(TAG_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TAG_INFO_ARTIST, trackInfoArtist);
		outState.putString(TAG_INFO_YEAR, trackInfoYear);
		outState.putString(TAG_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TAG_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(TAG_REFRESH_READY, startRefreshWhenReady);
		outState.putBoolean(TAG_EXTRA_MENU, refreshNeeded);
		outState.putBoolean(TAG_EXPANDABLE, playlistExpandable);
		outState.putString(TAG_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Starts a full playlist rebuild in the manager service. It prepares a Playlist with the path,
	 * modes and owner, passes the resource array ids and file name, and asks the manager to save
	 * after expanding. The reply arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39552.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio39552_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio39552/playlist_342287_214224_39552";
		expander.loadMode = LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist aList = expander.build();
		// The Playlist object itself goes through this static setter; the intent carries only
		// resource ids, the file name and the save flag.
		Audio39552_PlaylistManager.setCurrentPlaylist(aList);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio39552_track_files);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio39552_track_titles);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio39552_track_descriptions);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio39552_track_types);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
				"Audio39552_playlist.json");
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	/**
	 * Puts the current playlist into the list view. The adapter is created once and later only
	 * given the new playlist. Scroll restores from the "listIndex" value written by
	 * savePlaybackPosition, and a pending auto-play is consumed if the service is ready.
	 */
	private void refreshTrackList() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio39552);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play only starts when the service is stopped, or paused on a different
				// playlist. Either way the request is consumed.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				// Same rule as above, but for the start-from-the-top request, which always plays
				// index 0.
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventPrefix();
		getString(R.string.Audio39552_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39552");
	}

	/**
	 * Starts the track at a list position. The playlist's current index moves first, then the item
	 * is fetched through the adapter. The service gets the playlist and a play command carrying
	 * TRACK_INDEX. If the service is unbound, the same intent is used to bind; if bound, the
	 * controls redraw at once.
	 */
	private void playTrackAt(int pos) {
		if (playlist != null)
			playlist.setCurrentIndex(pos);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem)((PlaylistAdapter)adapter).getItem(pos);
		// With no adapter or no item at pos, nothing is sent, although the playlist's current
		// index has already moved.
		if (item == null)
			return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			// Sent with startService, so playback keeps the service running after onStop unbinds.
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", pos);
			startService(intent);
			// Forces the next refreshPlaybackUi to take the title from the service instead of
			// keeping the old text.
			trackTitleView = null;
			// Binding with the play intent covers a press that arrives before the connection from
			// onStart is complete.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else
				refreshPlaybackUi();
		}
	}

	/**
	 * Writes the first fully visible row, the player state name and the current track index to
	 * this activity's private preferences. commit writes synchronously, so the values are stored
	 * before onPause returns.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) occurs when no row is fully visible, for example in an empty list,
			// and is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();
				if (e != null) {
					e.putInt("listIndex", listIndex);
					if (playlist != null) {
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
        }
	}

	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * A named preferences file, so the shuffle and repeat choices are shared by every screen that
	 * opens the same name.
	 */
	private SharedPreferences getUiPreferences() {
		return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service and the playlist, updates the indicator and stores the
	 * mode name. A non-empty message is shown as a toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getUiPreferences();
		SharedPreferences.Editor editor;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setPlaylistMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			// Only a switch to SHUFFLE reorders the list; returning to SEQUENTIAL just changes the
			// mode field here.
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist sPlaylist = null;
		if (audioService != null)
			sPlaylist = audioService.getPlaylist();
		if (sPlaylist != null) {
			// The service's list gets the new mode even when it belongs to another screen.
			sPlaylist.shuffleMode = mode;
			// The service's playlist is only shuffled when it is not the same as ours.
			if (mode == ShuffleMode.SHUFFLE &&
					(playlist == null || !sPlaylist.hasSameOrder(playlist)))
				sPlaylist.shuffle();
		}

		// Stores the mode name so getPlaylistMode, onPrepareOptionsMenu and newly built playlists
		// all follow this choice.
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getUiPreferences();
		SharedPreferences.Editor editor;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF. RepeatMode.valueOf throws
	 * IllegalArgumentException for a name that is not a constant and never returns null, so the
	 * fallback chain runs only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences prefs = getUiPreferences();
		RepeatMode mode = null;
		if (prefs != null)
			mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup for the shuffle mode, defaulting to SEQUENTIAL; valueOf has the same exception
	 * and non-null behavior.
	 */
	private ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getUiPreferences();
		ShuffleMode mode = null;
		if (prefs != null) {
			String defShuffleMode = ShuffleMode.SEQUENTIAL.name();
			mode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, defShuffleMode));
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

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
		} else
			menu.removeItem(R.id.share);

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startRefreshWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.createOptionsMenu(inflater, menu);
    }

	/**
	 * Checks the radio items from stored preferences each time the menu opens, so they match
	 * changes made with the indicator buttons. Any shuffle mode other than SEQUENTIAL checks the
	 * "on" item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				ShuffleMode mode = getPlaylistMode();
				int id = R.id.shuffle_mode_on;
				if (mode == ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				MenuItem item = shuffleMenu.findItem(id);
				if (item != null)
				    item.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = repeatMenu.findItem(id);
				if (item != null)
				    item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
	            // The scroll position is saved before the list is rebuilt, so refreshTrackList can
	            // restore it afterwards.
	            savePlaybackPosition();

	            expandPlaylist();

	            getEventPrefix();
	            getString(R.string.Audio39552_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39552");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
                break;

            // Repeat items are applied only when a playlist exists; without one they fall through
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;

			// Share text comes from the first source available: the service's now-playing text
			// (unless it equals no_track) plus the uri of a remote item; else the playlist's
			// current item through buildShareText; else a label for currentTrackIndex. For
			// example, now-playing text T on a remote item with uri U gives the listening_to text
			// for T, a space, then U.
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String tempStr = audioService.getNowPlayingText();
					if (tempStr != null && tempStr.length() > 0 &&
							!tempStr.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, tempStr);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0)
							text = text + " ";
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					text = buildShareText(currentItem);
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to,
							AudioLabels.getLabel(this, currentTrackIndex));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;

			// Stop goes to the service as a started command, so it works even when the service's
			// list belongs to another screen.
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				handled = true;
				break;
		}

        return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * Group ids identify the action and the item id carries the list position, so
	 * onContextItemSelected can act on the right row.
	 */
	private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
	private static final int NOTIFICATION_SOUND_CONTEXT_MENU_GROUP = 2;
	private static final int ALARM_SOUND_CONTEXT_MENU_GROUP = 3;
	private static final int SHARE_CONTEXT_MENU_GROUP = 4;
	private static final int SHOW_TRACK_INFO_CONTEXT_MENU_GROUP = 6;
	private static final int DOWNLOAD_PLAY_CONTEXT_MENU_GROUP = 11;
	private static final int DOWNLOAD_ENQUEUE_CONTEXT_MENU_GROUP = 12;
	private static final int DOWNLOAD_RETRY_CONTEXT_MENU_GROUP = 13;
	private static final int PLAY_NEXT_IN_LIST_CONTEXT_MENU_GROUP = 14;
	private static final int PLAY_CLEAR_LIST_AND_PLAY_CONTEXT_MENU_GROUP = 15;
	private static final int PAUSE_CONTEXT_MENU_GROUP = 16;
	private static final int STOP_CONTEXT_MENU_GROUP = 17;
	private static final int RESET_CONTEXT_MENU_GROUP = 18;
	private static final int REMOVE_DOWNLOAD_CONTEXT_MENU_GROUP = 19;

	/**
	 * True whenever the service and playlist both exist and the service holds the same playlist by
	 * isSamePlaylist, whatever its playback state.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(SHOW_TRACK_INFO_CONTEXT_MENU_GROUP, pos, 0,
					R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && isPhone()) {
				menu.add(RINGTONE_CONTEXT_MENU_GROUP, pos, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION_SOUND_CONTEXT_MENU_GROUP, pos, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM_SOUND_CONTEXT_MENU_GROUP, pos, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(SHARE_CONTEXT_MENU_GROUP, pos, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items that do not carry a row position (id -1) are left to the base class.
		int pos = item.getItemId();
		if (pos == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			case RINGTONE_CONTEXT_MENU_GROUP:
				if (ringtoneEnabled) {
					// Writing a system sound needs the write-settings permission first. Without it
					// the user is sent to the settings screen, and onActivityResult continues to
					// the storage permission step.
					if (canWriteSystemSettings())
						requestStorageAndSetSound(RING_PERMISSION, pos);
					else
						requestWriteSettingsAndSet(RING_PERMISSION, pos);
				}
				break;
			case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP:
				if (notificationEnabled) {
					if (canWriteSystemSettings())
						requestStorageAndSetSound(NOTIFICATION_PERMISSION, pos);
					else
						requestWriteSettingsAndSet(NOTIFICATION_PERMISSION, pos);
				}
				break;
			case ALARM_SOUND_CONTEXT_MENU_GROUP:
				if (alarmEnabled) {
					if (canWriteSystemSettings())
						requestStorageAndSetSound(ALARM_PERMISSION, pos);
					else
						requestWriteSettingsAndSet(ALARM_PERMISSION, pos);
				}
				break;
			case SHARE_CONTEXT_MENU_GROUP:
				if (shareContextEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem aItem = playlist.getItem(pos);
						if (aItem != null) {
							String text = buildShareText(aItem);
							// buildShareText always wraps its result in the listening_to string,
							// so the length check only matters if that string can format to empty.
							if (text.length() == 0)
								text = getString(R.string.listening_to,
										AudioLabels.getLabel(this, currentTrackIndex));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else
							Toast.makeText(this,
									com.dalvitix.dev11.englishaudiobiblenrsv.R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this,
								com.dalvitix.dev11.englishaudiobiblenrsv.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;
			case SHOW_TRACK_INFO_CONTEXT_MENU_GROUP:
				if (playlist == null)
					break;
				AudioItem aItem = playlist.getItem(pos);
				if (aItem == null)
					break;
				aItem.type.isLiveStream();
				// The progress dialog's onPrepareDialog reads pendingItem to start the fetch, so
				// it must be set before showDialog.
				pendingItem = aItem;
				showDialog(DIALOG_TRACK_INFO);
				break;
			case DOWNLOAD_ENQUEUE_CONTEXT_MENU_GROUP:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(pos);
					if (cacheItem != null && cacheItem.isDownloadable() &&
							!cacheItem.type.isLiveStream()) {
						// With the cache service bound the download starts directly; otherwise a
						// DOWNLOAD command with AUTOPLAY false starts the service.
						if (audioCacheService != null)
							audioCacheService.downloadUrl(cacheItem.uri);
						else {
							Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", cacheItem.uri);
							intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case DOWNLOAD_PLAY_CONTEXT_MENU_GROUP:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(pos);
					// Live streams and items that are not downloadable cannot be cached, so the
					// entry does nothing for them.
					if (cacheItem == null || !cacheItem.isDownloadable() ||
							cacheItem.type.isLiveStream()) {
						break;
					}
					// Each PendingIntent gets its own request code from IdGenerator.
					// PendingIntents that differ only in extras would otherwise share one token
					// and overwrite each other's extras.
					int playIntentId = IdGenerator.next();
					Playlist p = playlist;
					String title = cacheItem.title;
					Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", pos);
					playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
					if (p != null)
						playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", p.id);
					playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
							Audio39552_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
					// The nested load intent lets the receiver of the play intent reload this
					// screen's saved playlist file before playing, independent of this activity.
					Intent loadIntent = Audio39552_PlaylistManager.createLoadIntent(this,
							"Audio39552_playlist.json");
					playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(),
									loadIntent, 0));
					PendingIntent pendingPlay = PendingIntent.getService(this,
							playIntentId, playIntent, 0);
					if (pendingPlay != null) {
						if (audioCacheService != null)
							audioCacheService.download(cacheItem.uri, false, true,
								pendingPlay);
						else {
							Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", cacheItem.uri);
							intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
							intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(intent);
						}
						getEventPrefix();
						getString(R.string.Audio39552_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio39552");
					}
					else {
						Toast.makeText(this,
								com.dalvitix.dev11.englishaudiobiblenrsv.R.string.
									error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case DOWNLOAD_RETRY_CONTEXT_MENU_GROUP:
				// Acts only through a bound cache service; there is no service-command fallback
				// here.
				if (playlist != null && audioCacheService != null) {
					AudioItem cacheItem = playlist.getItem(pos);
					if (cacheItem != null)
						audioCacheService.cancelDownload(cacheItem.uri);
				}
				break;
			case REMOVE_DOWNLOAD_CONTEXT_MENU_GROUP:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(pos);
					if (cacheItem != null) {
						if (audioCacheService != null)
							audioCacheService.deleteCached(cacheItem.uri);
						else {
							Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
									cacheItem.uri);
							startService(intent);
						}
					}
				}
				break;
			case RESET_CONTEXT_MENU_GROUP:
			{
				// If the row is the current track of the service's matching list, playback seeks
				// to 0 and the stored progress is cleared. For any other row only the stored
				// progress is cleared, which needs the cache service. The local refreshNeeded
				// hides the field of the same name.
				if (audioService != null && playlist != null) {
					boolean refreshNeeded = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(pos)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(pos), 0);
						}
						refreshNeeded = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(pos), 0);
						refreshNeeded = true;
					}

					if (refreshNeeded) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			case PLAY_NEXT_IN_LIST_CONTEXT_MENU_GROUP:
			    playTrackAt(pos);
			    getEventPrefix();
			    getString(R.string.Audio39552_activity_title);
			    Analytics.trackEvent("Audio", "Play", "Audio39552");
				break;
			case PLAY_CLEAR_LIST_AND_PLAY_CONTEXT_MENU_GROUP:
				playTrackAt(pos);
				getEventPrefix();
				getString(R.string.Audio39552_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39552");
				break;
			case PAUSE_CONTEXT_MENU_GROUP:
				// Pause and stop apply only when the row is the current track of the service's
				// list and that list matches this screen's.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(pos)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;
			case STOP_CONTEXT_MENU_GROUP:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(pos)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every recognised group reports the item as handled, even when its feature flag is off
		// and nothing happened.
		return true;
	}

	/**
	 * The first three codes serve both as permission request codes and as the pending sound type.
	 * MODIFY_SETTINGS_REQUEST marks the return from the system write-settings screen.
	 */
	private static final int RING_PERMISSION = 1;
	private static final int NOTIFICATION_PERMISSION = 2;
	private static final int ALARM_PERMISSION = 3;
	private static final int MODIFY_SETTINGS_REQUEST = 50;

	/**
	 * Makes sure storage can be written, then sets the sound. The type and position are stored
	 * first, because a permission prompt returns through onRequestPermissionsResult, which reads
	 * them back. With the permission already granted, the sound is set at once and the pending
	 * state cleared.
	 */
	private void requestStorageAndSetSound(int requestCode, int index) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.
						OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending sound type, so
								// onRequestPermissionsResult can tell which sound to set.
								ActivityCompat.requestPermissions(Audio39552.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
								break;
							default:
								// Declining the rationale abandons the request, so a later
								// unrelated result cannot act on a stale position.
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				showPermissionRationale(getString(R.string.file_save_permission_request),
						clickListener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		} else {
			switch (requestCode) {
				case RING_PERMISSION:
					setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_PERMISSION:
					setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_PERMISSION:
					setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 * Dismissing with Back or outside the dialog goes to the cancel listener.
	 */
	private void showPermissionRationale(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dlg = new AlertDialog.Builder(this).
				setMessage(message).setPositiveButton(android.R.string.ok, clickListener).
				setNegativeButton(android.R.string.cancel, clickListener).
				setOnCancelListener(cancelListener).create();
		dlg.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
		switch (requestCode) {
			case RING_PERMISSION:
			    if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSION:
				if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains why write-settings access is needed and, on OK, opens the system screen for this
	 * package. The answer returns to onActivityResult with MODIFY_SETTINGS_REQUEST.
	 */
	private void requestWriteSettingsAndSet(final int requestCode, final int index) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = index;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
						startActivityForResult(intent, MODIFY_SETTINGS_REQUEST);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				clickListener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Before API level 23 there is no runtime check for this, so true is returned; from 23 on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSystemSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Id 3 is the progress dialog shown while fetching; DIALOG_TRACK_INFO - 1, that is 2, is the
	 * result dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 3;

	/**
	 * Called by the fetch listeners with the finished metadata. The fetch state is cleared at once
	 * so a new request can start. The dialog work is posted to the UI thread: it fills the info
	 * strings, replaces the progress dialog with the result dialog and logs whether the source was
	 * new.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		metadataTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Dismisses the progress dialog and discards it, so a later request builds it
					// again.
					removeDialog(DIALOG_TRACK_INFO);
					boolean showInfoDialog = true;
					// Compared with !=, so only the very object returned by empty() counts as no
					// metadata; null also takes the else branch.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						String tempStr = metadata.getSongTitle();
						// A non-empty song title goes under the item title after two line
						// separators; otherwise only the item title is used.
						if (tempStr.length() > 0)
							trackInfoTitle = item.title + newLine + newLine + tempStr;
						else
							trackInfoTitle = item.title;
						StringBuilder sb = new StringBuilder();
						int resId = R.string.metadata_status_offline;
						// A non-zero status shows "online". Listener counts and bitrate
						// follow, one per line.
						if (metadata.status != 0)
							resId = R.string.metadata_status_online;
						sb.append(getString(resId)).append(newLine);
						sb.append(getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners)).append(newLine);
						sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
								.append(newLine);
						sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
								.append(newLine);
						sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = sb.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						showInfoDialog = true;
					}

					// File and stream metadata here carry no artist, album or year, so those
					// sections are hidden, and the description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					if (showInfoDialog) {
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO - 1);
					}

					// A live-stream fetch that returned null has already set lastInfoSource to
					// this uri, so that case is logged under the "Invalid" label.
					if (isNewTrackInfoSource(item.uri))
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	// Called when the dialog becomes visible for the first time
	// in this activity. This is for setting up dialogs that never change,
	// not for initializing dynamic content. Use onPrepareDialog for that.
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The result dialog. OK and cancel both clear showingTrackInfo, so it is not rebuilt
			// after recreation.
			case DIALOG_TRACK_INFO - 1:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();
				break;
			case DIALOG_TRACK_INFO:
				// The progress dialog. Cancelling it stops a running fetch and drops the pending
				// item, so a late listener call finds nothing to show.
				ProgressDialog pdialog = new ProgressDialog(this);
				dialog = pdialog;
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO);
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

	// This method is called after onCreateDialog(int) and before showing.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// For the result dialog, each section (artist, album, year, stream status, description)
		// shows its heading, divider and text only when its string is non-empty, and hides all
		// three otherwise.
		if (id == DIALOG_TRACK_INFO - 1 && showingTrackInfo && trackInfoView != null) {
			TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					tv.setText(trackInfoTitle);
				else
					tv.setText(getString(R.string.track_has_no_title));
			}
			View iv = trackInfoView.findViewById(R.id.artist_heading);
			View lv = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (iv != null)
					iv.setVisibility(View.VISIBLE);
				if (lv != null)
					lv.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (iv != null)
					iv.setVisibility(View.GONE);
				if (lv != null)
					lv.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			iv = trackInfoView.findViewById(R.id.album_heading);
			lv = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (iv != null)
					iv.setVisibility(View.VISIBLE);
				if (lv != null)
					lv.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (iv != null)
					iv.setVisibility(View.GONE);
				if (lv != null)
					lv.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			iv = trackInfoView.findViewById(R.id.year_heading);
			lv = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (iv != null)
					iv.setVisibility(View.VISIBLE);
				if (lv != null)
					lv.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (iv != null)
					iv.setVisibility(View.GONE);
				if (lv != null)
					lv.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			iv = trackInfoView.findViewById(R.id.shoutcast_heading);
			lv = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (iv != null)
					iv.setVisibility(View.VISIBLE);
				if (lv != null)
					lv.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (iv != null)
					iv.setVisibility(View.GONE);
				if (lv != null)
					lv.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			iv = trackInfoView.findViewById(R.id.description_heading);
			lv = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (iv != null)
					iv.setVisibility(View.VISIBLE);
				if (lv != null)
					lv.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					final ScrollView sc = (ScrollView)
						trackInfoView.findViewById(R.id.scrollview);
					if (sc != null) {
						// Posted so the scroll runs after the new text has been laid out;
						// scrolling earlier would be clamped to the old content height.
						sc.post(new Runnable() {
							@Override
							public void run() {
								sc.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (iv != null)
					iv.setVisibility(View.GONE);
				if (lv != null)
					lv.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
		} else if (id == DIALOG_TRACK_INFO) {
			// For the progress dialog this starts the fetch that fits the item type. A null
			// pending item closes the dialog and logs an error instead.
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream is fetched from the network only when its uri differs from the
					// last one that returned null. A repeat request goes straight to showTrackInfo
					// with empty metadata.
					if (isNewTrackInfoSource(item.uri)) {
						pendingItem = item;
						final AudioItem trackInfo = item;
						TrackInfoTask.Listener listener =
							new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamMetadata metadata) {
								// Remembering the failed uri is what lets isNewTrackInfoSource
								// skip a second fetch for the same stream.
								if (metadata == null) lastInfoSource = trackInfo.uri;
								showTrackInfo(trackInfo, metadata);
							}
						};
						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						metadataTask = fetchTask;
						fetchTask.execute(new String[] {item.uri});
					}
					else
						showTrackInfo(item, StreamMetadata.empty());
				} else {
					pendingItem = item;
					final AudioItem trackInfo = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(StreamMetadata metadata) {
							showTrackInfo(trackInfo, metadata);
						}
					};
					// Asset paths are resolved inside the playlist's folder when one is set. For
					// example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						metadataTask = assetTask;
						try {
							String filePath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								filePath = folder + "/" + filePath;
							// openFd throws IOException when the asset is missing or cannot be
							// opened as a descriptor, for example when it is stored compressed.
							AssetFileDescriptor afd = getAssets().openFd(filePath);
							assetTask.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException e) {
							e.printStackTrace();
							// Clear the task, as it is used to tell whether
							// retrieval is being done.
							metadataTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(trackInfo, null);
									}
								});
							}
						}
					} else {
						// Other items, files and remote uris, are read by FileMetadataTask from
						// the uri string.
						FileMetadataTask fileTask = new FileMetadataTask(listener);
						metadataTask = fileTask;
						fileTask.execute(new String[] {item.uri});
					}
				}
			} else {
				// Posted because dialogs should not be removed while onPrepareDialog is still
				// preparing the same dialog.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO);
						}
					});
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
    }

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case MODIFY_SETTINGS_REQUEST:
				if (canWriteSystemSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						requestStorageAndSetSound(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Treats the device as a phone when no TelephonyManager is available; otherwise a phone type
	 * of NONE means no telephony.
	 */
	private boolean isPhone() {
		boolean phone = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
			phone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return phone;
	}

	/**
	 * A null uri never counts as new; any other uri is new unless it equals the last live stream
	 * that returned no metadata.
	 */
	private boolean isNewTrackInfoSource(String htmlStr) {
		return htmlStr != null && !htmlStr.equals(lastInfoSource);
	}

	/**
	 * Checks that external storage is mounted, the index is valid, the item is not a live stream,
	 * and, for ringtones only, that the device has telephony. It then asks SetRingtoneService to
	 * install the item, passing the playlist folder so the service can resolve its path. Each
	 * failed check shows a toast and stops.
	 */
	private void setTrackAsSound(int trackIndex, int sourceType) {
		String status = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(status)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(sourceType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex))
				item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(sourceType)),
							Toast.LENGTH_LONG).show();
					return;
				} else {
					boolean isPhone = isPhone();

					if (!isPhone && sourceType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.dalvitix.dev11.englishaudiobiblenrsv.
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).
								show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", sourceType);
					startService(intent);
				}
			} else {
				Toast.makeText(this,
						com.dalvitix.dev11.englishaudiobiblenrsv.R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, com.dalvitix.dev11.englishaudiobiblenrsv.
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType) {
		// Callers pass only the three RingtoneManager types used in this class; any other value
		// throws IllegalArgumentException.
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
	 * Builds the listening_to sentence for an item: the title, then album, artist and year in
	 * parentheses, each only when non-empty and separated by ", ", then the uri for remote items.
	 * For example, title T with artist A and year Y gives "T (A, Y)". Without a title only the uri
	 * is used, and a null item formats an empty string.
	 */
	private String buildShareText(AudioItem item) {
		String text = "";
		if (item != null) {
			StringBuilder sb = new StringBuilder();
			String tempStr = item.title;
			if (tempStr != null && tempStr.length() > 0) {
				sb.append(tempStr);
				String albumStr = item.album;
				String artistStr = item.artist;
				String yearStr = item.year;
				boolean haveAlbum = (albumStr != null && albumStr.length() > 0);
				boolean haveArtist = (artistStr != null && artistStr.length() > 0);
				boolean haveYear = (yearStr != null && yearStr.length() > 0);
				if (haveAlbum || haveArtist || haveYear) {
					sb.append(" (");
					if (haveAlbum) {
						sb.append(albumStr);
						if (haveArtist) {
							sb.append(", ").append(artistStr);
						}
						if (haveYear) {
							sb.append(", ").append(yearStr);
						}
					}
					else if (haveArtist) {
						sb.append(artistStr);
						if (haveYear) {
							sb.append(", ").append(yearStr);
						}
					}
					else if (haveYear) {
						sb.append(yearStr);
					}
					sb.append(')');
				}

				if (item.isRemote()) {
					if (sb.length() > 0)
						sb.append(' ');
					sb.append(item.uri);
				}
			} else {
				tempStr = item.uri;
				if (tempStr != null && tempStr.length() > 0)
					sb.append(item.uri);
			}
			text = sb.toString();
		}

		text = getString(R.string.listening_to, text);
		return text;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent;
			int viewId = v.getId();
			// Play hands our playlist to the service and resumes at the playlist's current index,
			// or 0 without a playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventPrefix();
					getString(R.string.Audio39552_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio39552");
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
	            // With the service on this list, the service changes track. Otherwise only our
	            // playlist's index moves and the rows redraw, so the next play starts at the new
	            // position.
	            if (isCurrentPlaylistPlaying()) {
		            intent = new Intent(audioService.getPreviousAction(),
				            null, this, audioService.getClass());
		            startService(intent);
	            } else {
		            if (playlist != null) {
			            playlist.previous();
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null)
				            adapter.notifyDataSetChanged();
		            } else {
			            Toast.makeText(this, com.dalvitix.dev11.englishaudiobiblenrsv.
					            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		            }
	            }
            } else if (viewId == R.id.next) {
	            if (isCurrentPlaylistPlaying()) {
		            intent = new Intent(audioService.getNextAction(),
				            null, this, audioService.getClass());
		            startService(intent);
	            } else {
		            if (playlist != null) {
			            playlist.next(AdvanceReason.MANUAL);
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null)
				            adapter.notifyDataSetChanged();
		            } else {
			            Toast.makeText(this, com.dalvitix.dev11.englishaudiobiblenrsv.
					            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		            }
	            }
            } else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and confirms the new state with a toast.
				ShuffleMode mode = getPlaylistMode();
				if (mode == ShuffleMode.SEQUENTIAL)
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        	} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
        	}
        }
    }

	/**
	 * Spins the refresh action view if the menu item exists. Otherwise the request is remembered
	 * and onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startRefreshWhenReady = false;
		} else
			startRefreshWhenReady = true;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		// Also drops a deferred start, so a menu created later does not spin.
		startRefreshWhenReady = false;
	}

	/**
	 * Redraws the seek bar, time labels, title and play/pause buttons from the service. The seek
	 * bar is looked up again on each call because onStop clears it. When the service is missing or
	 * holds another screen's list, everything shows the idle state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService == null || !isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTimeDisplay();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		} else {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The service's now-playing text is used only when no title view is cached, no
				// title is known or the no_track text is showing, so a title set by a broadcast is
				// not overwritten.
				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				position = audioService.getDuration();
				if (position != -1) {
					setTotalTime(TimeFormatter.format(position));
				} else {
					setTotalTime("0:00");
				}
				// Starts the once-a-second progress chain; progressUpdater keeps it going while
				// playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else
				seekBar.setProgress(0);

			// A new listener replaces the previous one on each refresh. It reacts only to user
			// drags, so programmatic setProgress calls never seek.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onProgressChanged(SeekBar seekBar,
											  int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						// Seeking reaches the service only when it plays this list, but the time
						// label follows the drag either way.
						if (isCurrentPlaylistPlaying())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis.
	 * PlaylistManagerReceiver handles PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
	 * expansion.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39552.PlaylistManager.action.LOAD",
				null, this, Audio39552_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
				"Audio39552_playlist.json");
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Hands the current playlist to the manager through its static slot, then asks it to write the
	 * file. A null playlist is passed through unchanged.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent(
				"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39552.PlaylistManager.action.SAVE",
				null, this, Audio39552_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
				"Audio39552_playlist.json");
		Audio39552_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Merges the state of the service's playlist into the new playlist and
	// hands the new playlist to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The callers have already set the field playlist to newPlaylist, so isEqualTo compares
		// the service's list with the new list. When they differ and are not the same playlist,
		// the service is left untouched. Otherwise the service's current item is located in the
		// new list. For example, if the service's index 4 does not hold the item it is playing,
		// that item is searched by indexOf and then by uri; found at 7 sets index 7, not found
		// leaves the index alone.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int playlistIndex = servicePlaylist.getCurrentIndex();
					if (playlistIndex == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(playlistIndex),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						playlistIndex = -1;
						if (item != null) {
							playlistIndex = newPlaylist.indexOf(item);
							if (playlistIndex == -1)
								playlistIndex = newPlaylist.indexOfUri(item.uri);
						}
					}
					if (newPlaylist.isValidIndex(playlistIndex))
						newPlaylist.setCurrentIndex(playlistIndex);
				}
				// The new list takes the service's playback state. The service then gets the new
				// list with startPosition 0.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * True only when the cache service is bound and the file it maps the name to exists on disk.
	 */
	private boolean isFileCached(String path) {
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(audioCacheService.getFilePath(path)).exists();
	}

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Shows exactly one of play and pause. Pause shows only when the caller reports playing and
	 * the service's list is this screen's, so playback started from another screen leaves play
	 * visible.
	 */
	private void updatePlayPauseButtons(boolean state) {
		boolean playing = false;
		if (state && isCurrentPlaylistPlaying())
			playing = true;

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
        }
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it primaryColor. Every other mode resets the
	 * shuffle icon and tints it secondaryColor.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted
	 * primaryColor; OFF shows the repeat icon tinted secondaryColor.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case ONE_TRACK:
					view.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.
							ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					view.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown
	 * again.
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

	/**
	 * Views found lazily on first use. onStop clears trackTitleView and seekBar so they are looked
	 * up again after the screen returns.
	 */
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state and later refreshes
	 * still know the last title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void blinkTimerStartSafe() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Does nothing unless the time view has been found. Otherwise it stops the blinking and leaves
	 * the label visible, undoing a tick that hid it.
	 */
	private void resetTimeDisplay() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Matches the two result actions registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
	        else if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked before the playlist field changes: if the service has no list or holds
				// the old one, it receives the new list after the sync below.
				boolean replaceServicePlaylist = false;
				if (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist))) {
					replaceServicePlaylist = true;
				}

				// Carry the current modes over to the new playlist.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				// The manager's result comes through its static slot, not the broadcast itself.
				Playlist newPlaylist = Audio39552_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// Written back right away through the manager, as savePlaylistFile passes the
					// same playlist object.
					savePlaylistFile();
					if (replaceServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
                    refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
				equals(action)) {
				// With no usable saved file, the list is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
				equals(action)) {
				// Same merge as for a loaded list, but without a save, since expandPlaylist
				// already asked the manager to save after expanding. The spinner stops even when
				// no playlist arrived.
				boolean replaceServicePlaylist = false;
				if (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist))) {
					replaceServicePlaylist = true;
				}

				// Carry the current modes over to the new playlist.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Audio39552_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (replaceServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
                }
				stopRefreshAnimation();
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39552.PlaylistManager.broadcast.PLAYLIST_SAVED".
				equals(action)) {
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39552.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorString = intent.getStringExtra(
						"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
				if (errorString != null) {
					// The status name is parsed with valueOf. Only an expansion error changes the
					// UI, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(errorString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the player service's broadcasts to the controls. Every broadcast is ignored while
     * the service holds another screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String temp = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Text that arrives after the service
                // stopped, while a real title is shown, is blanked instead of replacing the title.
                if (temp == null || temp.length() == 0)
                    temp = getString(R.string.no_track);
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					temp = "";

	            setTrackTitle(temp);
	        }
	        else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String temp = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(temp)) {
                    // Stopped resets the bar and buttons and blanks a real title. Paused starts
                    // the blinking time. Playing redraws everything and stops the blinking.
                    // Preparing shows the new title and zeroes the bar.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeDisplay();
	                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
		                    setTrackTitle("");
                        break;
                    case Paused:
	                    updatePlayPauseButtons(false);
						blinkTimerStartSafe();
                        break;
                    case Playing:
			            refreshPlaybackUi();
                        updatePlayPauseButtons(true);
	                    resetTimeDisplay();
                        break;
                    case Preparing:
	                    if (audioService != null)
		                    setTrackTitle(audioService.getNowPlayingText());
	                    updatePlayPauseButtons(true);
						resetTimeDisplay();
	                    if (seekBar != null)
                            seekBar.setProgress(0);
	                    setCurrentTime("0:00");
	                    break;
                    default:
                        break;
                }

				// The rows redraw after each state change so their per-track indicators match the
				// new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                // Only applied while the seek bar is cached, that is between refreshPlaybackUi and
                // onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
	        else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; a missing message leaves the title unchanged.
                String temp = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (temp != null)
                    setTrackTitle(temp);
            }
		}
	}

	/**
	 * Reconciles each track's cache entry with the files on disk and the player's state, then
	 * redraws the list if any entry changed. The activity field has no constructor here, so it
	 * must be set before execute. The worker thread reads the activity's playlist and service
	 * fields directly.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio39552 activity;

		// Runs on a worker thread and brings the cache states in line with
		// the playlist and the player.
        @Override
        protected Object doInBackground(Object[] args)
		{
			// Becomes true whenever an entry is changed, which tells onPostExecute to redraw.
			boolean updateNeeded = false;

			Playlist p = activity.playlist;
			// Without a playlist or a bound cache service there is nothing to reconcile, and the
			// result is false.
			if (p == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
				return new Boolean(updateNeeded);
			}

			// The settings are read once per run, so a change mid-run takes effect on the next
			// run.
			boolean cachingEnabled = CacheSettings.isCacheEnabled();
			boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				boolean isSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// For another screen's list, the current item is AudioItem.empty(), so no row
				// counts as current.
				AudioItem current = isSameList ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
				int listSize = activity.playlist.size();
				for (int i = 0; i < listSize; ++i) {
					// Checked on every row, so a cancel in onStop ends the loop at the next item.
					if (isCancelled())
						break;
					AudioItem trackItem = activity.playlist.getItem(i);
					if (trackItem == null)
						continue;
					String trackUri = trackItem.uri;
					boolean isCurrent = trackItem.isSameAs(current);

					if (activity.audioCacheService.containsItem(trackUri)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
						// An entry marked saved becomes unsaved when caching is off or its file is
						// gone. A finished download is marked saved if its file exists and reset
						// to NONE otherwise.
						if (cacheItem.cached) {
							boolean isCached = cachingEnabled && activity.isFileCached(cacheItem.fileName);
							if (!isCached) {
								activity.audioCacheService.setSaved(trackUri, false);
								updateNeeded = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean isCached = cachingEnabled && activity.isFileCached(cacheItem.fileName);
							if (isCached) {
								activity.audioCacheService.setSaved(trackUri, true);
							} else
								activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
							updateNeeded = true;
						}

						CacheItem.CacheState cacheItemState = cacheItem.state;
						// Queued entries are downloaded only when auto-download is on and the
						// track is a downloadable non-live item. An entry left PLAYING or
						// STREAMING on a row that is no longer current is set to STOPPED.
						if (autoDownloadEnabled && cacheItemState == CacheItem.CacheState.QUEUED) {
							boolean canDownload = trackItem.isDownloadable() && !trackItem.type.isLiveStream();
							if (canDownload)
								activity.audioCacheService.downloadUrl(trackItem.uri);
						}
						else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
								cacheItemState == CacheItem.CacheState.STREAMING) &&
								(!isSameList || !isCurrent)) {
							activity.audioCacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
							updateNeeded = true;
						}
					}

					// The current row mirrors the player: STREAMING or PLAYING while playing,
					// depending on isStreaming, and PAUSED while paused. Other states leave the
					// entry alone.
					if (isSameList && isCurrent) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming())
								activity.audioCacheService.setState(trackUri,
										CacheItem.CacheState.STREAMING);
							else
								activity.audioCacheService.setState(trackUri,
										CacheItem.CacheState.PLAYING);
							updateNeeded = true;
						}
						else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setState(trackUri,
									CacheItem.CacheState.PAUSED);
							updateNeeded = true;
						}
					}
				}
			}
            else {
				// Without the player service, only the saved and downloaded flags are reconciled
				// with the files on disk.
				int listSize = activity.playlist.size();
				for (int i = 0; i < listSize; ++i) {
					if (isCancelled())
						break;
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null)
						continue;
					String trackUri = audioItem.uri;
					if (activity.audioCacheService.containsItem(trackUri)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
						if (cacheItem.cached) {
							boolean isCached = cachingEnabled && activity.isFileCached(cacheItem.fileName);
							if (!isCached) {
								activity.audioCacheService.setSaved(trackUri, false);
								updateNeeded = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean isCached = cachingEnabled && activity.isFileCached(cacheItem.fileName);
							if (isCached) {
								activity.audioCacheService.setSaved(trackUri, true);
							} else
								activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
							updateNeeded = true;
						}
					}
				}
			}

			return new Boolean(updateNeeded);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean needUpdate = (Boolean)result;
			if (!isCancelled() && needUpdate) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
