/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService to play it, with
 * bottom controls for play, pause, previous, next, shuffle, repeat and a seek bar. When the track
 * arrays can be expanded, the playlist is loaded or built in the background by
 * Audio39492_PlaylistManager; the result comes back through local broadcasts to
 * PlaylistManagerReceiver, and the playlist object itself is handed over through that manager's
 * static current-playlist slot. onStart binds AudioService and AudioCacheService and registers the
 * broadcast receivers; onStop reverses all of it, so playback and playlist events reach this
 * screen only between those two calls. The track context menu leads to setting sounds through a
 * two-step permission flow, sharing, downloads, and a track info dialog whose contents background
 * tasks fetch and then post back to the main thread. Shuffle and repeat modes are stored in shared
 * preferences and copied onto both this screen's playlist and the service's playlist.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.annotation.NonNull;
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
 * Acts as the click listener for the control buttons and as the adapter's listener for row taps
 * and row context menus, so rows and controls both end up in playTrack or the service actions.
 */
public class Audio39492 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_STREAM_METADATA = 3;

	private static boolean sInitialized = true;

	/**
	 * One static helper shared by every instance of this screen; isAdEnabled asks it with the key
	 * "none" each time.
	 */
	private static AndromoActivity.ActivityHelper sDefaultsHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected final boolean isAdEnabled() {
		return sDefaultsHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio39492_activity_title);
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
	 * All three receivers below are registered and unregistered through this local manager, so
	 * they only see broadcasts sent inside this app process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	// the controls background color of the theme's Activity
	private int controlsBackgroundColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Passed to AudioLabels.getLabel as the index for the fallback share text; it starts at -1 and
	 * is not reassigned anywhere in this class.
	 */
	int currentTrackIndex = -1;
	private View trackInfoView;
	/**
	 * When true, track 0 is played as soon as both the playlist and the service are available, in
	 * refreshPlaylistView or onServiceConnected; onCreate starts it as false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheStateTask cacheUpdateTask;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Hold the requested sound type (1 ringtone, 2 notification, 3 alarm) and the row position
	 * across the asynchronous permission dialogs and screens; -1 means nothing is pending, and
	 * every outcome resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
	 * expands the refresh item. Both flags are saved and restored with the instance state.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean needsRefresh;
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * A single Toast is created lazily and reused, so quick successive mode changes replace the
	 * shown text instead of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * These starting values are replaced in applyThemeColors. secondaryColor is first set to
	 * accentColor there and then derived from the toolbar theme when the theme provides one.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * bindRequested stops onStart from calling bindService a second time while the first
	 * connection is still pending; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and which groups
	 * onContextItemSelected acts on; with the values here only share is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * The state the blink timer applies on its next tick; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	// toggles the visibility of the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick alternates the current-time text between visible and invisible. Nothing
			// happens until setCurrentTimeText has found the view, and stopBlinking forces it back
			// to visible.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The last text given to setTrackTitleText. It is saved across recreation and compared with
	 * the no_track string to decide whether a UI refresh may overwrite the title.
	 */
	private String statusText;
	private MetadataLoader cacheTask;
	/**
	 * Created on the thread that builds the activity, so background metadata callbacks post their
	 * dialog and toast work through it to the main thread.
	 */
	private final Handler mainHandler = new Handler();
	boolean showingTrackInfo;
	TrackInfoTask infoTask;
	/**
	 * Compared with a track uri by isNewInfoHtml; it is written into and read back from the
	 * instance state, and it is volatile because background task callbacks can read it.
	 */
	volatile String lastInfoHtml;
	/**
	 * The track whose info is being fetched while the progress dialog is up. It is saved as a
	 * Parcelable so the fetch can restart after recreation, and it is cleared when the result or
	 * an error arrives.
	 */
	AudioItem pendingItem;
	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int lastRotation = -1;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is used at most once,
	 * by refreshPlaylistView or onServiceConnected, whichever first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base activity sets up the content view here, so the lookups below can find the
		// layout's views.
		super.onCreate(savedInstanceState);

		// Kept for the whole life of the activity because onStart and onStop register and
		// unregister the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio39492_activity_title);

		// Inflates the music controls layout into the stub. NO_ID keeps the id from the inflated
		// layout, which applyThemeColors later looks up as a LinearLayout; if inflation gives
		// nothing, the stub is hidden.
		ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.music_controls);
			controlsViewStub.setInflatedId(View.NO_ID);
			if (controlsViewStub.inflate() == null) {
				controlsViewStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are looked up once and cached; updatePlayPauseButtons repeats the lookup
		// if either is still null.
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

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// This local variable shadows the field. It also becomes true when a track info fetch was
		// in progress, and that choice sends loadPlaylist a zero age below instead of the one-day
		// limit.
		boolean showingTrackInfo = false;
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// get state info
		if (savedInstanceState != null) {
			// Every key read here is written under the same name in onSaveInstanceState, so the
			// two methods must stay in step.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			this.lastInfoHtml = savedInstanceState.getString("LastBad7Html");
			// A non-null item means the progress dialog was showing. The managed dialog is
			// restored by the platform, and its onPrepareDialog restarts the fetch from this
			// field.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			// Restored before onCreateOptionsMenu runs, so a refresh that was spinning before
			// rotation is shown again once the menu exists.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// check for the intent that started this Activity; it may contain the track index to play
		Intent intent = getIntent();
		// The extras are read only on a fresh start; after a rotation the saved state is non-null,
		// so the auto-play request is not replayed.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle this screen decides how to get the playlist. When it is busy,
		// the pending load or expansion will deliver the playlist through PlaylistManagerReceiver
		// instead.
		if (!Audio39492_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio39492_track_types, R.array.Audio39492_track_files);
			// For an expandable playlist the saved file is loaded. If that load reports
			// PLAYLIST_NOT_LOADED, the receiver starts a fresh expansion.
			if (playlistExpandable) {
				needsRefresh = true;
				if (!this.showingTrackInfo && !showingTrackInfo) {
					// accept a saved playlist up to one day old
					loadPlaylist(86400000L);
				}
				else {
					// Used when a track info dialog is being restored; zero is passed as the age
					// limit in place of the one-day limit.
					loadPlaylist(0L);
				}
			}
			else {
				// playlist is not expandable or refreshable, so just load it to display
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A playlist that cannot be expanded is built synchronously from the resource
				// arrays with the stored shuffle and repeat modes, then shown straight away
				// without the manager.
				expander.path = "Audio39492/playlist_342287_214224_39492";
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
						R.array.Audio39492_track_files, R.array.Audio39492_track_titles,
						R.array.Audio39492_track_descriptions, R.array.Audio39492_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else {
			// the playlist is still being loaded or expanded in the background
			if (savedInstanceState == null) {
				// On first creation the expandable flag is computed here, because onRestart and
				// onStop depend on it; after recreation it already came from the saved state.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio39492_track_types, R.array.Audio39492_track_files);
				needsRefresh = playlistExpandable;
			}
			// An expansion already running is shown through the spinning refresh item. If the menu
			// does not exist yet, showRefreshAction only sets refreshPending.
			if (Audio39492_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to derive the accent color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * The color argument -1 is a sentinel meaning "use the toolbar theme". With -1 and no toolbar
	 * theme, accentColor keeps its current value.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int tt = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (tt != 0) {
				// use the toolbar theme to determine a contrasting foreground color (accent)
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, tt));
			}
		}
		else {
			accentColor = color;
		}

		// Shuffle and repeat start in the secondary color; updateShuffleIndicator and
		// updateRepeatIndicator later switch them to the accent color when a mode is active.
		secondaryColor = accentColor;
		// The same toolbar theme is looked up again to derive a secondary text color from it and
		// the accent color.
		int secondaryToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (secondaryToolbarTheme != 0) {
			// use the toolbar theme to determine the secondary color
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, secondaryToolbarTheme), accentColor);
		}

		// Play, pause, prev, next and the time and title texts get the accent color, while the two
		// mode indicators below get the secondary color.
		ImageView iconImageView = (ImageView)findViewById(R.id.play);
		if (iconImageView != null) {
			iconImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iconImageView = (ImageView)findViewById(R.id.pause);
		if (iconImageView != null) {
			iconImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		iconImageView = (ImageView)findViewById(R.id.prev);
		if (iconImageView != null) {
			iconImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iconImageView = (ImageView)findViewById(R.id.next);
		if (iconImageView != null) {
			iconImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iconImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iconImageView != null) {
			iconImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		iconImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (iconImageView != null) {
			iconImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Called with the theme colors. color sets the controls background unless it is -1, and
	 * pdColor is handed on, where -1 again means the toolbar theme.
	 */
	@Override
	protected final void applyThemeColors(int color, int pdColor) {
		if (color != -1) {
			controlsBackgroundColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		// Always recolors the controls, even when the background color was left unchanged.
		applyThemeColors(pdColor);
	}

    /**
     * Lowercases "Audio" and appends the suffix, so the result is "audio_event".
     */
    private static String getEventName() {
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

	@Override
	protected void onStart() {
		super.onStart();

		// get the preferred player type
		playerType = PodcastPreferences.getPlayerType(this);

		// start the AudioService
		if (!serviceBound && !bindRequested) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind twice. The START action and a player type of 0 go with the bind intent, and
			// BIND_AUTO_CREATE creates the service if it is not running.
			bindRequested = true;
			Intent serviceIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound unconditionally apart from cacheBound. cacheConnection sets
		// that flag only once the connection arrives.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// register to receive actions from AudioService
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered only while its field is null, and onStop
			// unregisters it and nulls the field, so a start and stop pair never registers one
			// twice.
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

		// register to get set ringtone service events
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// register to receive actions from PlaylistManager
		if (playlistManagerReceiver == null) {
			// Playlist manager results reach this screen only while it is started. A load that
			// finishes after onStop leaves the playlist to the next onRestart.
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39492.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39492.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39492.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// refresh the bottom controls
		refreshPlaybackUi();
	}

	/**
	 * For expandable playlists the manager's stored status picks the next step: EXPANDED triggers
	 * a new expansion, SAVED reloads the file with the one-day age limit, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (!playlistExpandable) {
			return;
		}

		// Runs only for expandable playlists, because of the early return above.
		AdManager.refresh();

		// expand or load the playlist in a background Service
		PlaylistStatus status = Audio39492_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		}
		else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(86400000L);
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
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();

		// remember the list position and the playlist state
		savePlaybackPosition();

		// Set by onRetainCustomNonConfigurationInstance and cleared here on every pause.
		retainingInstance = false;
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the playlist, cancels the cache task, unbinds both services and unregisters every
	 * receiver. After this, no service callback or broadcast reaches the screen until the next
	 * onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// save the playlist if it is expandable and not already being saved or expanded
		if (playlistExpandable && !Audio39492_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is already saving or expanding, so a second save does not
			// run alongside one in progress.
			savePlaylist();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Only a connected service is unbound. Both flags are cleared so the next onStart binds
		// again.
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
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these views makes the next refreshPlaybackUi look them up again and rewrite the
		// title; while seekBar is null, progressUpdater stops rescheduling itself.
		trackTitleView = null;
		seekBar = null;

		// Collapses the spinning refresh item; a later PLAYLIST_EXPANDED broadcast would not reach
		// this stopped screen to do it.
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running metadata fetch so its callback does not post a dialog for a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		// Stops the blink timer so its runnable no longer touches the time view.
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only while a fetch is running; onCreate uses its presence to treat the info dialog
		// as showing.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastInfoHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the info dialog is
		// showing; onPrepareDialog scrolls back to it after recreation.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds a playlist holding only its path, load mode, stored modes and owner class, and hands
	 * it to the manager through its static slot before starting the EXPAND action. The manager
	 * fills it from the resource arrays named in the extras and reports PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		// Uses the application context, so the service intent does not refer to this activity.
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39492.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39492_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio39492/playlist_342287_214224_39492";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// Must happen before startService, because the manager takes the playlist to expand from
		// this slot rather than from the intent.
		Audio39492_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39492_track_files);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39492_track_titles);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39492_track_descriptions);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39492_track_types);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39492_playlist.json");
		// Makes the manager write the expanded playlist to the JSON file, so the PLAYLIST_EXPANDED
		// branch of the receiver does not save it again.
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}

	/**
	 * Asks the manager to read the saved JSON playlist with the given age limit in milliseconds.
	 * The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which the receiver answers
	 * with a fresh expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39492.PlaylistManager.action.LOAD", null, this, Audio39492_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39492_playlist.json");
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Hands the current playlist to the manager through its static slot and then starts the SAVE
	 * action. The slot is set first because the service reads the playlist from it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39492.PlaylistManager.action.SAVE", null, this, Audio39492_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39492_playlist.json");
		Audio39492_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The adapter is created once and afterwards only given the new playlist, so RecyclerView
	 * keeps its layout manager and position state.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter gets this activity as its context and as both listeners, so row taps call
		// onTrackClick and row long-presses call onCreateTrackContextMenu.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio39492));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// restore the display so the previously visible track is at top
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// The listIndex written by savePlaybackPosition scrolls the row that was first fully
		// visible back to the top.
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// check the intent that started this Activity for an autoplay track index
		if (playlist != null && audioService != null) {
			// Auto-play needs both the playlist and the service. Without the service,
			// autoPlayTrack is kept and onServiceConnected handles it later.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play only starts when the service is stopped or is paused on another
				// playlist, so playback already running is not cut off. For example, AutoPlayTrack
				// 3 with a stopped service plays track 3, and then autoPlayTrack drops to -1.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			else {
				// With no auto-play request the method returns without touching autoPlayPending.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Row taps start the track and log an analytics Play event.
	 */
	@Override
	public final void onTrackClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getString(R.string.Audio39492_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39492");
	}

	/**
	 * Sets the selection on the local playlist first, then sends the whole playlist object and a
	 * PLAY intent with the index to the service. Nothing is sent when the adapter has no item at
	 * that index or the service is not yet connected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The item is read from the adapter rather than from the playlist, so a row index that the
		// adapter cannot resolve stops playback from starting.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (track != null && audioService != null) {
			// send the playlist to the AudioService
			audioService.setPlaylist(playlist);
			// Playback starts from the beginning, and auto-resume is turned off for a track the
			// user picked.
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// send the track to the service
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio39492.this, audioService.getClass());
			// The index travels in the intent while the playlist travels through setPlaylist
			// above; the service needs both to find the track.
			serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);

			// clear the pointer to trigger a refresh to show title
			trackTitleView = null;

			// bind to the service if needed
			if (!serviceBound) {
				// If the connection was lost, the same intent is used to bind again, and
				// onServiceConnected then refreshes the controls.
				bindRequested = true;
				bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * A named preferences file shared by all instances; REPEAT_MODE and PLAYLIST_MODE keep the
	 * last chosen modes across launches.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, to the local playlist and to the indicator, then stores its
	 * enum name synchronously with commit. A toast is shown only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		// getRepeatMode reads this value back, so the stored mode takes precedence over whatever a
		// newly loaded playlist carries.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToastMessage(msg);
		}
	}

	/**
	 * Shuffles the local playlist and makes the service's playlist match it. The service's list is
	 * reshuffled only when its order differs from the local one, which leaves it alone when both
	 * fields point at the same object after onServiceConnected.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service may hold a playlist other than this screen's, and its shuffle mode is
		// changed all the same.
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			// update the AudioService's playlist so it has the same shuffle mode
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// With no local playlist the service's list is shuffled unconditionally.
				if (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToastMessage(msg);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// The stored name is turned back into an enum with valueOf, which throws
			// IllegalArgumentException for a name that is not a RepeatMode constant. OFF is the
			// default when nothing is stored.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// The playlist, then the service, then OFF are used only when no preferences object was
		// returned.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default, stored under PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Records the first fully visible row, the player state and the current track in the
	 * activity's private preferences. refreshPlaylistView reads listIndex back to restore the
	 * scroll.
	 */
	private void savePlaybackPosition() {
		if (layoutManager == null) {
			return;
		}
		// NO_POSITION, returned for example when no row is completely visible, is stored as 0.
		int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (trackIndex == RecyclerView.NO_POSITION) {
			trackIndex = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", trackIndex);
				if (playlist != null) {
					// The player state and current track are written only when a playlist exists,
					// so earlier values stay in place otherwise.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Builds the menu from the flags: share is pinned as an always-visible action or removed, and
	 * refresh is kept only for refreshable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// if the flag is set and the share action exists in the menu set it
		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is remembered so showRefreshAction and hideRefreshAction can expand and
		// collapse it. A pending request from before the menu existed is applied now.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return (super.createOptionsMenu(inflater, menu));
	}

	/**
	 * Checks the submenu entry that matches the stored modes each time the menu opens, so the menu
	 * reflects changes made through the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode =
						getShuffleMode();
				// Any mode other than SEQUENTIAL is shown as shuffle on.
				int modeResId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(modeResId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeResId = R.id.repeat_mode_off;
				// OFF and any mode not listed fall through to repeat_mode_off.
				switch (repeatMode) {
					case ONE_TRACK:
						modeResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeResId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = submenu.findItem(modeResId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// handles item selections in the options menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Set only by the repeat cases, which then report the item as handled. The shuffle cases
		// leave it false, so their result comes from the superclass.
		boolean applyMode = false;
		switch (item.getItemId()) {
			case R.id.share:

				// get the text to share
				String msg = "";
				// Share text order: the service's now-playing text, unless it is the no_track
				// text, plus a web source; then the local current item; then the AudioLabels
				// fallback.
				if (audioService != null && audioService.hasTrack()) {
					// The service's now-playing text is used unless it is empty or equals the
					// no_track string; a remote current item then has its uri appended after a
					// space.
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}
					// The uri is added even when the title was skipped, so a remote stream without
					// a title is shared as its uri alone.
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += item2.uri;
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem track = playlist.getCurrentItem();
						msg = buildNowPlayingText(track);
					}
				}
				// The AudioLabels text is used when neither the service nor the local playlist
				// produced any share text.
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AudioLabels.getLabel(this, currentTrackIndex));
				}

				// create the send intent
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				// A plain text ACTION_SEND lets the system offer any app that accepts shared text.
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
			 	startActivity(shareIntent);
			 	return (true);
			// Repeat changes only apply when a playlist exists; without one, the selection goes on
			// to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					applyMode = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					applyMode = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					applyMode = true;
				}
				break;
			// Shuffle changes work without a playlist, because setShuffleMode only stores the mode
			// and updates the service.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.refresh:
				// The scroll position is saved first because refreshPlaylistView restores it once
				// the expanded playlist arrives.
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio39492_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio39492");
				Analytics.trackEvent("Audio", "Refresh", null);
				return (true);
			case R.id.goto_current_track:
				// Always answers with the no-current-track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return (true);
			case R.id.stop:
				// Sends STOP to the service's own class; nothing happens while the service is not
				// connected.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio39492.this, audioService.getClass()));
				}
				return (true);
		}
		return applyMode || super.onOptionsItemSelected(item);
	}

	/**
	 * True whenever the service holds the same playlist as this screen, whether it is playing,
	 * paused or stopped. False while either one is missing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		if (audioService != null && playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and
	 * the item id encodes the row position, which onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		// Invalid positions get no menu entries at all.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				contextMenu.setHeaderTitle(track.title);
				// Track info is offered only when the row resolves to a track.
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone needs a telephony radio; setSoundFromItem checks this again before
			// starting the service.
			if (ringtoneEnabled && hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position; -1 marks entries that did not come from a track
		// row.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		// Groups 1 to 3 run the sound-setting flow, 4 shares, 6 shows info, and 11 to 19 handle
		// download, playback and cache actions for the row's track.
		switch (item.getGroupId()) {
			// The system write-settings permission is checked first; setRingtoneWithPermission
			// then checks storage permission, so both must be granted before the service starts.
			case 1:	// set ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:	// set notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:	// set alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			// Shares the selected row's text, which may differ from the track the service is
			// playing.
			case 4:	// share
				if (!shareEnabled) {
					break;
				}
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						String msg = buildNowPlayingText(track);
						if (msg.length() == 0) {
							msg = getString(R.string.listening_to, AudioLabels.getLabel(this, currentTrackIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				break;
			case 6:	// track info
				if (this.playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						track.type.isLiveStream();
						// save the item temporarily while we show the progress
						pendingItem = track;
						// The dialog does the work. Its onPrepareDialog reads pendingItem and
						// starts the right metadata task, so the item must be stored before this
						// call.
						showDialog(DIALOG_GET_STREAM_METADATA);
					}
				}
				break;
			// Only downloadable tracks that are not live streams are handled here.
			case 11:	// download track and play it when complete
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.
						// PendingIntents with equal intents and codes are shared, so one
						// download's play request would otherwise replace another's.
						int playPendingIntentId = IdGenerator.next();
						Playlist p = this.playlist;
						String title = audioItem.title;
						// create the Play Intent to use when the download completes
						Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
						// The play intent carries the index, the playlist id, the manager prefix
						// and a PendingIntent that reloads the playlist file, so playback can
						// start after the download even when this screen is gone.
						playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
						if (p != null) {
							playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", p.id);
						}
						playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39492_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
						}
						Intent loadIntent = Audio39492_PlaylistManager.createLoadIntent(this, "Audio39492_playlist.json");
						playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// Flag 0 leaves the PendingIntent mutable for the system's own defaults; a
						// null result is reported to the user as a service start failure.
						PendingIntent playPendingIntent = PendingIntent.getService(this, playPendingIntentId, playIntent, 0);
						if (playPendingIntent != null) {
							// Through a bound cache service the download is requested directly;
							// otherwise the DOWNLOAD action starts the service with the same uri
							// and play intent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							}
							else {
								// if the service is not already running we must start it explicitly
								Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getString(R.string.Audio39492_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio39492");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues a download without auto-play, through the bound service or by starting it
			// with AUTOPLAY false.
			case 12:	// queue for download
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(position);
					if (track != null &&
							track.isDownloadable() &&
							!track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadUrl(track.uri);
						}
						else {
							// if the service is not already running we must start it explicitly
							Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound service; with no bound service nothing is sent.
			case 13:	// stop downloading
				if (this.playlist != null && audioCacheService != null) {
					AudioItem track = this.playlist.getItem(position);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			// Groups 14 and 15 both go through playTrack, which sends the PLAY action.
			case 14:	// play
				this.playTrack(position);
				getEventName();
				getString(R.string.Audio39492_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39492");
				break;
			case 15:	// stream
				this.playTrack(position);
				getEventName();
				getString(R.string.Audio39492_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39492");
				break;
			// Pause and stop act only on the row that is the current track of the playlist the
			// service holds; other rows are ignored.
			case 16:	// pause
				if (audioService != null && this.playlist != null &&
						this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, Audio39492.this, audioService.getClass()));
				}
				break;
			case 17:	// stop
				if (audioService != null && this.playlist != null &&
						this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, Audio39492.this, audioService.getClass()));
				}
				break;
			// Resets the stored progress for the row's uri. When that row is the service's current
			// track, playback also seeks to 0.
			case 18:	// reset the playback position
				if (audioService != null && this.playlist != null) {
					boolean positionReset = false;
					// The service's position is reset only for its current track; for other rows
					// only the cache service's stored progress is changed.
					if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(this.playlist.getUri(position), 0);
						}
						positionReset = true;
					}
					else if (audioCacheService != null) {
						// Works without the audio service connection, but needs the bound cache
						// service.
						audioCacheService.setProgress(this.playlist.getUri(position), 0);
						positionReset = true;
					}
					// Redraws every row so the progress shown for the reset track updates.
					if (positionReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes through the bound service, or starts the DELETE action when it is not bound.
			case 19:	// delete from device storage
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(position);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(track.uri);
						}
						else {
							// if the service is not already running we must start it explicitly
							Intent deleteIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return (true);
	}

	/**
	 * Second step of setting a sound: it needs storage write permission. The request code of the
	 * permission request is the sound type, so onRequestPermissionsResult can tell which sound to
	 * set. For example, type 2 with permission already granted sets a notification sound at once.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int position) {
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// we don't have permission already
			// see if we should explain to the user why we need this permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explain the reason and then request again
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK asks again with the pending type as the request code; Cancel
								// clears the pending values.
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// try to request the permission again
										ActivityCompat.requestPermissions(Audio39492.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
										break;
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
								return;
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// the result of the request is returned in the Activity's onRequestPermissionsResult() callback
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
		else {
			// we already have permission, so set the ringtone
			switch (ringtoneType) {
				// The type code maps 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
				// TYPE_ALARM; any other value sets nothing but still clears the pending values.
				case 1:
					setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			// reset these for the next permission request
			pendingPermissionType = -1;
			// Cleared here because no asynchronous step follows when the permission is already
			// granted.
			pendingTrackIndex = -1;
		}
	}

	/**
	 * OK and Cancel share one click listener that tells them apart by the button code; dismissing
	 * with back or outside the dialog goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The sound is taken from pendingTrackIndex, which setRingtoneWithPermission stored before the
	 * request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// the request code is the sound type being set
		switch (requestCode) {
			// A result array that is empty, which the platform can deliver when the request is
			// interrupted, counts as denied.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// reset these for the next permission request
		pendingPermissionType = -1;
		// Cleared after every result, including codes passed to the superclass.
		pendingTrackIndex = -1;
	}

	/**
	 * First step of setting a sound. It explains the need and then opens the system screen for
	 * this package's write-settings permission. Callers reach it only when canWriteSettings is
	 * false, which needs API 23 or later.
	 */
	@TargetApi(23)
	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = position;
		// The pending values stay set until onActivityResult sees request code 50, unless the user
		// cancels here.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// open the system screen to grant the permission
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package uri limits the settings screen to this app.
								intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
								// Request code 50 is checked in onActivityResult to continue the
								// flow.
								startActivityForResult(intent, 50);
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
						return;
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Before API 23 the permission is granted at install time, so settings are treated as
	 * writable.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
				Settings.System.canWrite(this) : true;
	}

	/**
	 * Called from a background task's listener. It clears the task fields at once and posts the
	 * dialog work to the main thread, where the progress dialog is removed and the info dialog is
	 * filled and shown.
	 */
	private void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (mainHandler == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Removing rather than dismissing drops the managed dialog, so the next info
				// request creates and prepares it again.
				Audio39492.this.removeDialog(DIALOG_GET_STREAM_METADATA);
				String s;
				String newline = System.getProperty("line.separator");
				// Metadata counts as present when it is non-null and not the shared empty
				// instance.
				if (metadata != null && metadata != StreamMetadata.empty()) {
					// With a song title the header becomes the track title, a blank line and the
					// song title; otherwise it is just the track title.
					if (metadata.getSongTitle().length() > 0) {
						s = track.title + newline + newline + metadata.getSongTitle();
					}
					else {
						s = track.title;
					}
					trackInfoTitle = s;
					// create the shoutcast information
					s = getString(metadata.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline) +
							newline +
							getString(R.string.metadata_current_listeners, metadata.currentListeners,
									metadata.uniqueListeners) +
							newline +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
							newline +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) +
							newline +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					// The five lines are online status, current and unique listeners, peak,
					// maximum and bitrate, one per line; a status other than 0 counts as online.
					trackInfoShoutcast = s;
				}
				else {
					trackInfoTitle = track.title;
					trackInfoShoutcast = "";
				}
				// Stream tracks have no artist, album or year, so those dialog sections are
				// hidden.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = track.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				// show the dialog
				showDialog(DIALOG_TRACK_INFO);

				// Logs an analytics event that depends only on whether the uri differs from
				// lastInfoHtml.
				if (isNewInfoHtml(track.uri)) {
					Analytics.trackEvent(getActivityType(), "Show Track Info", "Valid 7.html");
				}
				else {
					Analytics.trackEvent(getActivityType(), "Show Track Info", "Invalid 7.html");
				}
			}
		});
	}

	/**
	 * True when the value is non-null and differs from lastInfoHtml; a null uri is never treated
	 * as new.
	 */
	private boolean isNewInfoHtml(String html) {
		boolean isNew = html != null && !html.equals(lastInfoHtml);
		return isNew;
	}

	/**
	 * These are managed dialogs: each id is created once and reused until removeDialog. The
	 * progress dialog is removed after every use so its onPrepareDialog starts a new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Spins without a percentage because the fetch reports no progress.
			case DIALOG_GET_STREAM_METADATA:
				ProgressDialog p = new ProgressDialog(this);
				dialog = p;
				p.setMessage(getString(R.string.getting_track_info));
				p.setIndeterminate(true);
				// Cancelling cancels the running task and clears pendingItem, so no result is
				// shown later.
				p.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							Audio39492.this.removeDialog(DIALOG_GET_STREAM_METADATA);
						}
					}
				});
				break;
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// No parent is given; the dialog builder attaches the view.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. For track info it fills the stored fields into the
	 * view; for the progress dialog it starts the fetch that will later show track info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Fills only while the info is marked as showing, which the OK and cancel listeners
			// turn off.
			if (showingTrackInfo && trackInfoView != null) {
				TextView headerView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (headerView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						headerView.setText(trackInfoTitle);
					}
					else {
						headerView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each section (artist, album, year, stream status, description) shows its
				// heading, divider and text only when its value is non-empty, and hides all three
				// otherwise.
				View subheaderView = trackInfoView.findViewById(R.id.artist_heading);
				View dividerView = trackInfoView.findViewById(R.id.artist_line);
				TextView contentView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (subheaderView != null) {
						subheaderView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (contentView != null) {
						contentView.setText(trackInfoArtist);
						contentView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (subheaderView != null) {
						subheaderView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (contentView != null) {
						contentView.setVisibility(View.GONE);
					}
				}

				subheaderView = trackInfoView.findViewById(R.id.album_heading);
				dividerView = trackInfoView.findViewById(R.id.album_line);
				contentView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (subheaderView != null) {
						subheaderView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (contentView != null) {
						contentView.setText(trackInfoAlbum);
						contentView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (subheaderView != null) {
						subheaderView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (contentView != null) {
						contentView.setVisibility(View.GONE);
					}
				}

				subheaderView = trackInfoView.findViewById(R.id.year_heading);
				dividerView = trackInfoView.findViewById(R.id.year_line);
				contentView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (subheaderView != null) {
						subheaderView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (contentView != null) {
						contentView.setText(trackInfoYear);
						contentView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (subheaderView != null) {
						subheaderView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (contentView != null) {
						contentView.setVisibility(View.GONE);
					}
				}

				subheaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
				dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
				contentView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (subheaderView != null) {
						subheaderView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (contentView != null) {
						contentView.setText(trackInfoShoutcast);
						contentView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (subheaderView != null) {
						subheaderView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (contentView != null) {
						contentView.setVisibility(View.GONE);
					}
				}

				subheaderView = trackInfoView.findViewById(R.id.description_heading);
				dividerView = trackInfoView.findViewById(R.id.description_line);
				contentView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (subheaderView != null) {
						subheaderView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (contentView != null) {
						contentView.setText(trackInfoDescription);
						contentView.setVisibility(View.VISIBLE);
						// Scrolling waits for a post because the text must be laid out first;
						// trackInfoScrollY is 0 for new info and the saved offset after
						// recreation.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (subheaderView != null) {
						subheaderView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (contentView != null) {
						contentView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GET_STREAM_METADATA) {
			final AudioItem item = pendingItem;
			// A missing item ends with an error toast. Removal and toast are posted so they run
			// after this callback returns.
			if (item == null) {
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							Audio39492.this.removeDialog(DIALOG_GET_STREAM_METADATA);
							Toast.makeText(Audio39492.this,
									R.string.unable_to_retrieve_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				return;
			}
			// Live streams are asked for stream server metadata; other tracks are asked for file
			// or asset tags.
			if (item.type.isLiveStream()) {
				// get the shoutcast metadata on a background thread
				if (isNewInfoHtml(item.uri)) {
					// Kept so the fetch can restart if the activity is recreated before the task
					// finishes.
					pendingItem = item;
					// The task reports on its own thread; showTrackInfo then moves the work to the
					// main thread.
					MetadataFetchTask task = new MetadataFetchTask(new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(StreamMetadata metadata) {
							showTrackInfo(item, metadata);
						}
					});
					infoTask = task;
					task.execute(new String[]{item.uri});
				}
				else {
					// just show the item without metadata
					showTrackInfo(item, StreamMetadata.empty());
				}
			}
			else {
				// A single listener serves both asset and file tasks; it copies the tag values and
				// posts the dialog update.
				pendingItem = item;
				final MetadataCallback listener = new MetadataCallback() {
					@Override
					public void onMetadata(TrackMetadata m) {
						// The tag values are copied into locals for the posted runnable; a missing
						// title falls back to the track's title.
						final String title = m.title, album = m.album, artist = m.artist, year = m.year;
						infoTask = null;
						pendingItem = null;
						if (mainHandler == null) {
							return;
						}
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								Audio39492.this.removeDialog(DIALOG_GET_STREAM_METADATA);
								trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
								trackInfoArtist = artist;
								trackInfoAlbum = album;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;

								// show the dialog
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				};

				// get the metadata for the asset on a background thread
				if (item.isAsset()) {
					// The task is stored before execute so cancelling the progress dialog can stop
					// it.
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try {
						String trackFileName = item.uri;
						String path = playlist != null ? playlist.folder : null;
						// Asset tracks live under the playlist folder when one is set. For
						// example, folder "tracks" and uri "intro.mp3" open "tracks/intro.mp3".
						if (path != null && !"".equals(path)) {
							trackFileName = path + "/" + trackFileName;
						}
						// openFd throws IOException when the asset is missing or stored
						// compressed; the catch below removes the progress dialog and shows an
						// error.
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFileName)});
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									Audio39492.this.removeDialog(DIALOG_GET_STREAM_METADATA);
									Toast.makeText(Audio39492.this, R.string.unable_to_retrieve_track_info, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}
				// from the file on a background thread
				else {
					// Any other track is read as a file path or uri by FileMetadataTask.
					FileMetadataTask task = new FileMetadataTask(listener);
					infoTask = task;
					task.execute(new String[]{item.uri});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 50 is the code used by requestWriteSettingsPermission. Once allowed, the flow goes on to
		// the storage permission check with the pending values.
		if (requestCode == 50) {
			// check to see if we now have permission
			if (canWriteSettings()) {
				// Both pending values must still be set; the dialog's cancel path clears them.
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
				// reset these for the next permission request
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		// Other request codes are left to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoResumeEnabled();
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE, as on devices with
	 * no phone radio, counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return (true);
		}
		return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Final step of setting a sound. It checks external storage, the row and the track type, then
	 * asks SetRingtoneService to apply the track; that service reports through broadcasts received
	 * by SetRingtoneReceiver.
	 */
	private void setSoundFromItem(int position, int type) {
		// External storage must be mounted; getSoundTypeName names the sound in the message.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			// Out-of-range positions become null and produce the could-not-get-item toast.
			AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position)	: null;
			if (track != null) {
				// a live stream can't be used as a sound
				if (track.type.isLiveStream()) {
					// A stream has no fixed file, so it cannot be set as a sound.
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				return;
				}
				// Notification and alarm sounds are still allowed without telephony; only
				// ringtones are refused.
				if (!hasTelephony() &&
						type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// The folder is sent with the item so the service can resolve asset paths the way
				// AssetInfoTask does.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", track);
				intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException. Callers in this class pass only the three constants.
	 */
	private String getSoundTypeName(int type) {
		String soundName = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				soundName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return (soundName);
	}

	/**
	 * Builds the share text from the track's title, with album, artist and year in parentheses and
	 * the uri for remote tracks. For example, title "Track 1", album "Album A" and artist "Reader
	 * B" give "Track 1 (Album A, Reader B)", which is then wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String msg = "";
		if (track != null) {
			// Without a title the uri alone is used, and the bracketed details are skipped.
			if (track.title != null && track.title.length() > 0) {
				msg = track.title;
				boolean hasAlbum = track.album != null && track.album.length() > 0;
				boolean hasArtist = track.artist != null && track.artist.length() > 0;
				boolean hasYear = track.year != null && track.year.length() > 0;
				// The details are joined with commas in the order album, artist, year, keeping
				// only non-empty ones.
				if (hasAlbum || hasArtist || hasYear) {
					msg += " (";
					if (hasAlbum) {
						msg += track.album;
						if (hasArtist) {
							msg += ", " + track.artist;
						}
						if (hasYear) {
							msg += ", " + track.year;
						}
					}
					else if (hasArtist) {
						msg += track.artist;
						if (hasYear) {
							msg += ", " + track.year;
						}
					}
					else if (hasYear) {
						msg += track.year;
					}
					msg += ")";
				}
				if (track.isRemote()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += track.uri;
				}
			}
			else if (track.uri != null && track.uri.length() > 0) {
				msg = track.uri;
			}
		}
		// Even an empty msg is passed through listening_to.
		return getString(R.string.listening_to, msg);
	}

	/**
	 * Play, pause and stop go straight to the service. Previous and next go to the service only
	 * when it holds this playlist; otherwise they move the local selection. The indicator buttons
	 * cycle the modes and show a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			// Hands over the playlist again before PLAY, so the service plays this screen's list
			// even if it held another.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio39492.this, audioService.getClass());
				// the playlist may not be loaded yet
				int position = playlist != null ? playlist.getCurrentIndex() : 0;
				// A playlist with no selection gives its current index, which may be -1.
				serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
				serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				getEventName();
				getString(R.string.Audio39492_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39492");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, Audio39492.this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Audio39492.this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// The service moves through its own copy of the playlist; otherwise only the
			// highlighted row changes here, and no playback starts.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, Audio39492.this, audioService.getClass()));
			}
			else if (playlist != null) {
				// Redraws every row so the highlight follows the new current index.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			// Same split as previous; MANUAL tells the playlist the step came from the user.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, Audio39492.this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode =
					getShuffleMode();
			// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode.
			switch (repeatMode) {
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
			}
		}
	}

	/**
	 * Expands the refresh item's action view to show progress. If the menu is not created yet, the
	 * request is kept in refreshPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}

	/**
	 * Clears any pending request, so a menu created later does not start spinning.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Looks up the seek bar on every call and does nothing when the layout has none. When the
	 * service holds this playlist it shows position, duration, title and the play or pause state;
	 * otherwise it resets everything to the no-track state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// Checked through isCurrentPlaylistPlaying, so a service playing another playlist leaves
		// these controls idle.
		boolean isPlaying = audioService != null && isCurrentPlaylistPlaying();
		if (isPlaying) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is rewritten only when the view was dropped or the text is missing or
				// no_track, so an error message or the latest now-playing text stays.
				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitleText(audioService.getNowPlayingText());
				}
				// A position of -1 from the service is shown as 0:00.
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				}
				else {
					setTotalTimeText("0:00");
				}
				// Starts the once-a-second progressUpdater loop; it stops on its own when playback
				// stops or seekBar is dropped.
				if (audioService.isPlaying()) {
					// update the seekbar once a second
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			// Only drags by the user seek, and only while the service holds this playlist; changes
			// set from code just move the thumb.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else {
			// The idle state disables seeking, shows play, shows no_track and redraws rows so no
			// row stays marked as playing.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			String text = getString(R.string.no_track);
			setTrackTitleText(text);
			// stop blinking the current time
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Moves the seek bar and current time once a second while the service is playing. It
	 * reschedules itself and stops when the service or seek bar is gone or playback is no longer
	 * playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				isLoggingEnabled();
				return;
			}
			int position;
			position = audioService.getPosition();
			// -1 from the service shows 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			// Rescheduling through the seek bar ties the loop to that view's message queue.
			if (audioService.isPlaying()) {
				// update the seekbar once a second
				seekBar.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * When the service connects, the controls are refreshed and the two playlists are made
	 * consistent; then any pending auto-play is handled.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is expected to be a ServiceBinder that refers to the service instance
			// through serviceRef.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// get info from the AudioService and update the controls
			refreshPlaybackUi();
			isLoggingEnabled();

			// blink the current time if the AudioService is paused on this playlist
			if (audioService != null && isCurrentPlaylistPlaying() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				// Blinking marks a paused track whose time is not moving.
				if (blinker != null) {
					blinker.start();
				}
			}

			// Playlists are reconciled only once this screen has its own.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that matches this one replaces the local object, so
				// both share a single instance and the service's current index and order win. A
				// different non-empty playlist in the service is left alone.
				if (audioServicePlaylist != null &&
						audioServicePlaylist.size() != 0) {
					// if it's the same playlist as this Activity has, use the service's one
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						// After this, changes to playlist, such as shuffle or the current index,
						// act directly on the service's copy.
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(isAutoResumeEnabled());
						isAutoResumeEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else {
					// An empty or missing service playlist is replaced by this screen's.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(isAutoResumeEnabled());
				}
				isAutoResumeEnabled();
				// Same rule as refreshPlaylistView: auto-play starts only when the service is
				// stopped or paused on another playlist.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// Unlike the indexed request, this plays track 0 without checking the service
					// state.
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Done after reconciliation, when the service may hold the modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only clears the flag; the service reference stays until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, the contents of the shared cache file are merged in through
	 * mergeAndDelete, and then this screen's own cache file is selected.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The merge runs before setCurrentFile, so the shared file is handled before the
			// switch to this screen's file.
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.setCurrentFile("Audio39492_cache.dat");
			isAutoResumeEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheTask = null;
			isAutoResumeEnabled();
		}
	};

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
	 * the service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isCurrentPlaylistPlaying()) {
			isPlaying = true;
		}
		else {
			isPlaying = false;
		}

		// The lookups are repeated because the buttons may still be unresolved when this runs.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Active shuffle is tinted with the accent color and sequential with the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS end up tinted with the accent
	 * color, while OFF and any other mode use the plain icon in the secondary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				// The last setColorFilter call sets the tint that is shown, so this icon ends up
				// in the accent color.
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToastMessage(String text) {
		if (text == null || text.length() == 0) {
			return;
		}

		// The text is replaced on the one toast, so repeated taps update the visible message.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * The time views are looked up on first use and cached; they stay null when the layout lacks
	 * them.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitleText(String trackTitle) {
		// Recorded even when the view is missing, so saved state and the no_track comparisons
		// still see the latest text.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Stops the timer only once the time view is known, and leaves the text visible so a blink
	 * cannot leave it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * False unless the cache service is bound and the name is non-empty; then the file at the
	 * service's path must exist.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// keeps the current track of the service's playlist when a new playlist arrives
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist, nothing changes.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// In the receivers, playlist is already the new playlist here. When the service's
				// list equals it, the index search is skipped and only the player state is copied.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					// A service that holds another playlist keeps it; the new list is not handed
					// over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is checked against the item actually playing; when it
					// does not match, that item is searched for in the new list.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem playingTrack = audioService.getCurrentItem();
						if (playingTrack != null) {
							// Searched by item first and then by uri. For example, a track playing
							// at index 4 that sits at index 2 in a reordered list becomes current
							// index 2.
							currentIndex = newPlaylist.indexOf(playingTrack);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(playingTrack.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// A track not found in the new list leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Also runs when the service had no playlist, so the new list is handed over directly.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private static boolean shouldRefreshControls() {
		return true;
	}

	private static boolean isLoggingEnabled() {
		return false;
	}

	private static boolean shouldShowNowPlayingText() {
		return true;
	}

	private static boolean isAutoResumeEnabled() {
		return false;
	}

	/**
	 * Updates the controls from AudioService broadcasts: state changes, position, now-playing text
	 * and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// ignore all broadcasts if the current playlist is not the same
			if (!isCurrentPlaylistPlaying()) {
				// Broadcasts about another playlist are dropped, so its playback cannot overwrite
				// these controls.
				return;
			}

			if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name, so the service must send a
				// PlaybackState constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing already shows pause and resets the time, before any audio plays.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (Audio39492.this.seekBar != null) {
							Audio39492.this.seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						shouldRefreshControls();
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// The seek bar is looked up again because onStop may have dropped it.
					case Stopped:
						if (Audio39492.this.seekBar == null) {
							Audio39492.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (Audio39492.this.seekBar != null) {
							Audio39492.this.seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared unless it already shows no_track.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					// Paused keeps the position and starts blinking the time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
				}
				// Every state change redraws all rows so the per-row play marks follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
				// The new position comes in the broadcast; without a seek bar it is ignored.
				if (Audio39492.this.seekBar != null) {
					int seekPos = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
					Audio39492.this.seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
				else {
					isLoggingEnabled();
				}
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				shouldShowNowPlayingText();
				String msg = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
				// Empty text is shown as no_track. After a stop the blank title is kept instead of
				// showing the text that arrived.
				if (msg == null || msg.length() == 0) {
					msg = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					msg = "";
				}
				setTrackTitleText(msg);
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
				// do nothing
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
				// The error text replaces the title until the next title update.
				String msg = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
				if (msg != null) {
					// show the error message in place of the title
					setTrackTitleText(msg);
				}
			}
		}
	}

	/**
	 * Brings each playlist track's cache state in line with the files on disk and with what the
	 * service is playing. It runs on a background thread, returns whether anything changed, and
	 * the activity field must be set before execute.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio39492 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean stateChanged = false;
			// Needs both a playlist and the bound cache service; otherwise it reports no change.
			if (activity.playlist != null && activity.audioCacheService != null) {

				// Caching and auto-download settings are read once, so one run uses consistent
				// values.
				boolean keepDownloads = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// this playlist is playing if the AudioService's playlist is this activity's playlist
					boolean activityIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, the empty item matches none of this
					// playlist's tracks.
					AudioItem playingItem = activityIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// update the state of every track in the playlist
					int count = activity.playlist.size();
					// Checks for cancellation before each track, so the cancel in onStop ends the
					// loop early.
					for (int position=0; position<count && !isCancelled(); ++position) {
						AudioItem item = activity.playlist.getItem(position);
						if (item == null) {
							continue;
						}
						String source = item.uri;
						boolean isPlayingItem = item.isSameAs(playingItem);
						// Only tracks the cache service already knows are reconciled.
						if (activity.audioCacheService.containsItem(source)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
							// A track marked cached loses that mark when caching is disabled or
							// its file is gone.
							if (cacheItem.cached) {
								// keepDownloads is checked first, so the file is not looked for
								// when caching is disabled.
								if (!(keepDownloads && activity.cacheFileExists(cacheItem.fileName))) {
									// file not found, disable caching
									activity.audioCacheService.setSaved(source, false);
									stateChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// set to cached or NONE depending on whether the cache file exists
								if (keepDownloads && activity.cacheFileExists(cacheItem.fileName)) {
									// A finished download becomes saved when its file exists and
									// caching is on; otherwise its state goes back to NONE.
									activity.audioCacheService.setSaved(source, true);
								}
								else {
									activity.audioCacheService.setState(source, CacheItem.CacheState.NONE);
								}
								stateChanged = true;
							}

							// Read from the cache item obtained before any updates above.
							CacheItem.CacheState currentState = cacheItem.state;
							// With auto-download on, queued downloadable non-stream tracks start
							// downloading.
							if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadUrl(item.uri);
								}
							}
							else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) &&
									(!activityIsCurrent || !isPlayingItem)) {
								// A track marked playing or streaming that is not the one now
								// playing is marked stopped.
								activity.audioCacheService.setState(source, CacheItem.CacheState.STOPPED);
								stateChanged = true;
							}
						}

						// set the current track state
						if (activityIsCurrent && isPlayingItem) {
							// The playing item is marked streaming, playing or paused from the
							// service's state.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(source, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setState(source, CacheItem.CacheState.PLAYING);
								}
							}
							else {
								// When the service is neither playing nor paused, the playing
								// item's state stays unchanged and is not counted as a change.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.audioCacheService.setState(source, CacheItem.CacheState.PAUSED);
							}
							stateChanged = true;
						}
					}
				}
				else {
					// AudioService is null, so only check the cached files
					int count = activity.playlist.size();
					// Without a service only the cached and downloaded marks are checked against
					// the files.
					for (int position=0; position<count && !isCancelled(); ++position) {
						AudioItem item = activity.playlist.getItem(position);
						if (item == null) {
							continue;
						}
						String source = item.uri;
						if (activity.audioCacheService.containsItem(source)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
							// A cached track with its file present is skipped; otherwise it is
							// marked unsaved.
							if (cacheItem.cached) {
								if (keepDownloads && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								// file not found, disable caching
								activity.audioCacheService.setSaved(source, false);
							}
							else {
								// Tracks that are neither cached nor downloaded need no change.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								// set to cached or NONE depending on whether the cache file exists
								if (keepDownloads && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setSaved(source, true);
								}
								else {
									activity.audioCacheService.setState(source, CacheItem.CacheState.NONE);
								}
							}
							stateChanged = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return Boolean.valueOf(stateChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean stateChanged = (Boolean)result;
			// Rows are redrawn only for a run that finished without cancellation and changed
			// something.
			if (!isCancelled() && stateChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	// events from PlaylistManager
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies the manager's results: a loaded or expanded playlist replaces this screen's, and
		 * a failed load starts an expansion.
		 */
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// PLAYLIST_SAVED needs no UI change.
			String action = intent.getAction();
			boolean samePlaylist;

			if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39492.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// the service gets the new playlist only if it has none or the same one
				samePlaylist = true;
				// Compared with the old playlist before it is replaced, so the order of these
				// steps matters. The result is false with no service or when the service holds a
				// different playlist, and true when it holds none or the same one.
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					samePlaylist = false;
				}
				// The stored modes are read before the swap and applied to the new playlist, so
				// the modes in the file do not override the user's choice.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				// The manager hands over the playlist through its static slot rather than in the
				// intent.
				Playlist newPlaylist = Audio39492_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Runs only when the manager actually has a playlist; otherwise the broadcast
					// is ignored.
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// Keeps the service's current track and state when the service already holds
					// this playlist.
					mergeServicePlaylist(playlist);

					// update the recycler view
					refreshPlaylistView();

					// update the shuffle and repeat indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// save the current state
					savePlaylist();

					// update AudioService
					if (samePlaylist) {
						// samePlaylist is false when the service is null, so this dereference is
						// reached only with a service.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// refresh the controls
					shouldRefreshControls();
					refreshPlaybackUi();
					isLoggingEnabled();

					// blink the current time if the service is paused on this playlist
					if (audioService != null && isCurrentPlaylistPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
					isAutoResumeEnabled();
				}
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// expand a new one
				expandPlaylist();
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39492.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except the manager has already saved the file
				// because SAVE_AFTER_EXPANDING was set, and the refresh spinner is hidden at the
				// end.
				samePlaylist = true;
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					samePlaylist = false;
				}
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				// The expanded playlist also arrives through the manager's static slot.
				Playlist newPlaylist = Audio39492_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					mergeServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The service gets the new list only when it had none or the same one.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isAutoResumeEnabled();
				}
				// Hidden even when no playlist arrived, so the spinner cannot stay on.
				hideRefreshAction();
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39492.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39492.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant, because valueOf throws for
				// any other value.
				String statusString = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only an expansion error needs a UI change: the refresh spinner stops.
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	// events from SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}
}
