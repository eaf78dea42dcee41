/*
 * Runs one playlist screen: it gets the track list, shows it in a RecyclerView and forwards play,
 * pause, seek and mode commands to a bound AudioService, while a bound AudioCacheService handles
 * downloads. onCreate builds the playlist from resource arrays or asks Audio39572_PlaylistManager
 * to load or expand it; onStart binds both services and registers local receivers; onStop saves,
 * unbinds and unregisters. Replies arrive through PlaylistManagerReceiver and
 * AudioServiceReceiver, which update the shared playlist, statusText and cached control views.
 * Shuffle and repeat modes persist in named preferences, and context-menu actions drive downloads,
 * ringtone setting behind a permission chain, track-info dialogs and sharing.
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

public class Audio39572
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener
{
	private static boolean sFlag = true;

	/**
	 * Static, so one helper serves every instance of this activity; in this class it is read only
	 * by isAdEnabled.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Reads the class names from the string array resource on every call; nothing is cached here.
	 */
	@Override
	public final String[] getActivityClasses()
	{
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio39572_activity_title);
	}

	/**
	 * Passes the fixed key "none" to the shared helper, which alone decides the answer.
	 */
	@Override
	protected final boolean isAdEnabled()
	{
		return activityHelper.isEnabled(this, "none");
	}

	// Content
	protected RecyclerView recyclerView;
	/**
	 * Also read by savePlaybackState, to record the first fully visible row, and by refreshList,
	 * to scroll back to that row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Replaced in onCreate, in PlaylistManagerReceiver when a load or expand finishes, and in
	 * playerConnection by the service's own instance when both are the same playlist, so it can be
	 * the very object the service plays.
	 */
	private Playlist playlist;

	// Context menu groups
	static final int CTX_MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * These group ids and the lower ones declared at the end of the class are matched against
	 * MenuItem.getGroupId in onContextItemSelected, while each entry's item id carries the track
	 * position.
	 */
	static final int CTX_MENU_DOWNLOAD = 12;
	static final int CTX_MENU_CANCEL_DOWNLOAD = 13;
	static final int CTX_MENU_PLAY = 14;
	static final int CTX_MENU_RESUME = 15;
	static final int CTX_MENU_PAUSE = 16;
	static final int CTX_MENU_STOP = 17;
	static final int CTX_MENU_RESET_DOWNLOAD = 18;
	static final int CTX_MENU_DELETE_DOWNLOAD = 19;

	/**
	 * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
	 * onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Passed to AudioLabels.getLabel as the fallback label index whenever a share text comes out
	 * empty.
	 */
	int playingIndex = -1;

	// Retaining
	private boolean retainingConfig;

	/**
	 * Permission request in flight, 1 for ringtone, 2 for notification sound, 3 for alarm, kept
	 * with pendingTrack across the permission dialogs and the system settings screen; -1 in both
	 * means nothing is pending.
	 */
	private int pendingRequest = -1;
	private int pendingTrack = -1;

	/**
	 * Inflated once in onCreateDialog; onSaveInstanceState reads its scroll view to keep the
	 * reading position of the info dialog.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset and texts of the track-info dialog; loadTrackInfo fills them and the
	 * instance-state bundle carries them across recreation, so onPrepareDialog can refill a
	 * rebuilt dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * True from loadTrackInfo until the info dialog's OK button or cancel; onPrepareDialog fills
	 * the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched; onPrepareDialog reads it to choose the fetch task, and it
	 * is parcelled into the saved state.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task, cancelled by the progress dialog's cancel listener and in onDestroy,
	 * and cleared by loadTrackInfo when results come in.
	 */
	TrackInfoTask infoTask;
	private MetadataLoader pendingTrackInfo;
	/**
	 * URI that isNewTrackHtml treats as already seen; it is saved and restored with the instance
	 * state.
	 */
	volatile String lastInvalidHtml;

	// Menus
	private MenuItem refreshMenuItem;
	/**
	 * One toast reused by showToast, so quick mode changes replace its text instead of stacking
	 * new toasts.
	 */
	private Toast toast = null;

	// Services
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	private boolean cacheBound;
	private boolean serviceBound = false;
	/**
	 * Set before bindService in onStart and playTrack and cleared only in onStop, it keeps a
	 * repeated onStart from binding again while an earlier bind has not connected yet.
	 */
	private boolean bindStarted = false;

	/**
	 * Overwritten from PodcastPreferences on each onStart; the bind and play intents in this class
	 * pass a literal 0 as player type.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Switches for the track context menu; with the values set here, onCreateTrackContextMenu adds
	 * only the track-info and share entries, and the ringtone, notification and alarm branches
	 * stay unreachable.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share action is kept or removed.
	 */
	private boolean shareMenuEnabled = true;

	private int lastRotation = -1;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// All three receivers registered in onStart use this local manager, so they hear only
		// broadcasts sent inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Initialize action bar
		setActivityTitle(R.string.Audio39572_activity_title);

		// Find player control view
		ViewStub controlsHolder = (ViewStub) findViewById(R.id.music_controls);
		// The control bar is optional in the layout; when the stub exists it is inflated in place.
		if (controlsHolder != null)
		{
			// Inflate player control view
			controlsHolder.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead
			// of taking a new one.
			controlsHolder.setInflatedId(-1);
			View control = controlsHolder.inflate();
			if (control == null)
			{
				controlsHolder.setVisibility(View.GONE);
			}
		}

		// Find play and pause buttons
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// Buttons may already be cached from an earlier lookup; each click listener is attached
		// only when the view exists in this layout.
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		// Find prevButton button
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		// Find nextButton button
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleOff = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleOff != null)
			shuffleOff.setOnClickListener(this);

		ImageButton repeatMode = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatMode != null)
			repeatMode.setOnClickListener(this);

		// Unlike the buttons, the recycler is used without a null check, so the content layout
		// must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes never resize the view itself, letting it skip a
		// full relayout on updates.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when the restored state had the info dialog open or an info fetch pending; either
		// case makes expireTime 0 instead of ONE_DAY below.
		boolean timerRestart;
		if (icicle != null)
		{
			timerRestart = icicle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = timerRestart;
			// Each key read here must match one written in onSaveInstanceState; a mismatched key
			// silently gives null, false or the default.
			lastInvalidHtml = icicle.getString("LastBad7Html");
			pendingItem = icicle.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				timerRestart = true;
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			// The restored title goes through setTrackTitle so the title view shows it before any
			// service broadcast arrives.
			statusText = icicle.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Restores whether the refresh spinner should start once the menu creates the refresh
			// item, and whether that item exists at all.
			refreshPending = icicle.getBoolean("StartProgressWhenActionReady");
			needsRefresh = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			timerRestart = false;
		}

		// Handle intent
		Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack; autoPlayTrack is not saved in the bundle, so a
		// recreated activity does not replay the requested track.
		if (intent != null && icicle == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playOnLoad = false;
		// Three start-up paths: when the manager is already loading or expanding, wait for its
		// broadcast; when the track types make the playlist expandable, request a load of the
		// saved JSON file; otherwise build the playlist directly from resource arrays.
		if (Audio39572_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (icicle == null)
			{
				// Only a fresh start recomputes expandability here; after recreation both flags
				// came from the bundle.
				needsRefresh = playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio39572_track_types,
					R.array.Audio39572_track_files
				);
			}
			// Resumes the spinner for an expand that a previous instance started; a plain load
			// gets no spinner.
			if (Audio39572_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio39572_track_types,
				R.array.Audio39572_track_files
			);
			if (playlistExpandable)
			{
				needsRefresh = true;

				// Example: a fresh start with no dialog state passes ONE_DAY, 86,400,000 ms, as
				// the maximum age; restoring with the info dialog open passes 0.
				long expireTime = (!showingTrackInfo && !timerRestart) ? ONE_DAY : 0;
				loadPlaylist(expireTime);
			}
			else
			{
				// Reads the same four parallel resource arrays that expandPlaylist hands to the
				// manager, so both paths describe the same tracks.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio39572/playlist_342287_214224_39572";
				expander = expander.addTracks(
					this,
					R.array.Audio39572_track_files,
					R.array.Audio39572_track_titles,
					R.array.Audio39572_track_descriptions,
					R.array.Audio39572_track_types
				);
				// Modes come from the player preferences, so a rebuilt playlist keeps the user's
				// last shuffle and repeat choice.
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				// This playlist exists before any service connection; refreshList attaches it to
				// the adapter now, and playerConnection later swaps in the service's instance if
				// both are the same playlist.
				playlist = expander.build();

				refreshList();
			}
		}

		// Disallow user to go silent
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adContainer);

		// Only stored in lastRotation; a display can be missing, hence the null check.
		WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 means no explicit color, so the toolbar tint is derived from the theme attribute.
		applyThemeColors(-1);
	}

	/**
	 * Tints for the control bar; the toolbar and accent fields keep their starting value when the
	 * theme gives no toolbar resource.
	 */
	private int controlsColor;
	private int toolbarColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * Picks the foreground tint: an explicit themeColor wins, else the text color that fits the
	 * toolbar theme color. The accent, a secondary text color computed from the same theme color,
	 * tints the idle shuffle and repeat indicators, while active ones take toolbarColor in
	 * updateShuffleIcon and updateRepeatIcon.
	 */
	private void applyThemeColors(int themeColor)
	{
		// Apply theme color
		if (themeColor != -1)
		{
			toolbarColor = themeColor;
		}
		else
		{
			int toolbarColorResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarColorResId != 0)
			{
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarColorResId));
			}
		}

		// The accent falls back to the toolbar tint when the theme attribute resolves to no
		// resource.
		accentColor = toolbarColor;

		int accentColorResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (accentColorResId != 0)
		{
			int color1 = ThemeUtils.getThemeColor(this, accentColorResId);
			accentColor = ThemeUtils.getSecondaryTextColor(color1, toolbarColor);
		}

		ImageView image;
		TextView text;

		// SRC_IN replaces every icon pixel's color with the tint while keeping the icon's alpha,
		// so the shape stays and only the color changes.
		image = (ImageView) findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		text = (TextView) findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(toolbarColor);

		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(toolbarColor);

		image = (ImageView) findViewById(R.id.prev);
		if (image != null)
			image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.next);
		if (image != null)
			image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		text = (TextView) findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(toolbarColor);
	}

	/**
	 * -1 for controlsColor leaves the bar background untouched; toolbarColor is passed on, where
	 * -1 again means derive it from the theme.
	 */
	@Override
	protected final void applyThemeColors(int controlsColor, int toolbarColor)
	{
		if (controlsColor != -1)
		{
			this.controlsColor = controlsColor;

			LinearLayout layout;

			// The control bar root is cast to LinearLayout; any other view type under this id
			// would throw ClassCastException.
			layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.controlsColor);
		}

		applyThemeColors(toolbarColor);
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

	/**
	 * Runs on every return to the foreground, so everything set up here is torn down in onStop and
	 * must stay idempotent.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Initialize preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !bindStarted)
		{
			// BIND_AUTO_CREATE creates the service if needed; the connection then lives until
			// onStop unbinds it.
			bindStarted = true;

			// The START action and a player type of 0 travel inside the bind intent itself.
			Intent bindIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound without guard flags besides cacheBound, which becomes true only after the
		// connection reports in.
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The null checks keep a repeated onStart from registering the same receiver twice within
		// one start and stop cycle.
		if (audioServiceReceiver == null)
		{
			// Covers the five service broadcasts that AudioServiceReceiver tells apart by action.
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

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39572.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39572.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39572.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Runs now with whatever service reference survived an earlier start, and runs again from
		// playerConnection once the bind completes.
		updatePlayerControls();
	}

	/**
	 * Only for expandable playlists: the manager's last status decides between running a new
	 * expand (EXPANDED) and reloading the saved file with a one-day maximum age (SAVED); any other
	 * status does nothing here.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio39572_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(ONE_DAY);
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
	 * Saves scroll position and player state every time the screen leaves the foreground, so
	 * refreshList can restore the list position later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * Reattaches an ad to the same container used in onCreate after the base class reloads.
	 */
	@Override
	public final void reloadAds()
	{
		super.reloadAds();

		// Attach ad
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adContainer);
	}

	/**
	 * Stops in reverse order of onStart: save the playlist, cancel background work, unbind both
	 * services, unregister the receivers and drop cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skips the save while the manager is already saving or expanding.
		if (playlistExpandable)
		{
			if (!Audio39572_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// Stop cache sync task
		if (cacheTask != null)
		{
			// cancel(true) may interrupt the worker thread; doInBackground also checks isCancelled
			// in its loops and onPostExecute skips the redraw.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from audio service
		if (serviceBound)
		{
			// bindStarted is reset with serviceBound so the next onStart binds afresh;
			// audioService itself stays set until onDestroy.
			unbindService(playerConnection);
			serviceBound = false;
			bindStarted = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister audio broadcast receiver
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister ringtone broadcast receiver
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister playlist manager broadcast receiver
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Forget cached views
		titleView = null;
		// Dropping the cached views makes setTrackTitle and updatePlayerControls look them up
		// again, and it ends progressRunnable's loop, which stops when seekBar is null.
		seekBar = null;

		// Also clears refreshPending, so a spinner requested before stopping is not restarted by
		// the next options menu.
		stopRefreshAnimation();
	}

	/**
	 * Cancels any info fetch and stops the blink timer before the base class tears the activity
	 * down.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		audioService = null;

		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Marks that this instance is being kept across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate reads back; the scroll offset is written only while the info
	 * dialog shows, so otherwise onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle icicle)
	{
		super.onSaveInstanceState(icicle);

		// AudioItem is stored as a Parcelable, so it must survive parcelling to restore the
		// pending fetch.
		if (pendingItem != null)
		{
			icicle.putParcelable("GettingTrackInfo", pendingItem);
		}

		icicle.putString("LastBad7Html", lastInvalidHtml);

		icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		icicle.putString("TrackInfoTitle", trackInfoTitle);
		icicle.putString("TrackInfoAlbum", trackInfoAlbum);
		icicle.putString("TrackInfoArtist", trackInfoArtist);
		icicle.putString("TrackInfoYear", trackInfoYear);
		icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		icicle.putString("TrackInfoDescription", trackInfoDescription);
		icicle.putBoolean("StartProgressWhenActionReady", refreshPending);
		icicle.putBoolean("NeedRefreshAction", needsRefresh);
		icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		icicle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle)
	{
		super.onRestoreInstanceState(icicle);
	}

	// Refresh data
	private boolean playlistExpandable;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, passed as the maximum age of the saved
	 * playlist file.
	 */
	private static final long ONE_DAY = (24 * 60 * 60 * 1000);

	/**
	 * Stores in the activity's own preferences the first fully visible row, plus the player state
	 * name and current index when a playlist exists. Example: with rows 3 to 9 showing and row 3
	 * clipped, 4 is stored; with no row fully visible the layout manager gives -1 and 0 is stored.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleIndex == -1)
				visibleIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", visibleIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously and returns only when the values are stored.
					editor.commit();
				}
			}
		}
	}

	// BEGIN: Main menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Menu content depends on two flags: shareMenuEnabled keeps the share action, pinned to
		// the bar with its icon, or removes it, and needsRefresh decides whether the refresh item
		// exists; that item is cached in refreshMenuItem for the spinner helpers.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needsRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed starts now that the refresh item is
			// available.
			if (refreshPending)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class receives the inflater and menu to add its own items and gives the return
		// value.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Runs before each display of the menu and checks the submenu entries matching the stored
	 * modes; any shuffle mode other than SEQUENTIAL checks "on", and a repeat mode outside
	 * ONE_TRACK and ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null)
		{
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int modeId = (mode != Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;

				MenuItem item = subMenu.findItem(modeId);
				if (item != null)
					item.setChecked(true);
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null)
		{
			SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem item = subMenu.findItem(modeId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// This entry only shows the no-current-track toast; it never scrolls the list.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
			{
				// Position and state are saved first because the expanded playlist replaces the
				// current one when PLAYLIST_EXPANDED arrives, and refreshList then restores the
				// saved list index.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getString(R.string.Audio39572_activity_title);
				// Logged twice, once with the screen label and once without a label.
				Analytics.trackEvent("Audio", "Refresh", "Audio39572");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.share:
			{
				// Built in order of priority: the service's now-playing text in the listening_to
				// string, plus the URI for a remote item; else a description of this playlist's
				// current item; else a label for playingIndex.
				String listeningTo = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0)
					{
						if (!nowPlaying.equals(getString(R.string.no_track)))
						{
							listeningTo = getString(R.string.listening_to, nowPlaying);
						}
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (listeningTo.length() > 0)
						{
							listeningTo += " ";
						}

						// A space separates the URI from any text already present; with empty text
						// the URI stands alone.
						listeningTo += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					listeningTo = describeItem(audioItem);
				}

				// Example: a service track whose now-playing text is empty and whose item is local
				// leaves the text empty, so the label fallback is used.
				if (listeningTo.length() == 0)
				{
					listeningTo = getString(R.string.listening_to, AudioLabels.getLabel(this, playingIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(shareIntent);

				handled = true;
				break;
			}
			// Mode entries chosen from the menu pass a null message, so unlike the control-bar
			// buttons they show no toast.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			// The stop command goes to the service through startService with the service's own
			// stop action; the item counts as handled even with no service bound.
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when a service is bound and its playlist counts as this screen's playlist by
	 * isSamePlaylist; most control updates are gated on it so playback of another playlist does
	 * not drive these controls.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// BEGIN Context menu
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Every entry added stores the track position as its item id for onContextItemSelected; an
		// invalid position adds nothing, leaving the menu empty.
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(CTX_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry also needs telephony; isPhoneCapable counts a missing
				// TelephonyManager as capable.
				if (ringtoneEnabled && isPhoneCapable())
					menu.add(CTX_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				if (notificationEnabled)
					menu.add(CTX_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				if (alarmEnabled)
					menu.add(CTX_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				if (shareEnabled)
					menu.add(CTX_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Item id -1 goes straight to the base class; otherwise the group id picks the action and the
	 * item id is the track position.
	 */
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId != -1)
		{
			int groupId = item.getGroupId();

			// Showing DIALOG_GET_INFO starts the fetch: onPrepareDialog reads pendingItem and
			// launches the task that fits the track type.
			if (groupId == CTX_MENU_TRACK_INFO)
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if (track != null)
					{
						track.type.isLiveStream();
						pendingItem = track;
						showDialog(DIALOG_GET_INFO);
					}
				}
				return true;
			}

			switch (groupId)
			{
				// Permission chain for codes 1, 2 and 3: without WRITE_SETTINGS (API 23 and later)
				// the user first goes to the system settings screen and onActivityResult resumes
				// with the storage check; with it, the storage check runs at once.
				case CTX_MENU_RINGTONE:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(1, itemId);
						else
							requestWriteSettingsPermission(1, itemId);
					}

					break;
				case CTX_MENU_NOTIFICATION_SOUND:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(2, itemId);
						else
							requestWriteSettingsPermission(2, itemId);
					}
					break;
				case CTX_MENU_ALARM_SOUND:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(3, itemId);
						else
							requestWriteSettingsPermission(3, itemId);
					}
					break;
				// Errors are shown as toasts; the ACTION_SEND intent starts only when a track was
				// found for the position.
				case CTX_MENU_SHARE:
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(itemId);
							if (track != null)
							{
								String listeningTo = describeItem(track);
								if (listeningTo.length() == 0)
									listeningTo = getString(R.string.listening_to, AudioLabels.getLabel(this, playingIndex));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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

						if (shareIntent != null)
							startActivity(shareIntent);
					}

					break;
				// Download then play: a PendingIntent carrying the service PLAY command, with
				// track index, playlist id, manager prefix, title and a PendingIntent that reloads
				// the saved playlist, goes with the download request with autoplay set. Live
				// streams and non-downloadable tracks are skipped.
				case CTX_MENU_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
							// Construct play command
							int requestCode = IdGenerator.next();

							Playlist savedPlaylist = playlist;
							String trackToDownloadTitle = track.title;

							Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", itemId);
							intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
							if (savedPlaylist != null)
								intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", savedPlaylist.id);
							intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39572_PlaylistManager.getActionPrefix());

							if (trackToDownloadTitle != null && !trackToDownloadTitle.isEmpty())
								intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", trackToDownloadTitle);

							// The load intent gets its own fresh request code so it does not
							// collide with the play PendingIntent.
							Intent loadIntent = Audio39572_PlaylistManager.createLoadIntent(this, "Audio39572_playlist.json");
							intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							// A new request code from IdGenerator keeps this PendingIntent apart
							// from earlier ones, since PendingIntents differing only in extras
							// would otherwise be matched and reused.
							PendingIntent playWhenDone = PendingIntent.getService(this, requestCode, intent, 0);
							if (playWhenDone != null)
							{
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent that starts the service.
								if (cacheService != null)
								{
									cacheService.download(
										track.uri,
										false,
										true,
										playWhenDone);
								}
								else
								{
									// Issue download command
									Intent downloadIntent = new Intent(
										"com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
									downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", track.uri);
									downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", playWhenDone);
									startService(downloadIntent);
								}

								getEventName();
								getString(R.string.Audio39572_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio39572");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}
				// Download without playback; same skips for live streams and non-downloadable
				// tracks, and the intent sets autoplay to false.
				case CTX_MENU_DOWNLOAD:

					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadUrl(track.uri);
							}
							else
							{
								// Issue download command
								Intent intent = new Intent(
									"com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", track.uri);
								intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
				case CTX_MENU_CANCEL_DOWNLOAD:
					// Cancelling needs a bound cache service; there is no intent fallback here.
					if (playlist != null && cacheService != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if (track != null)
						{
							cacheService.cancelDownload(track.uri);
						}
					}
					break;
				// Play and resume both go through playTrack, which sets startPosition to 0.
				case CTX_MENU_PLAY:
				case CTX_MENU_RESUME:
				{
					playTrack(itemId);

					getEventName();
					getString(R.string.Audio39572_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio39572");

					break;
				}
				case CTX_MENU_PAUSE:
					// Acts only on the track the service is currently playing from this playlist;
					// startPosition 0 and auto-resume off are set before the pause command is
					// sent.
					if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case CTX_MENU_STOP:
					if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case CTX_MENU_RESET_DOWNLOAD:
					// Rewinds stored progress to 0: for the track now playing it also seeks the
					// player to 0, for any other track it needs the cache service. Both paths
					// require a bound audio service, and the list redraws only when something was
					// reset.
					if (audioService != null && playlist != null)
					{
						boolean handled = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(itemId), 0);
							}

							handled = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(itemId), 0);
							handled = true;
						}

						if (handled)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}

					break;
				case CTX_MENU_DELETE_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if (track != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCached(track.uri);
							}
							else
							{
								Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Not one of ours; send item on for further processing
					return super.onContextItemSelected(item);
			}

			// Every recognised group counts as consumed, even when its guard stopped the action.
			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}
	// END Context menu

	private void requestStoragePermission(int requestCode, int itemId)
	{
		// Second step of the chain: records the pending pair, then explains and asks, asks
		// directly, or, when WRITE_EXTERNAL_STORAGE is already granted, sets the sound at once and
		// clears the pair. When asking, onRequestPermissionsResult finishes the job with
		// pendingTrack.
		pendingRequest = requestCode;
		pendingTrack = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The explanation appears only when the system says a rationale is due; its OK button
			// asks for the permission with pendingRequest as request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(
					message,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio39572.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Refusing clears both pending values so a later settings
									// result cannot act on them.
									pendingRequest = pendingTrack = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							pendingRequest = pendingTrack = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}

		}
		else
		{
			// Codes map to RingtoneManager types: 1 ringtone, 2 notification sound, 3 alarm.
			switch (requestCode)
			{
				case 1:
					setRingtoneFromTrack(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromTrack(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromTrack(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequest = pendingTrack = -1;
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument; back or a
	 * touch outside goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onPositive, DialogInterface.OnCancelListener onCancel)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onPositive)
			.setNegativeButton(android.R.string.cancel, onPositive)
			.setOnCancelListener(onCancel);

		builder.create().show();
	}


	/**
	 * Codes 1 to 3 come from requestStoragePermission, and only the first result is checked since
	 * each request asks for a single permission. The pending pair is cleared after any result,
	 * including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRequest = pendingTrack = -1;
	}


	/**
	 * Kept apart from codes 1 to 3 so onActivityResult can recognise the return from the system
	 * settings screen.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * First step: explains, then opens the system page where the user can let this package modify
	 * settings; the outcome arrives in onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId)
	{
		pendingRequest = requestCode;
		pendingTrack = itemId;

		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(
			message,
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: URI opens the page for this app rather than the general
							// list.
							intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequest = pendingTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					pendingRequest = pendingTrack = -1;
				}
			}
		);
	}

	/**
	 * Before API 23 (M) the method returns true without checking; from M on it asks
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
			{
				canWrite = false;
			}
		}

		return canWrite;
	}

	/**
	 * Callback of the metadata tasks: clears task and pending item at once, then on the main
	 * thread closes the progress dialog, fills the info fields and shows the info dialog. Example:
	 * item title "A" with song title "B" gives "A", two line separators, then "B"; an empty song
	 * title leaves just "A".
	 */
	void loadTrackInfo(final AudioItem item, final StreamMetadata info)
	{
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					public void run()
					{
						removeDialog(DIALOG_GET_INFO);

						// A null result and the empty metadata marker both fall back to the bare
						// item title and an empty stream-status section.
						if (info == null || info == StreamMetadata.empty())
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						else
						{
							String newLine = System.getProperty("line.separator");

							if (info.getSongTitle().length() > 0)
							{
								trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
							}
							else
							{
								trackInfoTitle = item.title;
							}

							// The status block has five lines: online or offline (status 0 means
							// offline), current and unique listeners, peak listeners, maximum
							// listeners and bitrate.
							trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, info.bitrate);

						}

						// Artist, album and year are always cleared here, so onPrepareDialog hides
						// those three sections.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);

						// The analytics label follows isNewTrackHtml for the shown item's URI.
						if (isNewTrackHtml(item.uri))
						{
							Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
							return;
						}
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				});
		}
	}

	/**
	 * True for any non-null URI that differs from lastInvalidHtml; while lastInvalidHtml is null
	 * every non-null URI counts as new, and a null URI never does.
	 */
	private boolean isNewTrackHtml(String trackUrl)
	{
		boolean isNewHtml = false;

		if (trackUrl != null)
		{
			isNewHtml = !trackUrl.equals(lastInvalidHtml);
		}

		return isNewHtml;
	}

	/**
	 * Ids for the activity's managed dialogs, used with showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_INFO = 3;

	/**
	 * Managed dialogs are built once per id and cached by the activity; content is filled in
	 * onPrepareDialog, which runs before each showing. The info dialog's OK and cancel both clear
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;

		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int buttonId)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GET_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// removeDialog discards the cached progress dialog, so the next request
						// builds a fresh one.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}

	/** Called before showing a managed dialog. */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		// For the info dialog, each section shows heading, divider and text only when its string
		// is non-empty, else all three are GONE; for the progress dialog it starts the fetch that
		// fits the track.
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView text;
					View heading, line;

					text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						// A missing or empty title shows the track_has_no_title string instead of
						// a blank line.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							text.setText(trackInfoTitle);
						}
						else
						{
							text.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist, album, year, stream status and description repeat the same
					// show-or-hide pattern with their own view ids.
					heading = (View) trackInfoView.findViewById(R.id.artist_heading);
					line = (View) trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					heading = (View) trackInfoView.findViewById(R.id.album_heading);
					line = (View) trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					heading = (View) trackInfoView.findViewById(R.id.year_heading);
					line = (View) trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
					line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					heading = (View) trackInfoView.findViewById(R.id.description_heading);
					line = (View) trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null)
							{
								// Posted so the scroll runs after layout, when the scroll view
								// knows its content height; the saved offset is only restored when
								// a description is shown.
								scroll.post(
									new Runnable()
									{
										public void run()
										{
											scroll.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}
				}

				break;
			case DIALOG_GET_INFO:
				// Three sources: live streams go to MetadataFetchTask unless the URI matches
				// lastInvalidHtml, bundled assets are opened as file descriptors for
				// AssetInfoTask, and any other item goes by URI to FileMetadataTask.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					boolean isHttpStream = item.type.isLiveStream();
					if (isHttpStream)
					{
						boolean isNewHtml = isNewTrackHtml(item.uri);
						if (isNewHtml)
						{
							pendingItem = item;

							Audio39572$TrackLoadCallback info = new Audio39572$TrackLoadCallback(this, item);
							MetadataFetchTask fetchTask = new MetadataFetchTask(info);
							this.infoTask = fetchTask;
							fetchTask.execute(item.uri);
						}
						else
						{
							// A URI already marked as seen skips the fetch and shows the
							// title-only dialog at once.
							loadTrackInfo(item, StreamMetadata.empty());
						}
					}
					else
					{
						pendingItem = item;

						Audio39572$TrackMetadataCallback info = new Audio39572$TrackMetadataCallback(this, item);
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(info);
							this.infoTask = assetTask;
							try
							{
								// Example: folder "Audio39572" and uri "t1.mp3" give
								// "Audio39572/t1.mp3"; a null or empty folder leaves the uri
								// unchanged.
								String trackPath = item.uri;
								String playlistFolder = playlist != null ? playlist.folder : null;
								if (playlistFolder != null && !"".equals(playlistFolder))
									trackPath = playlistFolder + "/" + trackPath;
								// openFd throws IOException for a missing or compressed asset; the
								// catch clears the task and posts a fallback runnable.
								AssetFileDescriptor fd = getAssets().openFd(trackPath);
								assetTask.execute(fd);
							}
							catch (IOException e)
							{
								e.printStackTrace();

								this.infoTask = null;
								pendingItem = null;

								if (handler != null)
									handler.post(new Audio39572$TrackInfoFallback(this, item));
							}
						}
						else
						{
							FileMetadataTask fileTask = new FileMetadataTask(info);
							this.infoTask = fileTask;
							fileTask.execute(item.uri);
						}
					}
				}
				else
				{
					// With no pending item the error runnable is posted instead of a fetch.
					if (handler != null)
						handler.post(new Audio39572$TrackInfoErrorRunnable(this));

					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	/**
	 * Back from the settings screen: with write permission now granted and a request pending, the
	 * chain goes on to the storage step, otherwise the pending pair is dropped; other codes only
	 * reach the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_REQUEST_CODE:
			{
				if (canWriteSettings())
				{
					if (pendingRequest != -1 && pendingTrack != -1)
					{
						requestStoragePermission(pendingRequest, pendingTrack);
					}
				}
				else
				{
					pendingRequest = pendingTrack = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True when there is no TelephonyManager or its phone type is anything but PHONE_TYPE_NONE.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Last step after permissions: checks that external storage is mounted, that the position is
	 * valid, that the track is no live stream and, for ringtones, that the device has telephony;
	 * then hands item, folder and type to SetRingtoneService. Each failure shows a toast, most
	 * naming the sound type.
	 */
	private void setRingtoneFromTrack(int itemId, int type)
	{
		// Make sure the external media is available
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem track = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
				if (track != null)
				{
					if (track.type.isLiveStream())
					{
						String unableToSet = getString(R.string.unable_to_set_live_stream, getTypeName(type));
						Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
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
			String noExternalStorage = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
			Toast.makeText(this, noExternalStorage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used above; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type)
	{
		String typeName;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts present inside the parentheses and
	 * no parentheses when none is present, adds the URI for remote items, and falls back to the
	 * bare URI without a title; the result is always wrapped in listening_to, even when empty.
	 */
	private String describeItem(AudioItem audioItem)
	{
		String listeningTo = "";

		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Add artist, album, and year if available
				if (hasArtist || hasAlbum || hasYear)
				{
					// Example: title "T", no artist, album "B", year "Y" gives "T (B, Y)"; artist
					// "A" alone gives "T (A)".
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
							if (hasYear)
							{
								title += ", " + year;
							}
						}
						else if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				listeningTo = title;

				if (audioItem.isRemote())
				{
					if (listeningTo.length() > 0)
					{
						listeningTo += " ";
					}

					listeningTo += audioItem.uri;
				}
			}
			else
			{
				// Without a title the URI is used once, never appended a second time.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					listeningTo = audioItem.uri;
				}
			}
		}

		// The string resource receives the built text as its format argument.
		listeningTo = getString(R.string.listening_to, listeningTo);

		return listeningTo;
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
					// Play hands this screen's playlist to the service and plays its current
					// index, or 0 without a playlist, taking over from whatever the service was
					// playing.
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

						startService(intent);

						getEventName();
						getString(R.string.Audio39572_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio39572");
					}
					break;
				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// Prev and next go through the service only when it plays this playlist;
					// otherwise they just move the playlist's current index and redraw the list
					// without starting playback.
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					// The toggle passes a message, so the new state also appears as a toast.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
				{
					// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
					// with its own toast.
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode)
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
					break;
				}
			}
		}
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
	 * Maps a cache file name to a path through the cache service and checks that the file exists;
	 * false without a bound service or for a null or empty name.
	 */
	private boolean isCachedFileAvailable(String filePath)
	{
		return cacheService != null && filePath != null && filePath.length() > 0 &&
			new File(cacheService.getFilePath(filePath)).exists();
	}

	/**
	 * Background pass that reconciles the cache service's per-track records with the files on disk
	 * and with what the player is doing, then redraws the list if any record changed. It reads
	 * host fields from the worker thread, and host must be set before execute.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		Audio39572 host;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			boolean needsRefresh = false;

			// Nothing is reconciled without both a playlist and a bound cache service; the result
			// is then false.
			if (host.playlist != null && host.cacheService != null)
			{
				boolean deleteUnavailable = CacheSettings.isCacheEnabled();

				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

				if (host.audioService != null)
				{
					boolean isPlayingPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// When another playlist is playing, the empty item is the comparison target,
					// so no track here counts as current.
					AudioItem currentItem = isPlayingPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = host.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem item = host.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							// Only tracks the cache service already knows are reconciled; a
							// DOWNLOADED record becomes saved when caching is on and the file
							// exists, otherwise it returns to NONE.
							if (host.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = host.cacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									// A streamable entry loses its playable flag unless
									// CacheSettings.isCacheEnabled() is on and the cached file
									// still exists.
									if (!(deleteUnavailable && host.isCachedFileAvailable(cacheItem.fileName)))
									{
										// Cached file is gone; clear flag
										host.cacheService.setSaved(uri, false);

										needsRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (deleteUnavailable && host.isCachedFileAvailable(cacheItem.fileName))
									{
										host.cacheService.setSaved(uri, true);
									}
									else
									{
										host.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									needsRefresh = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued downloads start only when auto-download is on, and never
								// for live streams or non-downloadable items.
								if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Start queued downloads
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										host.cacheService.downloadUrl(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									(!isPlayingPlaylist || !isCurrentItem))
								{
									// A record left PLAYING or STREAMING for a track that is not
									// the service's current item is set to STOPPED.
									host.cacheService.setState(uri, CacheItem.CacheState.STOPPED);

									needsRefresh = true;
								}
							}

							// The current item is marked STREAMING or PLAYING while playing,
							// PAUSED while paused; in any other player state continue leaves the
							// record and the refresh flag untouched.
							if (isPlayingPlaylist && isCurrentItem)
							{
								// Mark currently playing item
								if (host.audioService.isPlaying())
								{
									if (host.audioService.isStreaming())
										host.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									else
										host.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
								else
								{
									if (!host.audioService.isPaused())
										continue;
									host.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}
								needsRefresh = true;
							}
						}
					}
				}
				else
				{
					// Without a player only file reconciliation runs; a cached item whose file is
					// still there, or an item in any state but DOWNLOADED, is skipped without
					// flagging a refresh.
					int trackCount = host.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem item = host.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (host.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = host.cacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									if (deleteUnavailable && host.isCachedFileAvailable(cacheItem.fileName))
										continue;

									host.cacheService.setSaved(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (deleteUnavailable && host.isCachedFileAvailable(cacheItem.fileName))
									{
										host.cacheService.setSaved(uri, true);
									}
									else
									{
										host.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}

								needsRefresh = true;
							}
						}
					}
				}
			}
			else if (host.playlist != null)
			{
				AudioCacheService service = host.cacheService;
			}

			return new Boolean(needsRefresh);
		}

		/**
		 * The list redraws only when the task was not cancelled and some record changed.
		 */
		@Override
		protected final void onPostExecute(Object o)
		{
			Boolean needsRefresh = (Boolean) o;
			if (!isCancelled() && needsRefresh && host.recyclerView != null)
			{
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{

		}
	}

	/**
	 * Receives the ringtone service's success and error broadcasts while the activity is started.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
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
	 * Applies the results of the manager's background load or expand to this screen.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Ends up true only when a service is bound and it has no playlist or the same
			// playlist as the one being replaced; then the new playlist is handed to the service.
			boolean startPlaying = true;

			if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if (audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					startPlaying = false;
				}

				// Modes come from preferences rather than the loaded file, so the user's latest
				// choice overrides what was saved.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio39572_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The playback state is transferred before refreshList, so the adapter already
					// sees the right current track.
					transferPlaybackState(playlist);

					refreshList();

					updateModeIcons();
					// Saved again at once, so the file holds the applied modes and current state.
					savePlaylist();

					if (startPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerControls();

					// A service paused on this playlist starts the blinking time display, as on
					// connect.
					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// If no playlist, expand playlist
				expandPlaylist();
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					startPlaying = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio39572_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					transferPlaybackState(playlist);

					refreshList();

					updateModeIcons();

					if (startPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops whether or not the manager provided a playlist.
				stopRefreshAnimation();
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39572.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Save and load errors end the handling silently; an expand error stops the
				// spinner.
				String status = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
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

	// Hands the playback state of the service's current playlist over to a newly loaded playlist
	private void transferPlaybackState(Playlist newPlaylist)
	{
		// With the service's playlist present: if it equals this screen's playlist only the player
		// state is copied; else, if it is the same playlist as the new one, its current track is
		// carried over first; if it is neither, the method returns and changes nothing.
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				Playlist.checkState();
				if (!audioPlaylist.isEqualTo(playlist))
				{
					if (!audioPlaylist.isSamePlaylist(newPlaylist))
						return;

					int currentTrack = audioPlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the service's
					// current item; otherwise the item is looked up in the new playlist by
					// equality, then by URI.
					if (currentTrack == -1 ||
						!AudioItem.areSame(audioPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Example: the service's item sits at index 6 of the new order, so 6
							// is used; found neither way it stays -1, which isValidIndex rejects,
							// leaving the loaded index.
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1)
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				}

				// Copying the player state lets the list show playing or paused for the
				// carried-over track.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached both after the index transfer and when the service had no playlist; the new
			// playlist then becomes the service's playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Attaches the playlist to the recycler, scrolls to the saved list index, then consumes any
	 * pending auto-play request once a service is bound.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once and later only given the new playlist, which keeps the same
		// adapter object on the recycler.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter =
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio39572);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Without a saved index the list scrolls to row 0.
			int packageIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(packageIndex);
		}

		// Play selected track after refreshing list
		if (playlist != null && audioService != null)
		{
			// autoPlayTrack and playOnLoad are consumed on the first refresh with a bound service,
			// whether or not playback actually starts. Playback starts when the service is stopped,
			// or is paused on a different playlist.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)
				)
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				playOnLoad = false;
			}
			else
			{
				if (playOnLoad)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if ( audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)
					)
					{
						playTrack(0);
					}

					playOnLoad = false;
				}
			}
		}
	}

	/**
	 * Sets the current index first, then fetches the item through the adapter, so a position the
	 * adapter cannot resolve plays nothing; with a service it sends PLAY with the index and clears
	 * titleView so the title view is looked up again.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// Uses recyclerView without a null check, so it must not run before onCreate has found the
		// recycler.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
				startService(intent);

				titleView = null;

				// When not yet bound, the same PLAY intent is used to bind; startService has
				// already delivered the command.
				if (!serviceBound)
				{
					bindStarted = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlayerControls();
				}
			}
		}
	}

	/**
	 * Negative positions from the adapter are ignored.
	 */
	@Override public final void onTrackClick(int index)
	{
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getString(R.string.Audio39572_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39572");
	}

	/*
	 * Playback controls
	 */

	private SharedPreferences getPlayerPreferences()
	{
		// A named preferences file, apart from getPreferences, that holds REPEAT_MODE and
		// PLAYLIST_MODE for any code opening the same name.
		final String EXTRA_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity";
		SharedPreferences prefs = getSharedPreferences(EXTRA_NAME, Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Applies the mode to service and playlist, updates the icon, stores it under REPEAT_MODE and
	 * toasts a non-empty message; storing it is what makes the choice stick, since getRepeatMode
	 * reads preferences first.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Stores the choice under PLAYLIST_MODE and reshuffles this playlist on SHUFFLE; the service's
	 * playlist gets the same mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist is reshuffled only when its order differs from this
				// playlist's, and always when this screen has no playlist.
				boolean requiresShuffle = (playlist != null) ? !audioPlaylist.hasSameOrder(playlist) : true;
				if (requiresShuffle)
					audioPlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Preferences win, with OFF as the default for a missing key; the fallbacks below apply only
	 * if no preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(mode);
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
	 * Same rules as getRepeatMode, with SEQUENTIAL as the default under PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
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

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on that thread.
	 */
	private final Handler handler = new Handler();

	// Player controls
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// On connect: stores the service, refreshes controls and starts blinking if paused on this
		// playlist, then reconciles playlists: a non-empty service playlist that is the same
		// playlist replaces this screen's copy, a non-empty different one is left alone, and an
		// empty or missing one is replaced by this screen's playlist. Pending auto-play requests
		// are consumed last.
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder hands over a reference; audioService may be null if it is empty, and
			// later steps check for that.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;

			updatePlayerControls();

			if (audioService != null && isPlayingPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				// If current playlist matches, make it the new playlist
				Playlist audioPlaylist = audioService.getPlaylist();
				// Adopting the service's instance makes index changes made on either side visible
				// to both.
				if ((audioPlaylist != null && audioPlaylist.size() != 0))
				{
					if (playlist.isSamePlaylist(audioPlaylist))
					{
						playlist = audioPlaylist;

						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}
				}
				else
				{
					// Handing over this playlist also resets the start position and turns
					// auto-resume off.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					audioService.setAutoResume(false);
				}

				// Auto-play starts only when the service is stopped or paused on another playlist;
				// either way the request is consumed.
				if (autoPlayTrack >= 0)
				{
					if ( audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
					)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playOnLoad = false;
				}
				else
				{
					if (playOnLoad)
					{
						playTrack(0);
						playOnLoad = false;
					}
				}
			}

			updateModeIcons();
		}

		// Called when the service's process goes away unexpectedly; audioService keeps its last
		// value.
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Calls mergeAndDelete with the shared cache file name, then makes this screen's own cache
		// file current before other code uses the service.
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheBound = true;

			cacheService.mergeAndDelete("audio_cache.dat");
			cacheService.setCurrentFile("Audio39572_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;

			pendingTrackInfo = null;
		}
	};

	/**
	 * Looks up the seek bar each time; when the service plays this playlist it loads max,
	 * position, times and title from it and attaches the scrub listener, otherwise it resets
	 * everything to the idle state with the no_track title.
	 */
	private void updatePlayerControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{

					// Max and progress share the service's position units, and TimeFormatter turns
					// those values into the shown time text.
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when the view was dropped, nothing was set, or it
					// shows no_track, so a title or error set by a broadcast stays.
					if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// A playing service starts the one-second progress loop, which keeps reposting
					// itself while playback continues.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					// No track loaded

					seekBar.setProgress(0);
				}

				// Scrubber control
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser)
						{
							// Only drags by the user seek; progress set by code also fires this
							// callback with fromuser false.
							if (fromuser && audioService != null)
							{
								if (isPlayingPlaylist())
								{
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

						public void onStartTrackingTouch(SeekBar seekbar) {}

						public void onStopTrackingTouch(SeekBar seekbar) {}
					});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Idle state: the list also redraws, so rows stop showing any playing marker.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				showTimeDisplay();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Polls the position every 1000 ms; the loop ends when the service stops playing or onStop
	 * drops the seek bar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						// -1 means the position is unknown; SeekBar clamps -1 up to its minimum of
						// 0.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible, making it blink while
	 * paused; showTimeDisplay stops it and forces the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable()
		{
			public void run()
			{
				if (currentTimeView != null)
				{
					if (timerVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					timerVisible = !timerVisible;
				}
			}
		});

	/**
	 * Value applied on the next tick, then flipped.
	 */
	private boolean timerVisible = false;

	/**
	 * Exactly one of play and pause is visible when both exist; the pause button shows only while
	 * the caller reports playing and the service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Gating on isPlayingPlaylist keeps another playlist's playback from showing the pause
		// button here.
		playing = playing && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

	/**
	 * Sequential and unknown modes show the shuffle drawable in the accent tint; SHUFFLE switches
	 * to the toolbar tint and keeps the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF and unknown modes use the accent tint, while ONE_TRACK (repeat-one drawable) and
	 * ALL_TRACKS use the toolbar tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			switch (repeatMode)
			{
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					image.setColorFilter(color);

					image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reuses one toast, created lazily with empty text, and only shows non-empty messages.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Looks the view up once and caches it; a missing view makes the call do nothing.
	 */
	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Resets the seek bar and current time to 0:00, looking the seek bar up again if onStop
	 * dropped it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Last title text passed to setTrackTitle; saved in the instance state and compared with
	 * no_track to decide whether a real title is shown.
	 */
	private String statusText;

	/**
	 * statusText is updated even when the title view cannot be found.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(trackTitle);
	}

	/**
	 * Only acts once the current-time view has been looked up; before that the blink timer is left
	 * as it is.
	 */
	private void showTimeDisplay()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist, then maps state changes,
	 * position updates, title changes and errors onto the controls.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// This check comes first, so even error messages from another playlist's playback
			// never reach the title here.
			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state name.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the pause button and resets the time to 0:00 before playback
					// begins.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						showTimeDisplay();

						if (seekBar != null) seekBar.setProgress(0);

						setCurrentTimeText("0:00");

						break;
					// Stopped resets progress and shows the play button; a real title is emptied,
					// while no_track stays.
					case Stopped:
						resetProgress();

						updatePlayPauseButtons(false);

						showTimeDisplay();

						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					case Playing:
						updatePlayerControls();

						updatePlayPauseButtons(true);

						showTimeDisplay();

						break;
					// Paused shows the play button and starts the blinking time display.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
							blinkTimer.start();

						break;
					default:
						break;
				}

				// The list redraws after every state change so rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra reads as 0.
					int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					final String currentTime = TimeFormatter.format(position);
					setCurrentTimeText(currentTime);
				}
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing text shows no_track; while the service is stopped and a real
				// title is showing, a new title is replaced by an empty one.
				String trackTitle = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
				if (trackTitle == null || trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							trackTitle = "";
						}
					}
				}
				setTrackTitle(trackTitle);
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action))
			{
				// Error text takes the title slot until the next title change.
				String message = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Uses the audio_main layout as this screen's content view.
	 */
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Whether the options menu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needsRefresh;
	/**
	 * Set when a spinner is requested before the refresh item exists; onCreateOptionsMenu consumes
	 * it.
	 */
	private boolean refreshPending;

	/**
	 * One-shot request to play track 0, consumed in refreshList or playerConnection, whichever
	 * first runs with a playlist and a bound service.
	 */
	private boolean playOnLoad;
	/**
	 * Track position requested by the launching intent; -1 means none, and it is reset to -1 when
	 * consumed.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Publishes a playlist built here without tracks (path, modes, owner) through the manager's
	 * static slot, then asks the manager to fill it from the four resource arrays and save it as
	 * the JSON file; the result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39572.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39572_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio39572/playlist_342287_214224_39572";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The playlist is published before the intent starts, so it is already there when the
		// manager handles EXPAND.
		Audio39572_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39572_track_files);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39572_track_titles);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39572_track_descriptions);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39572_track_types);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39572_playlist.json");
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}


	/**
	 * Sends the SAVE command for the JSON file; the manager replies with PLAYLIST_SAVED or an
	 * ERROR broadcast.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39572.PlaylistManager.action.SAVE", null, this, Audio39572_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39572_playlist.json");

		// Published before startService, so the manager can read the playlist when it handles
		// SAVE.
		Audio39572_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Requests a LOAD of the JSON file; the reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
	 * which makes the receiver run an expand.
	 */
	private void loadPlaylist(long expireTime)
	{
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39572.PlaylistManager.action.LOAD", null, this, Audio39572_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39572_playlist.json");
		// Maximum age in milliseconds, ONE_DAY or 0 as chosen by the callers.
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTime);
		startService(intent);
	}

	/**
	 * Expands the refresh action view when the item exists; otherwise records the request for
	 * onCreateOptionsMenu to start later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}

	/**
	 * Collapses the action view when the item exists and always clears refreshPending.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshPending = false;
	}

	/**
	 * Group ids added by onCreateTrackContextMenu; they must stay distinct from 11 to 19 because
	 * both sets share one switch, where a duplicate value would not compile.
	 */
	private static final int CTX_MENU_TRACK_INFO = 6;
	private static final int CTX_MENU_RINGTONE = 1;
	private static final int CTX_MENU_NOTIFICATION_SOUND = 2;
	private static final int CTX_MENU_ALARM_SOUND = 3;
	private static final int CTX_MENU_SHARE = 4;

}
