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
 * Playlist screen with player controls. It binds AudioService for playback and receives local
 * broadcasts from the player, the ringtone service and the playlist manager. The receivers are
 * registered in onStart and unregistered in onStop.
 */
public class Audio39491 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener
{
	// permission request types
	private static final int RINGTONE_REQUEST = 1;
	/**
	 * These values also serve as permission request codes, so they must stay distinct.
	 */
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;

	/**
	 * Ids for showDialog and removeDialog. Preparing PROGRESS_DIALOG_ID starts the track info
	 * fetch.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int PROGRESS_DIALOG_ID = 3;

	// context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	/**
	 * Group ids tell the context menu actions apart while the item id holds the track position, so
	 * every group value must be distinct.
	 */
	private static final int MENU_GROUP_GET_INFO = 6;
	private static final int MENU_GROUP_CACHE_PLAY = 11;
	private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int MENU_GROUP_CACHE_CANCEL = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_SELECT = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	// sound types passed to the ringtone service
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION = 2;
	/**
	 * Passed to SetRingtoneService as the RINGTONE_TYPE extra. The values equal
	 * android.media.RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private static final int TYPE_ALARM = 4;

	private static boolean firstRun = true;

	private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

	private int controlsBackgroundColor;

	private String statusText; // current status text
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager broadcastManager;

	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	AudioItem trackInfoItem;

	TrackInfoTask infoTask;

	/**
	 * The last live stream URL whose metadata fetch failed. isNewUrl compares against it, and it
	 * is kept across recreation.
	 */
	volatile String lastBadUrl;

	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the service and the playlist are ready, and
	 * then the flag is cleared.
	 */
	private boolean resumePending;
	private boolean retainingInstance;

	// the current playlist
	protected RecyclerView recyclerView;

	// the layout manager for the recycler view
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * Set when the refresh animation is requested before the menu item exists.
	 */
	private boolean startProgressWhenReady;

	// if true then show the refresh action in the options menu
	private boolean needRefresh;

	boolean showingTrackInfo;	// true == showing dialog with track info

	// the current playlist (may be empty)
	private Playlist playlist;

	private MetadataLoader trackInfoLoader;

	private SeekBar seekBar;				// seek bar for track position

	private TextView currentTimeView;		// display of current time in mm:ss format
	private TextView totalTimeView;			// display of total time in mm:ss format

	private TextView trackTitleView;		// display of track title

	private ImageButton playButton;

	private ImageButton pauseButton;

	// index of last selected item in list
	int selectedPosition = -1;

	/**
	 * -1 means no pending permission request.
	 */
	private int pendingRequestType = -1;

	private int pendingTrackIndex = -1;

	private PlayerType playbackSource = PlayerType.STREAM;

	// show a brief toast message at the bottom of the screen
	private Toast toast = null;

	private int primaryColor = -536870913;

	private int secondaryColor = -536870913;

	// for mediaplayer/media session
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean ringtoneMenuEnabled = false;

	private boolean notificationMenuEnabled = false;

	private boolean alarmMenuEnabled = false;

	private boolean shareMenuEnabled = true;

	private boolean shareActionEnabled = true;

	private boolean timeBlinkOn = false;

	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Taken from the AutoPlayTrack extra, with -1 meaning none. It is played once the service is
	 * bound or the playlist is loaded, whichever comes last.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * The binder is a ServiceBinder whose serviceRef holds the service. audioService can still end
	 * up null, hence the checks below.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// get service
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			// set flag
			serviceBound = true;

			// if an mp service is playing this playlist then update UI,
			// otherwise UI for previous player will remain the default
			// while previous player plays in the background
			refreshPlaybackUi();

			// blink the time if the service is playing the current track but paused
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				// This local shadows the field: here it is the service's playlist, and
				// Audio39491.this.playlist is ours.
				Playlist playlist = audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0)
				{
					// set our playlist
					audioService.setPlaylist(Audio39491.this.playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (Audio39491.this.playlist.isSamePlaylist(playlist))
				{
					// When both hold the same content, ours is replaced by the service's instance,
					// so the list and the service work on one object.
					Audio39491.this.playlist = playlist;

					audioService.startPosition = 0;

					audioService.setAutoResume(false);

					// if we have a recycler adapter then set its playlist
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist);
				}

				// play a specified track
				if (pendingAutoPlayTrack >= 0)
				{
					if (audioService.isStopped() ||
							(audioService.isPaused() && !Audio39491.this.playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(pendingAutoPlayTrack);
					}
					pendingAutoPlayTrack = -1;
					resumePending = false;
				}
				// resume playing last-played track
				else if (resumePending)
				{
					playTrack(0);
					resumePending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// clear flag
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is given its index and state file names. On disconnect, the
	 * metadata loader is dropped as well.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// get the AudioCacheService from the service
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			// set flag
			cacheBound = true;

			// set filenames for cache index file and cache state file
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.setCurrentFile("Audio39491_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// clear flag
			cacheBound = false;

			// release reference to loader
			trackInfoLoader = null;
		}
	};

	// blinks the current time while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (timeBlinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms only while the service is playing, so the chain ends by itself
	 * after pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int pos;

				pos = audioService.getPosition();
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					// -1 reaches setProgress here, and the SeekBar clamps it to its range.
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}

				// update again in 1 second if we are still playing
				if (audioService.isPlaying())
				{
					// The null check above ends this chain once onStop clears seekBar.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected final boolean isAdEnabled()
	{
		return adHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio39491_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// get broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// set name of activity in toolbar
		setActivityTitle(R.string.Audio39491_activity_title);

		// Inflated in place. With NO_ID, the inflated root keeps its own id rather than taking the
		// stub's.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View controls = stub.inflate();
			if (controls == null)
				stub.setVisibility(View.GONE);
		}

		// set/get listener for play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		// set/get listener for pause button
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imageButton;

		// set listener for prev button
		imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		// set listener for next button
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		// get the recycler view from the layout
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// set to fixed size for improved performance
		recyclerView.setHasFixedSize(true);

		// set the layout manager for the recyclerview
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// true if track info is shown or being retrieved
		boolean trackInfoPending;

		if (savedInstanceState != null)
		{
			// if track info dialog should be shown when activity restarts
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// trackInfoPending is true when the dialog was showing or a fetch was still running at
			// the time of saving.
			trackInfoPending = showingTrackInfo;

			// bad stream url that was last used to retrieve track info
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// the track item we were retrieving info for
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				trackInfoPending = true;

			// get track info
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			// scroll y position of track info
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// restore status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// track to play once the service is connected
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		resumePending = false;

		// When the manager is idle and tracks are stored, the saved file is loaded and the
		// activity waits for the broadcast. Without stored tracks, the playlist is built from the
		// resource arrays here.
		if (!Audio39491_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio39491_track_types,
					R.array.Audio39491_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;

				long maxAgeMillis = 86400000L;	// 24 hours

				// force a full reload while track info is shown or being retrieved
				if (showingTrackInfo || trackInfoPending)
				{
					maxAgeMillis = 0L;
				}

				// The answer arrives as a broadcast: PLAYLIST_LOADED installs the list, and
				// PLAYLIST_NOT_LOADED starts an expansion. 86,400,000 ms is 24 × 60 × 60 × 1000.
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// initialize playlist with hardcoded tracks
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio39491/playlist_342287_214224_39491";
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
						R.array.Audio39491_track_files,
						R.array.Audio39491_track_titles,
						R.array.Audio39491_track_descriptions,
						R.array.Audio39491_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				// sync to adapter
				refreshAdapter();
			}
		}
		else
		{
			// While the manager is busy, the playlist stays null until its broadcast arrives. On
			// recreation these flags come from the saved state instead.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio39491_track_types,
						R.array.Audio39491_track_files);

				needRefresh = playlistExpandable;
			}

			// start refresh animation if Playlist Manager is expanding the playlist
			if (Audio39491_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// volume keys adjust music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// tell ad manager to attach main ad layout
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// get the device's screen orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 means "take the text color from the toolbar theme". As an int color, -1 is 0xFFFFFFFF
		// (opaque white), so white always falls back to the theme.
		applyTheme(-1);
	}

	private void applyTheme(int color)
	{
		if (color == -1)
		{
			// use color from toolbar theme
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, theme));
		}
		else
		{
			primaryColor = color;
		}

		// Without a toolbar theme, the secondary color equals the primary.
		secondaryColor = primaryColor;

		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, theme), primaryColor);

		// Material Icons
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
		// Mode indicators start in the secondary color. updateShuffleIcon and updateRepeatIcon
		// switch to the primary color when a mode is on.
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
	protected final void applyThemeColors(int backgroundColor, int textColor)
	{
		// Same -1 rule: a background of -1 leaves the controls unchanged.
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(controlsBackgroundColor);
		}

		applyTheme(textColor);
	}

	private static String eventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// get the playback source from preferences
		playbackSource = PodcastPreferences.getPlayerType(this);

		// attempt to connect to audio service but only if we haven't already
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START",
					null,
					this,
					AudioService.class);

			// 0 is the player type sent with the play requests from this screen.
			intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

			// create connection and bind service to activity
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// create receiver for AudioService
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			// register receiver for mediaplayer service broadcasts
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			// create intent filter for SetRingtone
			IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			// register receiver for SetRingtone service broadcasts
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			// create intent filter for playlist manager
			IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			// register receiver for Audio39491_PlaylistManager service broadcasts
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// fix ui
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Expansion and saving can finish while the activity is stopped and its receivers are
		// unregistered, so the broadcast is missed. The manager's status is read here instead.
		// EXPANDED reruns the expansion, and SAVED reloads the saved file with the 24-hour limit.
		if (playlistExpandable)
		{
			// refresh ads
			AdManager.refresh();

			PlaylistStatus status = Audio39491_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				// load the playlist from file now that it's been saved
				loadPlaylist(86400000L);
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

	@Override
	protected void onPause()
	{
		// make sure to call the super class
		super.onPause();

		// save the list position and current track
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	public final void reloadAds()
	{
		super.reloadAds();

		// tell ad manager to re-attach main ad layout
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// save the playlist unless the playlist manager is busy with it
		if (playlistExpandable && !Audio39491_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// cancel sync task
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind the mp service
		if (serviceBound)
		{
			unbindService(playerConnection);

			// clear our flag
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			// unregister intent receiver
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			// unregister intent receiver
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			// unregister intent receiver
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulled so the setters look the views up again after a restart. A null seekBar also ends
		// the progress chain.
		trackTitleView = null;
		seekBar = null;

		// stop progress animation if running
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// cancel track info task if retrieving metadata
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		timeBlinker.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Stays true from here until the next onPause.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// save item if getting track info from asynctask
		if (trackInfoItem != null)
		{
			// Saved so onPrepareDialog can restart the fetch after recreation.
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		// save bad stream url
		outState.putString("LastBad7Html", lastBadUrl);

		// if track info dialog should be restored when activity restarts
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// save scroll position of track info view
		if (showingTrackInfo)
		{
			// The scroll is saved only while the dialog is up with a scroll view. Otherwise
			// onCreate reads the default 0.
			if (trackInfoView != null)
			{
				View scroller = trackInfoView.findViewById(R.id.scrollview);
				if (scroller != null)
				{
					trackInfoScrollY = scroller.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		// These keys must match the ones read in onCreate.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		outState.putBoolean("NeedRefreshAction", needRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// save status text
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// call through to the super class implementation
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The playlist is handed to the manager through a static field before startService. The
	 * manager fills it from the resource arrays and then saves it. The spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist()
	{
		// create intent to expand playlist
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio39491_PlaylistManager.class);

		// need data for expanding playlist
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same path as the builder in onCreate; keep both in step.
		expander.path = "Audio39491/playlist_342287_214224_39491";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio39491_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio39491_track_files);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio39491_track_titles);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio39491_track_descriptions);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio39491_track_types);

		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
				"Audio39491_playlist.json");
		// Because of this flag, the expanded branch of the receiver does not save again.
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. The scroll position comes
	 * from the listIndex written by savePlaylistState.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;

		// create adapter if there is none, otherwise just update existing adapter
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this,
					playlist,
					R.layout.audio_list_row_audio39491);

			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listPos = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listPos);
		}

		// if there is a pending play trackIndex then play the track
		// unless a different playlist is already playing
		if (playlist != null && audioService != null)
		{
			boolean playingSameList;

			// either pending intent (eg, from notification click)
			if (pendingAutoPlayTrack >= 0)
			{
				playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());

				// Plays only if the service is stopped, or paused on another list. A pause on this
				// same list is left as the user set it.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingSameList))
				{
					playTrack(pendingAutoPlayTrack);
				}

				pendingAutoPlayTrack = -1;
			}
			// or last used track
			else
			{
				if (!resumePending)
					return;

				playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingSameList))
				{
					playTrack(0);
				}
			}

			resumePending = false;
		}
	}

	// called when visible track on screen is clicked (see PlaylistAdapter)
	@Override
	public final void onTrackClick(int position)
	{
		// ignore if invalid position
		if (position < 0)
			return;

		// play the clicked track
		playTrack(position);

		eventName();
		getString(R.string.Audio39491_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39491");
	}

	/**
	 * Moves our playlist's cursor even when nothing can play. Playback needs both an adapter item
	 * at trackIndex and a service.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem != null)
		{
			if (audioService != null)
			{
				// update the service's playlist before playing audio item
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				// play track at position
				Intent intent = new
						Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);

				// send audio to play
				startService(intent);

				// clear track title so we'll use status from mediaplayer
				trackTitleView = null;

				if (!serviceBound)
				{
					serviceBinding = true;
					// If not bound yet, binds with the same play intent, and onServiceConnected
					// then refreshes the UI.
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					// update UI if service is already bound
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Repeat and shuffle modes live in this named file. List position and current track use
	 * getPreferences, the activity's own file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", MODE_PRIVATE);
	}

	// set repeat mode
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
	{
		// save repeat mode to service and our playlist
		if (audioService != null)
			audioService.setRepeatMode(newMode);

		if (playlist != null)
			playlist.repeatMode = newMode;

		// update the icon to indicate playlist's repeat mode
		updateRepeatIcon(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// get shared prefs and editor
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// save repeat mode
				editor.putString("REPEAT_MODE", newMode.name());
				// commit writes before returning, so the mode is stored before anything reads it
				// back.
				editor.commit();
			}
		}

		// if no toast message then don't display toast
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	// set shuffle mode
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage)
	{
		// save shuffle mode to service and playlist
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;

			// if shuffling then shuffle the playlist
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// The service may hold a different list, and that list takes the new mode too.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newMode;

			// if shuffling then shuffle the playlist
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// don't shuffle twice
				if (playlist != null)
				{
					// only shuffle if the service is playing a different playlist than us
					if (servicePlaylist.hasSameOrder(playlist))
						servicePlaylist = null;
				}

				if (servicePlaylist != null)
					servicePlaylist.shuffle();
			}
		}

		// update the icon to indicate playlist's shuffle mode
		updateShuffleIcon(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// get shared preferences and editor
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// save shuffle mode
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		// if no toast message then don't display toast
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	// get repeat mode from preferences
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode currentMode = null;

		// repeat mode as string from preferences
		String value;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws if the stored name is not a RepeatMode constant. Enum.valueOf never
			// returns null, so the fallbacks below run only when getPrefs() returns null.
			currentMode = Playlist.RepeatMode.valueOf(value);
		}

		// check playlist
		if (currentMode == null)
		{
			if (playlist != null)
				currentMode = playlist.repeatMode;
			// check audio service
			else if (audioService != null)
				currentMode = audioService.getRepeatMode();
			// fallback to default
			else
				currentMode = Playlist.RepeatMode.OFF;
		}

		return currentMode;
	}

	// get shuffle mode from preferences
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode currentMode = null;

		// shuffle mode as string from preferences
		String value = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws if the stored name is not a ShuffleMode constant. The fallbacks below
			// run only when getPrefs() returns null.
			currentMode = Playlist.ShuffleMode.valueOf(value);
		}

		// use playlist value
		if (currentMode == null)
		{
			// check playlist
			if (playlist != null)
				currentMode = playlist.shuffleMode;
			// check audio service
			else if (audioService != null)
				currentMode = audioService.getShuffleMode();
			// fall back to playlist shuffle mode default
			else
				currentMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return currentMode;
	}

	// save list position, player state and current track
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION comes back when no row is fully visible, for example with an empty list,
			// and is stored as 0.
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// save for next visit
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					// save position of first item in list
					editor.putInt("listIndex", firstVisible);

					if (playlist != null)
					{
						// save player state and current track
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// create the action bar icons
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// create icons in action bar from xml
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem menuItem;

		if (shareActionEnabled)
		{
			menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				// set show as action
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// fill in refresh menu item
		if (needRefresh)
		{
			// Kept so a refresh animation can start later. A request made before the menu existed
			// is honored here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		SubMenu subMenu;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the "on" item.
				switch (getShuffleMode())
				{
					case SEQUENTIAL:
						menuItem = subMenu.findItem(R.id.shuffle_mode_off);
						break;
					default:
						menuItem = subMenu.findItem(R.id.shuffle_mode_on);
						break;
				}

				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						menuItem = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						menuItem = subMenu.findItem(R.id.repeat_mode_all);
						break;
					case OFF:
					default:
						menuItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
				}

				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean itemHandled = false;

		switch (item.getItemId())
		{
			// expand the playlist
			case R.id.refresh:
				// save the list position
				savePlaylistState();

				// expand the playlist
				expandPlaylist();

				// log event
				eventName();
				getString(R.string.Audio39491_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio39491");
				Analytics.trackEvent("Audio", "Refresh", null);

				itemHandled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				itemHandled = true;
				break;

			// share the currently-playing track via an intent
			case R.id.share:

				String nowPlaying = "";

				// if we have an audio service then get the playing track from it
				if (audioService != null && audioService.hasTrack())
				{
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 &&
							!text.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, text);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						// if audio item has url then add it to message
						if (audioItem.isRemote())
						{
							if (nowPlaying.length() > 0)
								nowPlaying += " ";

							nowPlaying += audioItem.uri;
						}
					}
				}
				// otherwise get the current track from our playlist
				else
				{
					if (playlist != null)
					{
						if (playlist.getCurrentIndex() != -1)
							nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				// if nothing is playing then use a generic message
				if (nowPlaying.length() == 0)
				{
					// Generic fallback labelled by selectedPosition, which is -1 until a row is
					// selected.
					nowPlaying = getString(R.string.listening_to, AudioLabels.getLabel(this, selectedPosition));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);

				itemHandled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// stop the mp service but don't release it
					startService(new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
				itemHandled = true;
				break;
		}

		return itemHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Compares content with isSameAs rather than identity, so a reloaded copy of our list still
	 * counts.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		AudioItem item = null;

		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				item = playlist.getItem(position);

				if (item != null)
				{
					menu.setHeaderTitle(item.title);

					// add info option
					menu.add(MENU_GROUP_GET_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// add ringtone option
				if (ringtoneMenuEnabled && hasPhoneService())
				{
					menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}

				// add notification sound option
				if (notificationMenuEnabled)
				{
					menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
				}

				// add alarm sound option
				if (alarmMenuEnabled)
				{
					menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				// add share option
				if (shareMenuEnabled)
				{
					menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The track position arrives as the menu item id and the action as the group id. An id of
		// -1 marks an item that is not one of ours.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		Intent intent;

		// handle choice
		switch (item.getGroupId())
		{
			// Setting a sound takes two grants in turn: WRITE_SETTINGS through the system settings
			// screen (request code 50), then WRITE_EXTERNAL_STORAGE. Only then does
			// setAsRingtoneOrSound run.
			case MENU_GROUP_RINGTONE:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(RINGTONE_REQUEST, position);
					}
					else
					{
						// need WRITE_SETTINGS permission
						requestSettingsPermission(RINGTONE_REQUEST, position);
					}
				}
				break;

			case MENU_GROUP_NOTIFICATION:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(NOTIFICATION_REQUEST, position);
					}
					else
					{
						// need WRITE_SETTINGS permission
						requestSettingsPermission(NOTIFICATION_REQUEST, position);
					}
				}
				break;

			case MENU_GROUP_ALARM:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(ALARM_REQUEST, position);
					}
					else
					{
						// need WRITE_SETTINGS permission
						requestSettingsPermission(ALARM_REQUEST, position);
					}
				}
				break;

			case MENU_GROUP_SHARE:
				if (shareMenuEnabled)
				{
					intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String nowPlaying = buildNowPlayingText(audioItem);

							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to,
										AudioLabels.getLabel(this, selectedPosition));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				break;

			// Downloads the track and plays it when done. The play request travels to the audio
			// service as a PendingIntent carrying the track index, the playlist id, the manager's
			// action prefix and a second PendingIntent that loads the playlist file.
			case MENU_GROUP_CACHE_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					// can cache this track if it's cacheable and not live
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// ID number for this request
						int requestId = IdGenerator.next();

						// This local shadows the field for the rest of this case.
						Playlist playlist = this.playlist;
						String title = audioItem.title;

						// intent to play the track once it has been downloaded
						Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
								null,
								this,
								AudioService.class);

						// save info about what to play
						playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

						if (playlist != null)
							playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", playlist.id);

						// save info about how to load a playlist
						playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
								Audio39491_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);

						Intent loadIntent = Audio39491_PlaylistManager.createLoadIntent(this,
								"Audio39491_playlist.json");
						playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(),
										loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this,
								requestId,
								playIntent, 0);

						if (autoplayIntent != null)
						{
							// A bound cache service is called directly. Otherwise the same request
							// goes through startService with the DOWNLOAD action and the pending
							// play intent as an extra.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri,
										false,
										true,
										autoplayIntent);
							}
							else
							{
								// queue the file for downloading
								Intent cacheIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
										audioItem.uri);

								// auto play after download completes
								cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT",
										autoplayIntent);

								startService(cacheIntent);
							}

							eventName();
							getString(R.string.Audio39491_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio39491");
						}
						else
						{
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case MENU_GROUP_CACHE_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null &&
							// can cache this track if it's cacheable and not live
							audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadUrl(audioItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);

							startService(cacheIntent);
						}
					}
				}
				break;

			case MENU_GROUP_CACHE_CANCEL:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;

			case MENU_GROUP_PLAY:
				playTrack(position);
				eventName();
				getString(R.string.Audio39491_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39491");
				break;

			case MENU_GROUP_SELECT:
				playTrack(position);
				eventName();
				getString(R.string.Audio39491_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39491");
				break;

			case MENU_GROUP_PAUSE:
				// pause the track if it's the current track of the playing list
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					startService(new
							Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
				}
				break;

			case MENU_GROUP_STOP:
				// stop the track if it's the current track of the playing list
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					startService(new
							Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
				break;

			case MENU_GROUP_RESTART:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					// Rewinds only when this is the current track of the playing list. In both
					// branches the track's cache priority is set to 0 and the list redraws.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						// rewind the current track
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(position), 0);

						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case MENU_GROUP_CACHE_DELETE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(audioItem.uri);
						}
						else
						{
							// tell cache service to delete audio item
							Intent cacheIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);

							startService(cacheIntent);
						}
					}
				}
				break;

			// trackInfoItem must be set before showDialog, because onPrepareDialog reads it to
			// start the fetch.
			case MENU_GROUP_GET_INFO:
				if (playlist != null)
				{
					// get the specified item
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();

						// the progress dialog starts retrieving the track info
						trackInfoItem = audioItem;
						showDialog(PROGRESS_DIALOG_ID);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	// request permission to write to external storage
	private void requestStoragePermission(int requestType, int trackIndex)
	{
		// save the request parameters for when the response comes
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		// check permission
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
				PackageManager.PERMISSION_GRANTED)
		{
			// should show reason for need?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				// display dialog explaining permission, and then make
				// request if permission dialog is selected
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// make the request now
								ActivityCompat.requestPermissions(Audio39491.this,
										new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// clear pending request
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// result callback is in onRequestPermissionsResult(...)
				ActivityCompat.requestPermissions(this,
						new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestType);
			}
		}
		else
		{
			switch (requestType)
			{
				case RINGTONE_REQUEST:
					setAsRingtoneOrSound(trackIndex, TYPE_RINGTONE);
					break;

				case NOTIFICATION_REQUEST:
					setAsRingtoneOrSound(trackIndex, TYPE_NOTIFICATION);
					break;

				case ALARM_REQUEST:
					setAsRingtoneOrSound(trackIndex, TYPE_ALARM);
					break;

				default:
					break;
			}

			// clear pending request
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, onClickListener).
				setNegativeButton(android.R.string.cancel, onClickListener).
				setOnCancelListener(onCancelListener).
				create().
				show();
	}

	/**
	 * A cancelled or interrupted request returns an empty grantResults array, hence the length
	 * check before reading index 0.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_REQUEST:
			{
				// if request was cancelled, the result array is empty
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingTrackIndex, TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_REQUEST:
			{
				// if request was cancelled, the result array is empty
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingTrackIndex, TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_REQUEST:
			{
				// if request was cancelled, the result array is empty
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingTrackIndex, TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// clear the request data
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	// request permission to write to system settings
	private void requestSettingsPermission(int requestType, int trackIndex)
	{
		// save the request parameters for when the response comes
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		// display dialog explaining permission, and then open the
		// settings screen if the positive button is selected
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// Must be this app's own package name, or the settings screen opens for
						// another app.
						intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
						// 50 must match the code checked in onActivityResult.
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// clear pending request
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before API 23 (M) this permission is granted at install time, so the answer is true without
	 * a runtime check.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * May be called from a background task's callback, so dialog work is posted to the handler.
	 * That handler was created with the activity on the main thread.
	 */
	private void loadTrackInfo(final AudioItem audioItem,
							   final StreamMetadata metadata)
	{
		// clear task and item before showing the info
		infoTask = null;
		trackInfoItem = null;

		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog goes before the info dialog is shown. The scroll is
					// reset first because onPrepareDialog reapplies trackInfoScrollY.
					removeDialog(PROGRESS_DIALOG_ID);

					// update the local class members with track info
					updateTrackInfo(audioItem, metadata);

					// start at the top of the track info
					trackInfoScrollY = 0;

					// explicitly show track info
					showingTrackInfo = true;

					// show track info dialog
					showDialog(TRACK_INFO_DIALOG_ID);

					// Logged as valid unless this URL is the last one whose metadata fetch failed.
					if (isNewUrl(audioItem.uri))
					{
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}

					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
	}

	/**
	 * A null URL is never new. With lastBadUrl null, any non-null URL is new.
	 */
	private boolean isNewUrl(String url)
	{
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * The activity caches the dialogs built here and shows them again after recreation. That is
	 * why the fields read in onPrepareDialog are saved in onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG_ID:
				// Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
				// position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// Clearing the flag stops the dialog from being restored after the
							// next recreation.
							showingTrackInfo = false;
						}
					}).
						setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).
						create();
			case PROGRESS_DIALOG_ID:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// cancel the info task
						if (infoTask != null)
						{
							// removeDialog also drops the cached instance, so the next showDialog
							// builds a fresh one.
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;

							removeDialog(PROGRESS_DIALOG_ID);
						}
					}
				});
				return progress;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Runs each time a dialog is shown, including after recreation. For the progress dialog this
	 * starts the fetch, so a restored trackInfoItem restarts it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// An empty or missing value hides that section's heading, line and text. Only
					// the title falls back to a placeholder.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				View headingView;
				View lineView;

				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// wait for scroll view to be laid out before setting scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == PROGRESS_DIALOG_ID)
		{
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null)
			{
				// A live stream whose URL last failed is not fetched again; its info is shown with
				// empty metadata instead.
				if (audioItem.type.isLiveStream())
				{
					if (isNewUrl(audioItem.uri))
					{
						trackInfoItem = audioItem;

						// create callback for async task
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
						{
							@Override
							public final void onTrackInfo(final StreamMetadata metadata)
							{
								if (metadata == null)
								{
								if (handler != null)
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											// clear async task and item so they can be reclaimed now
											trackInfoItem = null;
											infoTask = null;

											removeDialog(PROGRESS_DIALOG_ID);

											// remember url that failed
											lastBadUrl = audioItem.uri;
										}
									});
								}
								else
									loadTrackInfo(audioItem, metadata);
							}
						};

						// remember the async task
						MetadataFetchTask task = new MetadataFetchTask(callback);
						infoTask = task;

						// get metadata that will be loaded into ui when callback completes
						task.execute(new String[] {audioItem.uri});
						return;
					}

					loadTrackInfo(audioItem, StreamMetadata.empty());
					return;
				}

				trackInfoItem = audioItem;

				// define type of callback for track loader
				TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
				{
					@Override
					public final void onTrackInfo(final StreamMetadata metadata)
					{
						if (metadata == null)
						{
						// clear async task so it can be reclaimed now
						infoTask = null;
						trackInfoItem = null;

						// display error message here
						if (handler != null)
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									Toast.makeText(Audio39491.this,
											R.string.track_info_error,
											Toast.LENGTH_LONG).show();

									removeDialog(PROGRESS_DIALOG_ID);

									if (isNewUrl(audioItem.uri))
										Analytics.trackEvent("Audio", "Show Track Info", "Track not found");
									else
										Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
								}
							});
						}
						else
							// load track information into ui
							loadTrackInfo(audioItem, metadata);
					}
				};

				// audio item stored in the assets?
				if (audioItem.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);

					// remember the async task
					infoTask = task;

					// get the metadata from the asset file in the playlist's folder
					try
					{
						String filename = audioItem.uri;

						String folder = playlist != null ? playlist.folder : null;
						// Assets are looked up in the playlist's folder. For example, folder
						// "audio" and path "a.mp3" give "audio/a.mp3", while a null or empty
						// folder leaves "a.mp3".
						String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;

						// openFd throws for a missing asset and also for one stored compressed in
						// the package. Both cases land in the catch below.
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException ex)
					{
						ex.printStackTrace();

						// clear references to async task no longer available
						infoTask = null;
						trackInfoItem = null;

						if (handler != null)
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									Toast.makeText(Audio39491.this,
											R.string.track_info_error,
											Toast.LENGTH_LONG).show();
									removeDialog(PROGRESS_DIALOG_ID);
								}
							});
						return;
					}
				}

				FileMetadataTask task = new FileMetadataTask(callback);

				// remember the async task
				infoTask = task;

				// get the metadata
				task.execute(new String[] {audioItem.uri});
				return;
			}

			// Reached when no item was set before showDialog.
			if (handler != null)
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						Toast.makeText(Audio39491.this,
								R.string.error_invalid_selection,
								Toast.LENGTH_LONG).show();
					}
				});

			Analytics.trackEvent("Audio",
					"Show Track Info",
					"Error (AudioItem null)");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Permission is rechecked with canWriteSettings rather than read from resultCode. The
		// storage step follows only while a request is still pending.
		if (requestCode == 50)
		{
			// verify that permission was granted
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingRequestType, pendingTrackIndex);
			}
			else
			{
				// clear the request data
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Without a TelephonyManager the device is assumed to have a phone.
	 */
	private boolean hasPhoneService()
	{
		boolean hasService = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null)
			hasService = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasService;
	}

	/**
	 * Needs mounted external storage, a playlist and an accessible index. Live streams are refused
	 * for every type, and ringtones are refused on devices with no phone radio.
	 */
	private void setAsRingtoneOrSound(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
				if (audioItem != null)
				{
					// cannot set a live stream
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
								Toast.LENGTH_LONG).show();

						return;
					}

					// no ringtone on devices without phone service
					if (!hasPhoneService() && type == TYPE_RINGTONE)
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();

						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", audioItem);

					// also pass the playlist's folder
					intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

					intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
					getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	// label of the sound type for toasts
	private String getTypeLabel(int type)
	{
		// Only the three TYPE_ values are valid; any other value throws.
		switch (type)
		{
			case TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Example: title "T", album "A", no artist, year "Y", and an item with a URI at path "p" give
	 * "T (A, Y) p". With no title, the path alone is used. The result is always wrapped in the
	 * listening_to string, even when empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlaying = "";

		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				// get metadata values
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				// test for null or empty strings
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// check if anything to append to title
				if (hasAlbum || hasArtist || hasYear)
				{
					// add any existing metadata to the item information
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;

						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				// append url
				if (audioItem.isRemote())
				{
					if (title.length() > 0)
						title += " ";

					title += audioItem.uri;
				}

				nowPlaying = title;
			}
			else
			{
				String path = audioItem.uri;
				if (path != null && path.length() > 0)
					nowPlaying = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		// Play sends our playlist's current index, or 0 without a playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// set the service's playlist
				audioService.setPlaylist(playlist);

				audioService.startPosition = 0;

				// create play intent
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				// play the playlist's current track
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

				// wake up the mp service (either prepare or continue playing)
				startService(intent);

				eventName();
				getString(R.string.Audio39491_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39491");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				// stop the mp service but don't release it
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// send prev intent to mp if it's playing our playlist
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			// move to the previous item in our playlist (don't start mp service)
			else if (playlist != null)
			{
				playlist.previous();

				// notify adapter that the current item has changed
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				// show error alert
				Toast.makeText(Audio39491.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			// send next intent to mp if it's playing our playlist
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			// move to the next item in our playlist (don't start mp service)
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);

				// notify the adapter that the current item has changed
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				// show error alert
				Toast.makeText(Audio39491.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// get current shuffle mode
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				// not shuffling already so start shuffling
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				// already shuffling so stop shuffling
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// get current repeat mode
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// update to next repeat mode
			switch (repeatMode)
			{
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

	/**
	 * Before the options menu exists there is no item to animate, so the request is stored and
	 * onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

			// clear request for animation
			startProgressWhenReady = false;
		}
		else
		{
			// set request to animate when the menu comes up
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		// reset the request
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on every call because onStop clears it. When the service is not
	 * playing this list, the controls go back to their idle state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// is the service playing this playlist?
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// set seek bar range
					seekBar.setMax(audioService.getDuration());

					// Keeps a status text that is already shown, unless there is no view yet or it
					// is the no-track placeholder.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						// get track title from service
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int pos;

					// get current position from service
					pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					// update seek bar position
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// let the user seek within the playing track
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only on this playlist. The time text follows
						// the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// update the play/pause button states depending on mp state
				setPlayButtonsVisible(audioService.isPlaying());

				return;
			}

			seekBar.setEnabled(false);

			seekBar.setProgress(0);

			setPlayButtonsVisible(false);

			// reset progress
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setTrackTitleText(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	// ask the playlist manager to load the saved playlist
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.action.LOAD",
				null,
				this,
				Audio39491_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
				"Audio39491_playlist.json");
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// ask the playlist manager to save the current playlist
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.action.SAVE",
				null,
				this,
				Audio39491_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
				"Audio39491_playlist.json");
		// Handed over through a static field before the service starts. The file name matches the
		// one in loadPlaylist and expandPlaylist.
		Audio39491_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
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
	 * Reacts to the playlist manager's result broadcasts. This receiver is registered only between
	 * onStart and onStop, so results sent while the activity is stopped are lost. onRestart polls
	 * the manager's status to catch them.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// remember if mp was playing this playlist
				boolean playingSameList = (audioService != null &&
						(audioService.getPlaylist() == null ||
						 audioService.getPlaylist().isSamePlaylist(playlist)));

				// preserve repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// replace playlist with the loaded playlist
				Playlist loadedPlaylist = Audio39491_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// sync the service existing playlist to the fresh playlist
					syncPlaylist(playlist);

					// update related classes now
					refreshAdapter();
					updateModeIcons();

					// A loaded playlist is written back at once. The expanded branch below skips
					// this because the expand request already asked the manager to save.
					savePlaylist();

					if (playingSameList)
					{
						// redirect the mp service to the new playlist instance
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// refresh ui to reflect service has same playlist now
					refreshPlaybackUi();

					// blink the time if the service is playing the current track but paused
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// remember if mp was playing this playlist
				boolean playingSameList = (audioService != null &&
						(audioService.getPlaylist() == null ||
						 audioService.getPlaylist().isSamePlaylist(playlist)));

				// preserve repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// replace playlist with the loaded playlist
				Playlist loadedPlaylist = Audio39491_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// sync the service existing playlist to the fresh playlist
					syncPlaylist(playlist);

					// get adapters and icons to refresh themselves
					refreshAdapter();
					updateModeIcons();

					if (playingSameList)
					{
						// redirect the mp service to the new playlist instance
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Stopped whether or not a playlist came back, so the spinner cannot stay on after
				// an empty expansion.
				stopRefreshAnimation();
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39491.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException if the status string names no
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							// stop refresh animation
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// ignore events if we're not playing the same list
			if (!isPlayingThisPlaylist())
				return;

			if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or names no PlaybackState, so the
				// service must always send it.
				switch (AudioService.PlaybackState.valueOf(playbackState))
				{
					case Preparing:
						// set title text to path or track title if it's available
						if (audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());

						// true means "playing": the pause button is shown and the play button
						// hidden. Preparing already counts as playing.
						setPlayButtonsVisible(true);

						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);

						// reset progress
						setCurrentTimeText("0:00");

						break;

					case Stopped:

						// reset progress
						resetSeekBar();

						// show play button now that audio has stopped
						setPlayButtonsVisible(false);

						stopBlinking();

						// don't keep path as title
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");

						break;

					case Playing:

						// refresh controls
						refreshPlaybackUi();

						setPlayButtonsVisible(true);

						stopBlinking();

						break;

					case Paused:

						// show play button now
						setPlayButtonsVisible(false);

						// blink the current time while paused
						startBlinking();

						break;

					default:
						break;
				}

				// refresh the adapter if it exists
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			// update seek bar progress and position
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			// update textview with now-playing text
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else
				{
					// clear the text if the service is stopped
					if (audioService != null)
					{
						// Text sent after a stop is blanked unless the title already shows the
						// placeholder.
						if (audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				}

				// and finally update title text
				setTrackTitleText(text);
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			// display error message to user
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
				// Errors replace the title text instead of showing a toast.
				if (message != null)
					setTrackTitleText(message);
			}
		}
	}

	/**
	 * Reconciles the cache service's per-track records with the files on disk and with what the
	 * player is doing, off the main thread. The owner field must be set before execute, since
	 * every step dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio39491 owner;

		@Override
		protected final void onPostExecute(final Object result)
		{
			// true means at least one cache record changed and the list should redraw.
			Boolean changed = (Boolean) result;

			// notify the adapter only if task wasn't cancelled
			if (!isCancelled() && changed && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Object doInBackground(final Object[] arg0)
		{
			int size;

			boolean changed = false;

			// make sure we have a playlist and service
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					boolean playingSameList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem activeItem = (playingSameList) ? owner.audioService.getCurrentItem() :
							AudioItem.empty();

					size = owner.playlist.size();

					// check each item in our playlist
					for (int pos = 0; pos < size && !isCancelled(); ++pos)
					{
						AudioItem audioItem = owner.playlist.getItem(pos);

						if (audioItem != null)
						{
							String path = audioItem.uri;

							boolean isActiveItem = audioItem.isSameAs(activeItem);

							// does the file exist in the cache according to the cache?
							if (owner.audioCacheService.containsItem(path))
							{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);

								// Pin rules: a pinned record must have its file on disk with
								// caching enabled, or it is unpinned. A DOWNLOADED record whose
								// file exists becomes pinned, and one whose file is gone drops
								// back to NONE.
								if (cacheItem.cached)
								{
									// unpin if the file is no longer on disk
									if (!(cacheEnabled && owner.isFileCached(cacheItem.fileName)))
									{
										owner.audioCacheService.setSaved(path, false);

										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && owner.isFileCached(cacheItem.fileName))
									{
										owner.audioCacheService.setSaved(path, true);
									}
									// the file was missing so clean it from the list
									else
									{
										owner.audioCacheService.setState(path, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									// download queued items that can be cached
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										owner.audioCacheService.downloadUrl(audioItem.uri);
								}
								// stop the item if it's no longer the playing item of this playlist
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!playingSameList || !isActiveItem))
								{
									owner.audioCacheService.setState(path, CacheItem.CacheState.STOPPED);

									changed = true;
								}
							}

							// update the state of the active item if we're playing our playlist
							if (playingSameList && isActiveItem)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
										owner.audioCacheService.setState(path, CacheItem.CacheState.STREAMING);
									else
										owner.audioCacheService.setState(path, CacheItem.CacheState.PLAYING);
								}
								else
								{
									// An active item that is neither playing nor paused keeps its
									// state and does not count as a change.
									if (!owner.audioService.isPaused())
										continue;

									owner.audioCacheService.setState(path, CacheItem.CacheState.PAUSED);
								}

								changed = true;
							}
						}
					}
				}
				else
				{
					size = owner.playlist.size();

					// check each item in our playlist
					for (int pos = 0; pos < size && !isCancelled(); ++pos)
					{
						AudioItem audioItem = owner.playlist.getItem(pos);

						if (audioItem != null)
						{
							String path = audioItem.uri;

							// does the file exist in the cache according to the cache?
							if (owner.audioCacheService.containsItem(path))
							{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);

								if (cacheItem.cached)
								{
									if (cacheEnabled && owner.isFileCached(cacheItem.fileName))
										continue;

									// unpin since the file is no longer on disk
									owner.audioCacheService.setSaved(path, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (cacheEnabled && owner.isFileCached(cacheItem.fileName))
									{
										owner.audioCacheService.setSaved(path, true);
									}
									// the file was missing so clean it from the list
									else
									{
										owner.audioCacheService.setState(path, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			// tell listener if we changed the status of one or more cache items
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	// called after the playlist is loaded
	private void syncPlaylist(Playlist playlist)
	{
		if (audioService == null || playlist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.checkState();

			// don't sync if already same playlist
			if (!servicePlaylist.isEqualTo((Object) this.playlist))
			{
				if (!servicePlaylist.isSamePlaylist(playlist))
					return;

				int pos = servicePlaylist.getCurrentIndex();

				// if the service's current index doesn't match its current track
				// then look up the track in the new playlist
				if (pos == -1 ||
					!AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null)
					{
						pos = playlist.indexOf(currentItem);
						if (pos == -1)
							pos = playlist.indexOfUri(currentItem.uri);
					}
					else
					{
						pos = -1;
					}
				}

				// set the index of the service's playing track
				if (playlist.isValidIndex(pos))
					playlist.setCurrentIndex(pos);
			}

			// Copies the service's state so the list and its adapter show the same play state as
			// the service.
			playlist.playerState = audioService.getState();
		}

		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
	}

	/**
	 * true shows the pause button and hides play, but only while the service plays this playlist.
	 * Otherwise play is shown.
	 */
	private void setPlayButtonsVisible(boolean value)
	{
		boolean visible = (value && isPlayingThisPlaylist());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (visible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (visible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// update the shuffle icon to indicate shuffle mode
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		// get the shuffle button
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button == null)
			return;

		switch (shuffleMode)
		{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

				break;

			// SHUFFLE keeps the current drawable and only recolors it.
			case SHUFFLE:
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

				break;
		}
	}

	// update the repeat icon to indicate repeat mode
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		// get the repeat button
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view == null)
			return;

		switch (repeatMode)
		{
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

				break;

			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

				break;

			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

				break;
		}
	}

	/**
	 * One Toast is reused so quick toggles replace the text instead of queueing messages.
	 */
	private void showToast(String text)
	{
		// return immediately if empty message
		if (text == null || text.length() == 0)
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null)
		{
			// set the text and show the toast message
			toast.setText(text);
			toast.show();
		}
	}

	private void setTotalTimeText(String text)
	{
		// get text view for track total time if needed
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		// get text view for track current time if needed
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitleText(String text)
	{
		// Stored even when the view is missing. onSaveInstanceState keeps it, and the service
		// receiver compares against it.
		statusText = text;

		// get text view for track title if needed
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	// stop blinking the current time and leave it visible
	private void stopBlinking()
	{
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();

			// make sure text is visible
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (timeBlinker != null)
			timeBlinker.start();
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * True only when the cache service is bound and a file exists at its cache path.
	 */
	private boolean isFileCached(String path)
	{
		// test if file exists
		return audioCacheService != null &&
				path != null &&
				path.length() > 0 &&
				new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Fills the fields shown by the track info dialog. Artist, album and year are always cleared,
	 * so those sections stay hidden.
	 */
	private void updateTrackInfo(AudioItem audioItem, StreamMetadata metadata)
	{
		// Compared by identity with StreamMetadata.empty().
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String newLine = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0)
				this.trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
			else
				this.trackInfoTitle = audioItem.title;

			// check if server is online or offline
			int id = (metadata.status != 0) ?
					R.string.metadata_status_online : R.string.metadata_status_offline;

			// build up shoutcast status string
			this.trackInfoShoutcast = getString(id) + newLine +
					getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newLine +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newLine +
					getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newLine +
					getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		}
		else
		{
			// no valid metadata
			this.trackInfoTitle = audioItem.title;
			this.trackInfoShoutcast = "";
		}

		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";

		this.trackInfoDescription = audioItem.description;
	}

	/**
	 * Modes are read from preferences, so the icons follow the stored choice rather than the
	 * playlist's.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
}
