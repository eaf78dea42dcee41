/*
 * Runs an audio playlist screen: it gets a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives a bound AudioService by starting it with play, pause, stop, previous
 * and next action intents. An expandable playlist is loaded from, expanded into and saved to a
 * JSON file by Audio39477_PlaylistManager, whose results come back as local broadcasts and replace
 * the shared playlist field; a fixed playlist is built at once in onCreate from resource arrays.
 * onStart binds the audio and cache services and registers three receivers, and onStop unbinds and
 * unregisters them, so service calls are guarded by null checks. Playback broadcasts change the
 * controls only while the displayed playlist is the one the service holds. Context-menu actions
 * show track info, manage cached downloads, and set a track as a ringtone, notification or alarm
 * sound through a chain of settings-write and storage permission steps.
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
 * Handles the transport buttons as a View.OnClickListener, and row taps and row context menus from
 * PlaylistAdapter through onTrackClick and onCreateTrackContextMenu.
 */
public class Audio39477 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener
{
	private static boolean debugFlag = true;
	private String statusText;
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	@Override
	protected final boolean isAdEnabled()
	{
		return helper.isEnabled(this, "none");
	}

	/**
	 * Also used as the category for every Analytics.trackEvent call in this class.
	 */
	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	// ============================================================

	volatile String lastInvalidPageUrl;
	/**
	 * Only changed by applyThemeColors, and only when it is given a toolbar color other than -1.
	 */
	private int controlsBackgroundColor;

	/**
	 * Taken from the binder in audioServiceConnection and cleared in onDestroy, but not in onStop,
	 * so after a restart it can still point at the earlier service until the new connection
	 * arrives. Every use is null-checked for that reason.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheServiceConnection on connect; onStop reads it to decide whether to unbind, then
	 * clears it.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled with interruption and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; onSaveInstanceState captures it and onPrepareDialog
	 * scrolls back to it once the description is filled in.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. Its presence in the saved bundle under
	 * GettingTrackInfo tells onCreate that a fetch was in progress; showTrackInfo and a cancelled
	 * progress dialog clear it.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;

	private LocalBroadcastManager localBroadcastManager;
	private Toast statusToast = null;

	/**
	 * Passed as the FILENAME extra to the load, save and expand requests and to createLoadIntent,
	 * so all of them read and write one file.
	 */
	private static final String PLAYLIST = "Audio39477_playlist.json";

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Replaced by applyColors; this starting value stays only if no toolbar theme attribute is
	 * found.
	 */
	private int accentColor = -536870913;  // for button and text controls
	private int inactiveColor = -536870913;  // for inactive shuffle/repeat indicators

	/**
	 * serviceBound is set in onServiceConnected; bindRequested stops onStart from asking for a
	 * second bind while the first one is still pending. onStop resets both after unbinding so the
	 * next start binds again.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * When true, onStop saves the playlist and onRestart checks the manager status for a result
	 * missed while stopped.
	 */
	private boolean playlistExpandable;  // false for pre-built list
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Each flag gates both the matching context-menu entry and its handler in
	 * onContextItemSelected, so an option that is turned off does nothing even if its group id
	 * arrives.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blinkHelper tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean titleBlinkOn = false;

	/**
	 * Created while the activity is constructed, so it posts to the main thread; task callbacks
	 * use it to run dialog work there.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Track to start from the AutoPlayTrack launch extra, -1 for none. Whichever of
	 * refreshPlaylistAdapter and onServiceConnected first finds both a playlist and a service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayIndex = -1;
	private int lastRotation = -1;
	private MetadataLoader currentTask;
	/**
	 * Null until the options menu is created, and when the refresh item was removed;
	 * startRefreshAnimation then records the request in startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
	 * it once the item is there. It is saved in the instance bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
	 * onCreate uses it to skip the cached playlist.
	 */
	boolean showingTrackInfo;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Passed to AudioLabels.getLabel to build fallback share text when no other text could be
	 * made.
	 */
	int currentIndex = -1;

	/**
	 * Carry a sound request through the permission dialogs, the system settings screen and the
	 * result callbacks; -1 means none. pendingRingtoneType holds the context group (1 to 3), not
	 * the sound type (1, 2 or 4) that setAsSound takes.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Overwritten from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(com.dalvitix.dev11.englishaudiobiblenrsv.R.array.activity_000_classes);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(com.dalvitix.dev11.englishaudiobiblenrsv.R.layout.audio_main);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.Audio39477_activity_title);
	}

	/**
	 * Wires the controls and the list, restores saved state, then either asks the playlist manager
	 * to load a saved expandable playlist or builds the fixed playlist straight from the track
	 * resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.Audio39477_activity_title);

		// Initialize music controls view
		ViewStub stub = (ViewStub)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(com.dalvitix.dev11.englishaudiobiblenrsv.R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id given in their own layout
			// rather than taking the stub's id.
			stub.setInflatedId(-1);
			final View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		// The button fields are looked up once here and kept; setPlayPauseVisible does the same
		// lookup lazily if they are still null.
		if (playButton == null)
			playButton = (ImageButton)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// Initialize the RecyclerView
		recyclerView = (RecyclerView)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.recycler);
		// Row count changes don't change the RecyclerView's own size, which lets it skip relayout
		// of itself on adapter updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when a track info dialog was open or being fetched when state was saved; with
		// showingTrackInfo it makes the load below accept no cached file.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			// Restores the URL that isNewPage compares against.
			lastInvalidPageUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts back the last title text at once, before the service has connected and can
			// supply it.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The launch extra is read only on a fresh start, so a recreated activity does not act on
		// AutoPlayTrack again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// While the manager is already loading or expanding, nothing is requested here: its
		// broadcast, caught by PlaylistManagerReceiver after onStart, delivers the playlist.
		if (!Audio39477_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39477_track_types,
				com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39477_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Accept a saved playlist up to one day old unless track info is being restored
				final long maxAgeMSec = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
				requestPlaylistLoad(maxAgeMSec);
			}
			else
			{
				// A fixed playlist is built synchronously, so the adapter is filled now with no
				// broadcast round trip and no saved file.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio39477/playlist_342287_214224_39477";
				final Playlist.PlaylistExpander tracks = expander.addTracks(this,
					com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39477_track_files,
					com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39477_track_titles,
					com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39477_track_descriptions,
					com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39477_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On recreation during a load these flags came from the bundle; on a fresh start they
			// are worked out again here.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39477_track_types,
					com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39477_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The menu doesn't exist yet in onCreate, so this normally only sets
			// startProgressWhenReady for onCreateOptionsMenu to act on.
			if (Audio39477_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 tells applyColors to take the accent from the toolbar theme instead of a given color.
		applyColors(-1);
	}

	/**
	 * A toolbarColor of -1 means no toolbar color was given and the controls background is left
	 * alone; the accent is always passed on to applyColors.
	 */
	@Override
	protected final void applyThemeColors(final int toolbarColor, final int accentColor)
	{
		if (toolbarColor != -1)
		{
			controlsBackgroundColor = toolbarColor;
			final LinearLayout controlsLayout = (LinearLayout)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
		}
		applyColors(accentColor);
	}

	/**
	 * Sets accentColor for active controls and inactiveColor for the off state of the shuffle and
	 * repeat indicators, then tints every control that is present. With -1 and no toolbar theme,
	 * accentColor keeps its previous value.
	 */
	private void applyColors(final int accentColor)
	{
		if (accentColor == -1)
		{
			final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, theme));
		}
		else
			this.accentColor = accentColor;

		// inactiveColor equals the accent unless the toolbar theme gives a secondary text color.
		inactiveColor = this.accentColor;
		final int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeAttr != 0)
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, themeAttr), this.accentColor);

		final ImageView playButton = (ImageView)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.play);
		if (playButton != null)
			playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		final ImageView pauseButton = (ImageView)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		final TextView trackTitle = (TextView)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(this.accentColor);
		final TextView currentTime = (TextView)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(this.accentColor);
		final ImageView prevButton = (ImageView)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		final ImageView nextButton = (ImageView)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		final ImageView indicatorShuffle = (ImageView)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.indicator_shuffle);
		if (indicatorShuffle != null)
			indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		final ImageView indicatorRepeat = (ImageView)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.indicator_repeat);
		if (indicatorRepeat != null)
			indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		final TextView trackTime = (TextView)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.time_total);
		if (trackTime != null)
			trackTime.setTextColor(this.accentColor);
	}

	/**
	 * Binds both services and registers the three local receivers that onStop removes, then draws
	 * the controls from whatever service state is known now.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		this.playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested= true;
			// The binding intent carries the START action and PLAYER_TYPE 0; the connection result
			// arrives later in audioServiceConnection.onServiceConnected.
			Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// There is no pending-bind flag for the cache service; cacheServiceBound turns true only
		// when its connection callback runs.
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// With no connected service this puts the controls in the no-track state;
		// onServiceConnected calls it again once audioService is set.
		refreshPlaybackUi();
	}	

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// If the expansion completed while the activity was stopped, there may have been no
		// broadcast receiver. Check just in case.
		if (playlistExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus status = Audio39477_PlaylistManager.getStatus(this);
			// EXPANDED leads to a new expansion request, and SAVED to a load that accepts a file
			// up to one day old.
			if (status == PlaylistStatus.EXPANDED)
				requestPlaylistExpansion();
			else if (status == PlaylistStatus.SAVED)
				requestPlaylistLoad(86400000L);
		}
	}

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position on each pause so refreshPlaylistAdapter can scroll back to it.
		saveListState();
		retainingInstance = false;
	}
    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.contentAdLayout));
    }

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters the receivers registered in onStart.
	 * Nulling each receiver field lets the next onStart register a new one.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			if (!Audio39477_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested= false;
		}
		if (cacheServiceBound)
			unbindService(cacheServiceConnection);
		cacheServiceBound = false;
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

		// With trackTitleView null, refreshPlaybackUi treats the next start as a restart and
		// re-reads the now-playing text; seekBar is looked up again there.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running track info fetch and stops the pause blink before the activity goes
		// away.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkHelper.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Only records that a configuration change is retaining the instance; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate reads back, so a recreated activity restores the track info
	 * dialog, the refresh state and the title text.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// Written only while a fetch is pending, because onCreate treats the key's presence as a
		// fetch in progress.
		if (pendingItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingItem);

		bundle.putString("LastBad7Html", lastInvalidPageUrl);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				final View scrollView = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.scrollview);
				if (scrollView != null)
				{
					// The scroll offset is refreshed only when the info dialog is showing and its
					// scroll view exists; otherwise the last stored value is written below.
					trackInfoScrollY = scrollView.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds an empty playlist skeleton with the current shuffle and repeat modes and asks the
	 * manager service, by resource ids, to fill it from the track arrays and save it to PLAYLIST.
	 * PlaylistManagerReceiver handles the outcome.
	 */
	private void requestPlaylistExpansion()
	{
		final Intent expandIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39477_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio39477/playlist_342287_214224_39477";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		// The playlist reaches the manager through a static setter, not the intent, so it has to
		// be set before startService.
		Audio39477_PlaylistManager.setPlaylist(expander.build());
		expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39477_track_files);
		expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39477_track_titles);
		expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39477_track_descriptions);
		expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39477_track_types);
		expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", PLAYLIST);
		expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, scrolls back to
	 * the saved position, then consumes a pending autoplay if both the playlist and the service
	 * are available.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
				com.dalvitix.dev11.englishaudiobiblenrsv.R.layout.audio_list_row_audio39477);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// Written by saveListState; 0 when nothing was saved yet.
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Starts the track when the service is stopped, or paused on a different playlist.
				// A service playing anything, or paused on this same playlist, is left alone. For
				// example, paused on this list with AutoPlayTrack 3: nothing starts, but
				// autoPlayIndex is still reset to -1.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrackAt(autoPlayIndex);
				// Reset after the check, whether or not playback started, so a launch request is
				// acted on at most once.
				autoPlayIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrackAt(0);
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A negative index is ignored, and analytics are logged after the play request.
	 */
	@Override
	public final void onTrackClick(int index)
	{
		if (index < 0) return;
		playTrackAt(index);
		Analytics.trackEvent(getActivityType(), "Play", "Audio39477");
	}

	/**
	 * Selects the index in the displayed playlist, hands the whole playlist to the service with
	 * start position 0 and auto-resume off, then starts it with the play action and TRACK_INDEX.
	 * Nothing is sent when the adapter has no item at that index or no service is connected.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Clearing the view reference makes refreshPlaybackUi fetch the new now-playing text
			// instead of keeping the old title.
			trackTitleView = null;
			// When the binding was lost, the play intent is reused to bind again and
			// onServiceConnected redraws; otherwise the controls are refreshed at once.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * A named preferences file, unlike the per-activity getPreferences file; it holds REPEAT_MODE
	 * and PLAYLIST_MODE.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the displayed playlist, updates the indicator and stores
	 * the name with commit, which writes synchronously. A null or empty message shows no toast,
	 * which is how menu selections stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the mode on the displayed playlist and on the service's playlist, shuffling each when
	 * the mode is SHUFFLE, then updates the indicator, stores the name and shows the optional
	 * message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service playlist is shuffled a second time only when hasSameOrder reports it is
				// not the list already shuffled above.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF when it was never stored; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a RepeatMode name. The playlist and
	 * service fallbacks are consulted only when the preference lookup produced null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row plus the playlist's player state and current index to the
	 * per-activity preferences.
	 */
	private void saveListState()
	{
		if (layoutManager == null) return;
		int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION (-1) comes back when no row is fully visible, for instance with an empty
		// list, so 0 is stored instead.
		if (firstItem == RecyclerView.NO_POSITION) firstItem = 0;
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", firstItem);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.dalvitix.dev11.englishaudiobiblenrsv.R.menu.audio_list_options_menu, menu);
		// The share item is forced into the action bar with its icon; otherwise it is removed.
		if (shareMenuEnabled)
		{
			MenuItem menuItem = menu.findItem(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(com.dalvitix.dev11.englishaudiobiblenrsv.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.share);

		// The refresh item stays only when a refresh action is needed, and an animation requested
		// before the menu existed is started now that the item can be found.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menu_shuffle = menu.findItem(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.shuffle_mode);
		if (menu_shuffle != null)
		{
			SubMenu sub = menu_shuffle.getSubMenu();
			if (sub != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any shuffle mode other than SEQUENTIAL marks the on entry.
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? com.dalvitix.dev11.englishaudiobiblenrsv.R.id.shuffle_mode_off : com.dalvitix.dev11.englishaudiobiblenrsv.R.id.shuffle_mode_on;
				MenuItem item = sub.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		MenuItem menu_repeat = menu.findItem(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.repeat_mode);
		if (menu_repeat != null)
		{
			SubMenu sub = menu_repeat.getSubMenu();
			if (sub != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = com.dalvitix.dev11.englishaudiobiblenrsv.R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF: id = com.dalvitix.dev11.englishaudiobiblenrsv.R.id.repeat_mode_off; break;
					case ONE_TRACK: id = com.dalvitix.dev11.englishaudiobiblenrsv.R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = com.dalvitix.dev11.englishaudiobiblenrsv.R.id.repeat_mode_all; break;
				}
				MenuItem item = sub.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * retVal marks items handled here; the shuffle entries leave it false, so those selections
	 * also reach the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = false;

		switch (item.getItemId())
		{
			case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.repeat_mode_off:
				// Repeat entries do nothing without a playlist and then fall through to the base
				// class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retVal = true;
				}
				break;
			case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retVal = true;
				}
				break;
			case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retVal = true;
				}
				break;
			case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.refresh:
				// Saves the scroll position first so refreshPlaylistAdapter can restore it after
				// the expanded list arrives.
				saveListState();
				requestPlaylistExpansion();
				Analytics.trackEvent(getActivityType(), "Refresh", "Audio39477");
				Analytics.trackEvent(getActivityType(), "Refresh", null);
				retVal = true;
				break;
			case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.stop:
				if (audioService != null)
				{
					final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				retVal = true;
				break;
			case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.goto_current_track:
				Toast.makeText(this, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.no_current_track, Toast.LENGTH_LONG).show();
				retVal = true;
				break;
			// Share text is taken in order from the service's now-playing text (plus the URI of a
			// remote item), then from the displayed playlist's current item, then from the label
			// for currentIndex. For example, now-playing Track A on a remote item at U gives
			// listening_to filled with Track A, a space, then U.
			case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.share:
				String html = "";
				if (audioService != null && audioService.hasTrack())
				{
					final String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as if it were a title.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.no_track)))
						html = getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.listening_to, nowPlaying);
					final AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote())
					{
						if (html.length() > 0)
							html += " ";
						html += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					html = buildShareText(playlist.getCurrentItem());
				}
				if (html.length() == 0)
				{
					html = getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.listening_to, AudioLabels.getLabel(this, currentIndex));
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, html);
				startActivity(shareIntent);
				retVal = true;
				break;
		}
		if (retVal)
			return true;

		return super.onOptionsItemSelected(item);
	}		

	/**
	 * False when either side is missing; otherwise isSamePlaylist decides whether the service is
	 * working on the list shown here.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
	}	

	/**
	 * Each entry's item id is the track index and its group id picks the action, which
	 * onContextItemSelected decodes. Invalid indexes get no menu.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex)
	{
		if (playlist == null || !playlist.isValidIndex(itemIndex)) return;

		final AudioItem item = playlist.getItem(itemIndex);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, itemIndex, 0, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.audio_context_menu_title);

		if (ringtoneEnabled && hasTelephony())
			menu.add(1, itemIndex, 0, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.audio_context_menu_ringtone);
		if (notificationSoundEnabled)
			menu.add(2, itemIndex, 0, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.audio_context_menu_notification_sound);
		if (alarmSoundEnabled)
			menu.add(3, itemIndex, 0, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, itemIndex, 0, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.audio_context_menu_share);

	}	

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int itemIndex = item.getItemId();
		// An id of -1 marks an entry that is not tied to a track, so it goes to the base class.
		if (itemIndex == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{

			// Groups 1 to 3 share one chain: when system settings can be written, go straight to
			// the storage permission step; otherwise show the write-settings explanation first,
			// and onActivityResult resumes the chain.
			case 1:		// Set ringtone
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						requestStoragePermissionForSound(1, itemIndex);
					else
						requestWriteSettingsPermission(1, itemIndex);
				}
				break;

			case 2:		// Set notification sound
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
						requestStoragePermissionForSound(2, itemIndex);
					else
						requestWriteSettingsPermission(2, itemIndex);
				}
				break;

			case 3:		// Set alarm sound
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
						requestStoragePermissionForSound(3, itemIndex);
					else
						requestWriteSettingsPermission(3, itemIndex);
				}
				break;

			case 4:		// Share
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						final AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null)
						{
							String html = buildShareText(selectedItem);
							if (html.length() == 0)
							{
								html = getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.listening_to, AudioLabels.getLabel(this, currentIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, html);
						}
						else
						{
							Toast.makeText(this, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;

			case 6:		// Track info
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null)
					{
						// showDialog(3) opens the progress dialog, and onPrepareDialog for id 3
						// starts the fetch for pendingItem.
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				break;

			// Builds a PendingIntent that plays this track in AudioService, carrying the playlist
			// id, the manager's action prefix, the title and a PendingIntent for reloading the
			// saved playlist, and gives it to the cache service to fire after the download. Live
			// streams and items that can't be downloaded are skipped.
			case 11:	// Download, then play
				if (playlist != null)
				{

					final AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						// Two separate IdGenerator.next() values keep the play and load
						// PendingIntents distinct. PendingIntents that differ only in extras would
						// otherwise be treated as the same one.
						final int requestCode = IdGenerator.next();
						final Playlist playItemList = playlist;
						final String playItemTitle = selectedItem.title;

						Intent playIntent = null;
						playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
						if (playItemList != null)
							playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", playItemList.id);
						playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39477_PlaylistManager.getActionPrefix());
						if (playItemTitle != null && !playItemTitle.isEmpty())
							playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", playItemTitle);
						final Intent loadIntent = Audio39477_PlaylistManager.createLoadIntent(this, PLAYLIST);
						final PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
						final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null)
						{
							// With the cache service bound it is called directly; otherwise the
							// same request goes as a DOWNLOAD intent that starts the service.
							if (audioCacheService != null)
							{
								audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", selectedItem.uri);
								cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							Analytics.trackEvent(getActivityType(), "Play", "Audio39477");
						}
						else
							Toast.makeText(this, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case 12:	// Cache track
				if (playlist != null)
				{
					// Queues a download without autoplay, directly when the cache service is bound
					// and by a DOWNLOAD intent when it is not.
					if (audioCacheService != null)
					{
						final AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
							audioCacheService.downloadUrl(selectedItem.uri);
					}
					else
					{
						final AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
						{
							final Intent cacheIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;

			case 13:	// Cancel caching
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (playlist != null && audioCacheService != null)
				{
					final AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null)
						audioCacheService.cancelDownload(selectedItem.uri);
				}
				break;

			case 14:	// Play track
			{
				playTrackAt(itemIndex);
				Analytics.trackEvent(getActivityType(), "Play", "Audio39477");
				break;
			}

			case 15:	// Play track
			{
				playTrackAt(itemIndex);
				Analytics.trackEvent(getActivityType(), "Play", "Audio39477");
				break;
			}

			case 16:	// Pause track
				// Pause and stop apply only when the service holds this playlist and the chosen
				// row is its current track.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case 17:	// Stop track
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// The current track is also seeked to 0 in the service; for any other track only its
			// saved cache progress is zeroed, which needs the cache service. The list is redrawn
			// only when something changed.
			case 18:	// Reset track position
				if (audioService != null && playlist != null)
				{
					boolean selectionChanged = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						selectionChanged = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
							selectionChanged = true;
						}
					}
					if (selectionChanged)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes the cached file, directly or via a DELETE intent when the cache service is
			// not bound.
			case 19:	// Delete cache entry
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(selectedItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", selectedItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The request code given to requestPermissions is the context group, which
	 * onRequestPermissionsResult maps to a sound type: 1 stays 1, 2 stays 2 and 3 becomes 4, e.g.
	 * the alarm entry ends in setAsSound(index, 4). When storage access is already granted, the
	 * same mapping runs at once.
	 */
	private void requestStoragePermissionForSound(int rintoneType, int itemIndex)
	{
		pendingRingtoneType = rintoneType;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionRationale(getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.file_save_permission_request),
					new android.content.DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The dialog callback runs later, so it uses the saved
									// pendingRingtoneType rather than the method argument.
									ActivityCompat.requestPermissions(Audio39477.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new android.content.DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, rintoneType);
			}
		}
		else
		{
			switch (rintoneType)
			{
				case 1: setAsSound(itemIndex, 1); break;
				case 2: setAsSound(itemIndex, 2); break;
				case 3: setAsSound(itemIndex, 4); break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to the cancel listener.
	 */
	private void showPermissionRationale(final String message, final android.content.DialogInterface.OnClickListener clickListener,
		final android.content.DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Empty grantResults, which happens when the request is interrupted, count as a denial. The
	 * pending request is cleared in every case, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingItemIndex, 1);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingItemIndex, 2);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingItemIndex, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Explains why system settings access is needed and, on OK, opens the system screen for this
	 * package; the answer comes back through onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int itemIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;
		String message = getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.write_settings_permission_request);
		showPermissionRationale(message, new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		},
		new android.content.DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so it is reported as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		return result;
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog work to handler so it runs
	 * on the handler's thread whatever thread the callback came from. It closes the progress
	 * dialog, fills the track info fields and opens dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);
					// Metadata is compared with StreamMetadata.empty() by reference. With a song
					// title present, the dialog title is the item title, a blank line, then the
					// song title.
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						final String newline = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;
						// Builds the stream status block one line each for online or offline
						// state, current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = (((getString(metadata.status != 0 ? com.dalvitix.dev11.englishaudiobiblenrsv.R.string.metadata_status_online : com.dalvitix.dev11.englishaudiobiblenrsv.R.string.metadata_status_offline) + newline)
							+ getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline)
							+ getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.metadata_peak_listeners, metadata.peakListeners) + newline)
							+ getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.metadata_max_listeners, metadata.maxListeners) + newline
							+ getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are set empty, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					if (isNewPage(item.uri))
					{
						Analytics.trackEvent(getActivityType(), "Show Track Info", "Valid 7.html");
					}
					else
					{
						Analytics.trackEvent(getActivityType(), "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * True for a non-null URL that differs from lastInvalidPageUrl; a null URL gives false. With
	 * lastInvalidPageUrl null, any non-null URL counts as new.
	 */
	private boolean isNewPage(String url)
	{
		boolean result = false;
		if (url != null)
			result = !url.equals(lastInvalidPageUrl);
		return result;
	}

	/**
	 * Managed dialogs: the activity calls onCreateDialog once per id and caches the dialog, then
	 * calls onPrepareDialog before each show. removeDialog(3) discards the progress dialog so the
	 * next request builds a new one.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's child views.
				trackInfoView = LayoutInflater.from(this).inflate(com.dalvitix.dev11.englishaudiobiblenrsv.R.layout.audio_track_info, null);
				final AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					});
				builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling only cleans up when a fetch task exists; otherwise the dialog
					// just closes.
					@Override public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For id 2 it fills the title and shows each optional section, with its heading and line, only
	 * when the matching text is non-empty. For id 3 it starts the metadata fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, android.app.Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				final TextView title = (TextView)trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.title_text);
				if (title != null)
				{
					if (trackInfoTitle != null && (trackInfoTitle.length() > 0))
						title.setText(trackInfoTitle);
					else
						title.setText(getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.track_has_no_title));
				}
				View divider = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.artist_heading);
				View divider2 = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.artist_line);
				final TextView artist = (TextView)trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.artist_text);
				if (trackInfoArtist != null && (trackInfoArtist.length() > 0))
				{
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (divider2 != null)
						divider2.setVisibility(View.VISIBLE);
					if (artist != null)
					{
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (divider2 != null)
						divider2.setVisibility(View.GONE);
					if (artist != null)
						artist.setVisibility(View.GONE);
				}
				divider = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.album_heading);
				divider2 = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.album_line);
				final TextView album = (TextView)trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.album_text);
				if (trackInfoAlbum != null && (trackInfoAlbum.length() > 0))
				{
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (divider2 != null)
						divider2.setVisibility(View.VISIBLE);
					if (album != null)
					{
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (divider2 != null)
						divider2.setVisibility(View.GONE);
					if (album != null)
						album.setVisibility(View.GONE);
				}
				divider = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.year_heading);
				divider2 = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.year_line);
				final TextView year = (TextView)trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.year_text);
				if (trackInfoYear != null && (trackInfoYear.length() > 0))
				{
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (divider2 != null)
						divider2.setVisibility(View.VISIBLE);
					if (year != null)
					{
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (divider2 != null)
						divider2.setVisibility(View.GONE);
					if (year != null)
						year.setVisibility(View.GONE);
				}
				divider = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.shoutcast_heading);
				divider2 = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.shoutcast_line);
				final TextView shoutcast = (TextView)trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && (trackInfoShoutcast.length() > 0))
				{
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (divider2 != null)
						divider2.setVisibility(View.VISIBLE);
					if (shoutcast != null)
					{
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (divider2 != null)
						divider2.setVisibility(View.GONE);
					if (shoutcast != null)
						shoutcast.setVisibility(View.GONE);
				}
				divider = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.description_heading);
				divider2 = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.description_line);
				final TextView description = (TextView)trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.description_text);
				if (trackInfoDescription != null && (trackInfoDescription.length() > 0))
				{
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (divider2 != null)
						divider2.setVisibility(View.VISIBLE);
					if (description != null)
					{
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll happens after the new text has been laid out.
							scrollView.post(new Runnable() {
								public void run() { scrollView.scrollTo(0, trackInfoScrollY); }
							});
						}
					}
				}
				else
				{
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (divider2 != null)
						divider2.setVisibility(View.GONE);
					if (description != null)
						description.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Live streams are queried by URI unless isNewPage says the URL matches
			// lastInvalidPageUrl, in which case empty metadata is shown at once. Assets are read
			// through an AssetFileDescriptor, and other items by URI with FileMetadataTask.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewPage(item.uri))
					{						
						pendingItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamMetadata metadata)
							{
								showTrackInfo(item, metadata);
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					pendingItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(StreamMetadata metadata)
						{
							showTrackInfo(item, metadata);
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String assetFileName = item.uri;
							String assetPrefix = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is put before the asset name, so folder
							// tracks and item a.mp3 open tracks/a.mp3.
							if (assetPrefix != null && !"".equals(assetPrefix))
								assetFileName = assetPrefix + "/" + assetFileName;								
							AssetFileDescriptor fd = getAssets().openFd(assetFileName);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable() {
									@Override public void run()
									{
										removeDialog(3);
										showTrackInfo(item, StreamMetadata.empty());
									}
								});
							}
						}
					}
					else
					{
						FileMetadataTask task = new FileMetadataTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With no pending item there is nothing to fetch, so only the progress dialog is
				// closed.
				if (handler != null)
				{
					handler.post(new Runnable() {
						@Override public void run() {
							removeDialog(3);
						}
					});
				}
				Analytics.trackEvent(getActivityType(), "Show Track Info", "Error (AudioItem null)");
			}
		}
	}	

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// The result code is not trusted; canWriteSettings is asked again, and on success the
		// chain goes on to the storage step for the saved request.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingItemIndex != -1)
					requestStoragePermissionForSound(pendingRingtoneType, pendingItemIndex);
			}
			else
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; otherwise any phone type other than
	 * none does.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null ? true : (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Needs mounted external storage, a playlist, a valid index, a non-live item and, for a
	 * ringtone (type 1), a telephony device. It then starts SetRingtoneService with the item, the
	 * playlist folder and the sound type. Each failed check shows its own toast.
	 */
	private void setAsSound(int itemIndex, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				final AudioItem selectedItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && soundType == 1)
					{
						Toast.makeText(this, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(Audio39477.this, SetRingtoneService.class);
					intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", selectedItem);
					String mAssetSubFolder = playlist.folder;
					intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", mAssetSubFolder);
					intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
				else
					Toast.makeText(this, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps sound type 1, 2 or 4 to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getSoundTypeName(int soundType)
	{
		String name = "";
		switch (soundType)
		{
			case 1: name = getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.ringtone); break;
			case 2: name = getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.notification_sound); break;
			case 4: name = getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.alarm_sound); break;
			default: throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * Appends album, artist and year, comma-separated, in parentheses after the title, then the
	 * URI for a remote item, and wraps the result in listening_to. For example, title T with album
	 * A, no artist and year Y gives T (A, Y). With an empty title only the URI is used; a null
	 * item still yields the listening_to text with an empty argument.
	 */
	private String buildShareText(AudioItem sharedItem)
	{
		final StringBuilder html = new StringBuilder();
		if (sharedItem != null)
		{
			String title = sharedItem.title;
			if (title != null && title.length() > 0)
			{
				String album = sharedItem.album;
				String artist = sharedItem.artist;
				String year = sharedItem.year;
				boolean haveAlbum = false;
				boolean haveArtist = false;
				boolean haveYear = false;
				if (album != null && album.length() > 0)
					haveAlbum = true;
				if (artist != null && artist.length() > 0)
					haveArtist = true;
				if (year != null && year.length() > 0)
					haveYear = true;
				if (haveAlbum || haveArtist || haveYear)
				{
					StringBuilder titleBuilder = new StringBuilder();
					titleBuilder.append(title).append(" (");
					if (haveAlbum)
					{
						titleBuilder.append(album);
						if (haveArtist)
						{
							titleBuilder.append(", ").append(artist);
							if (haveYear)
								titleBuilder.append(", ").append(year);
						}
						else if (haveYear)
							titleBuilder.append(", ").append(year);
					}
					else if (haveArtist)
					{
						titleBuilder.append(artist);
						if (haveYear)
							titleBuilder.append(", ").append(year);
					}
					else if (haveYear)
					{
						titleBuilder.append(year);
					}
					titleBuilder.append(")");
					title = titleBuilder.toString();
				}
				if (sharedItem.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += sharedItem.uri;
				}
				html.append(title);
			}
			else
			{
				final String file = sharedItem.uri;
				if (file != null && file.length() > 0)
					html.append(sharedItem.uri);
			}
		}
		return getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.listening_to, html.toString());
	}

	@Override
	public void onClick(View v)
	{
		if (v == null) return;

		final int id = v.getId();

		if (id == com.dalvitix.dev11.englishaudiobiblenrsv.R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the displayed playlist's current index, or 0 when there is no playlist.
				serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				Analytics.trackEvent(getActivityType(), "Play", "Audio39477");
			}
		}
		else if (id == com.dalvitix.dev11.englishaudiobiblenrsv.R.id.pause)
		{
			if (audioService != null)
			{
				final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == com.dalvitix.dev11.englishaudiobiblenrsv.R.id.stop)
		{
			if (audioService != null)
			{
				final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == com.dalvitix.dev11.englishaudiobiblenrsv.R.id.prev)
		{
			// When the service holds this playlist it changes tracks itself; otherwise only the
			// selection in the displayed playlist moves and the list is redrawn.
			if (isPlayingCurrentPlaylist())
			{
				final Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();				
			}
			else
			{
				Toast.makeText(this, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == com.dalvitix.dev11.englishaudiobiblenrsv.R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				final Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();				
			}
			else
			{
				Toast.makeText(this, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == com.dalvitix.dev11.englishaudiobiblenrsv.R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.audio_shuffle_is_off));
		}
		else if (id == com.dalvitix.dev11.englishaudiobiblenrsv.R.id.indicator_repeat)
		{
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode)
			{
				case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.repeating_current_song)); break;
				case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.repeating_all_songs)); break;
				case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.repeat_is_off)); break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise the request is kept
	 * in startProgressWhenReady.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again each time, since onStop clears it. The controls are live only
	 * when the service is working on the displayed playlist; otherwise they are reset to the
	 * no-track state and the list is redrawn.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				// The bar's range is the track duration, in the same units as getPosition,
				// so progress maps straight to position.
				seekBar.setMax(audioService.getDuration());
				// If setTrackTitle hasn't been called yet, or this looks like a restart,
				// and there is a track playing, get the track's metadata text.
				// Otherwise, use the current value of statusText.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				// A position of -1 is shown as 0:00.
				int seekPos = audioService.getPosition();
				if (seekPos != -1)
				{
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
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

				// Starts the once-a-second progressUpdater chain, which keeps reposting itself
				// while the service plays.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);  // update every second
			}
			else
			{
				seekBar.setProgress(0);
			}
			// Seeks only for changes made by the user; changes from setProgress report fromUser
			// false and are ignored.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {															
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && audioService != null)
					{
						if (isPlayingCurrentPlaylist())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
				public void onStartTrackingTouch(SeekBar bar) {}
				public void onStopTrackingTouch(SeekBar bar) {}
			});
			setPlayPauseVisible(audioService.isPlaying());				
		}
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.no_track));
			stopBlinking();
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver request an expansion.
	 */
	private void requestPlaylistLoad(long maxAgeMSec)
	{
		Intent loadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.action.LOAD", null, this, Audio39477_PlaylistManager.class);
		loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", PLAYLIST);
		loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMSec);
		startService(loadIntent);
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE request
	 * starts.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.action.SAVE", null, this, Audio39477_PlaylistManager.class);
		saveIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", PLAYLIST);
		Audio39477_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Shows pause while playing and play otherwise; playing counts only when the service holds the
	 * displayed playlist.
	 */
	private void setPlayPauseVisible(boolean playing)
	{
		// Don't change play/pause when the playlist being displayed is not the current service playlist
		final boolean isPlaying = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
	 */
	private void showToast(final String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null)
			{
				statusToast.setText(msg);
				statusToast.show();
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only changes its tint; the other cases reset the icon
	 * and use inactiveColor.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
	{
		final ImageButton indicatorView = (ImageButton)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.indicator_shuffle);
		if (indicatorView == null)
			return;
		switch (shuffleMode)
		{
			case SEQUENTIAL:
				indicatorView.setImageDrawable(getResources().getDrawable(com.dalvitix.dev11.englishaudiobiblenrsv.R.drawable.ic_shuffle_black_24dp));
				indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorView.setImageDrawable(getResources().getDrawable(com.dalvitix.dev11.englishaudiobiblenrsv.R.drawable.ic_shuffle_black_24dp));
				indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * ONE_TRACK gets its own icon, ALL_TRACKS the plain repeat icon in the accent color, and OFF
	 * the plain icon in inactiveColor.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
	{
		final ImageView indicatorView = (ImageView)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.indicator_repeat);
		if (indicatorView == null)
			return;
		switch (repeatMode)
		{
			case OFF:
				indicatorView.setImageDrawable(getResources().getDrawable(com.dalvitix.dev11.englishaudiobiblenrsv.R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicatorView.setImageDrawable(getResources().getDrawable(com.dalvitix.dev11.englishaudiobiblenrsv.R.drawable.ic_repeat_one_black_24dp));
				indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicatorView.setImageDrawable(getResources().getDrawable(com.dalvitix.dev11.englishaudiobiblenrsv.R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorView.setImageDrawable(getResources().getDrawable(com.dalvitix.dev11.englishaudiobiblenrsv.R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void setTotalTimeText(final String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(final String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * statusText is updated even when the view can't be found, so the text is still saved in the
	 * bundle.
	 */
	private void setTrackTitle(final String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * Leaves the current-time view visible so a stopped blink can't leave it hidden.
	 */
	private void stopBlinking()
	{
		if (blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected in it.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers assign playlist before calling, so the isEqualTo check below compares the
		// service's list with the new one.
		if (audioService == null || newPlaylist == null)
			return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.checkState();
			if (!servicePlaylist.isEqualTo(playlist))
			{
				// A different playlist in the service is left alone.
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
					return;
				int trackIndex = servicePlaylist.getCurrentIndex();
				// When the service's own index doesn't point at its current item, that item is
				// looked up in the new list by identity, then by URI. For example, service item X
				// at index 4 in the old list and index 6 in the new one selects 6; if X can't be
				// found, the new list's selection is kept.
				if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
				{
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						trackIndex = newPlaylist.indexOf(currentItem);
						if (trackIndex == -1)
							trackIndex = newPlaylist.indexOfUri(currentItem.uri);
					}
					else
						trackIndex = -1;
				}
				if (newPlaylist.isValidIndex(trackIndex))
					newPlaylist.setCurrentIndex(trackIndex);
			}
			// The new list takes over the service's playback state before being handed to it.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Background pass that, for each playlist item with a cache entry, checks the recorded state
	 * against the file on disk and the service's playback. It returns a Boolean that tells
	 * onPostExecute whether to redraw the list. audioActivity is dereferenced without a null
	 * check, so it must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio39477 audioActivity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean cacheSyncNeeded = false;

			if (audioActivity.playlist != null && audioActivity.audioCacheService != null)
			{
				// When caching is disabled, fileExists is not consulted and every entry is treated
				// as having no file.
				boolean clearScheduledTracks = CacheSettings.isCacheEnabled();
				boolean scheduleDownloads = CacheSettings.isAutoDownloadEnabled();

				boolean isPlaying = false;
				AudioItem nowPlaying = null;
				if (audioActivity.audioService != null)
				{
					isPlaying = audioActivity.playlist.isSamePlaylist(audioActivity.audioService.getPlaylist());
					// nowPlaying is the service's item only when it holds this playlist; otherwise
					// an empty item matches no row.
					nowPlaying = (isPlaying) ? audioActivity.audioService.getCurrentItem() : AudioItem.empty();
				}

				if (audioActivity.audioService != null)
				{
					int itemCount = audioActivity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) 
					{
						AudioItem item = audioActivity.playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							boolean isInPlaylist = item.isSameAs(nowPlaying);
							if (audioActivity.audioCacheService.containsItem(fromUri))
							{
								CacheItem cacheItem = audioActivity.audioCacheService.getCacheItem(fromUri);
								// A saved entry whose file is missing is marked unsaved.
								if (cacheItem.cached)
								{
									boolean mediaExists = false;
									if (clearScheduledTracks)
										mediaExists = fileExists(cacheItem.fileName);
									if (!mediaExists)
									{
										// If we have no media file, remove cache entry
										audioActivity.audioCacheService.setSaved(fromUri, false);
										cacheSyncNeeded = true;
									}
								}
								else
								{
									// A DOWNLOADED entry not marked saved is reset to NONE without
									// its file, or marked saved with it.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean mediaExists = false;
										if (clearScheduledTracks)
											mediaExists = fileExists(cacheItem.fileName);
										if (!mediaExists)
											audioActivity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
										else
										{
											// We have a media file but no cache entry
											audioActivity.audioCacheService.setSaved(fromUri, true);
										}
										cacheSyncNeeded = true;
									}
								}

								CacheItem.CacheState item_state = cacheItem.state;
								// QUEUED entries are started only when automatic download is on
								// and the item can be downloaded.
								if (scheduleDownloads && item_state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										audioActivity.audioCacheService.downloadUrl(item.uri);
								}
								else if (item_state == CacheItem.CacheState.PLAYING || item_state == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark on a track the service is not
									// playing from this list is changed to STOPPED.
									if (!isPlaying || !isInPlaylist)
									{
										audioActivity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
										cacheSyncNeeded = true;
									}
								}
							}
							// The now-playing row is marked STREAMING, PLAYING or PAUSED to match
							// the service.
							if (isPlaying && isInPlaylist)
							{
								if (audioActivity.audioService.isPlaying())
								{
									if (audioActivity.audioService.isStreaming())
										audioActivity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
									else
										audioActivity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
									cacheSyncNeeded = true;
								}
								else if (audioActivity.audioService.isPaused())
								{
									audioActivity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
									cacheSyncNeeded = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; playback marks are left as they
					// are.
					int itemCount = audioActivity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) 
					{
						AudioItem item = audioActivity.playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							if (audioActivity.audioCacheService.containsItem(fromUri))
							{
								CacheItem cacheItem = audioActivity.audioCacheService.getCacheItem(fromUri);
								if (cacheItem.cached)
								{
									boolean mediaExists = false;
									if (clearScheduledTracks)
										mediaExists = fileExists(cacheItem.fileName);
									if (!mediaExists)
									{
										audioActivity.audioCacheService.setSaved(fromUri, false);
										cacheSyncNeeded = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean mediaExists = false;
										if (clearScheduledTracks)
											mediaExists = fileExists(cacheItem.fileName);
										if (!mediaExists)
											audioActivity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
										else
											audioActivity.audioCacheService.setSaved(fromUri, true);
										cacheSyncNeeded = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(cacheSyncNeeded);
		}

		@Override
		protected final void onCancelled() {}	

		@Override
		protected final void onPostExecute(Object arg)
		{
			boolean cacheSyncNeeded = ((Boolean)arg).booleanValue();

			// A cancelled task doesn't touch the list.
			if (!isCancelled())
			{
				if (cacheSyncNeeded)
				{
					if (audioActivity.recyclerView != null)
					{
						final RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * True only for a non-empty name whose path, as given by the cache service, exists on
		 * disk.
		 */
		private boolean fileExists(String file)
		{
			boolean result = false;
			if (audioActivity.audioCacheService != null && file != null && file.length() > 0)
				result = (new File(audioActivity.audioCacheService.getFilePath(file))).exists();
			return result;
		}
	}

	// ServiceConnection that we use to access the local service object.
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Binder results are cast to ServiceBinder and the service is read from its
			// serviceRef.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// If the service is paused (not stopped) ensure that the blink helper is running
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkHelper != null)
					blinkHelper.start();
			}

			// An empty service playlist is given ours. When the service holds the same playlist,
			// its object replaces ours, so the list and the service share one current index and
			// state.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Restore the service playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Restore our playlist
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				// Here autoplay applies the same stopped/paused check as refreshPlaylistAdapter.
				if (autoPlayIndex >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// The indicators are redrawn from the stored modes once the service is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps the old reference until onDestroy.
			serviceBound = false;
		}
	};

	// ServiceConnection that we use to access the local service object.
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// On each connection the cache service is called with mergeAndDelete for the shared
			// file and then setCurrentFile for this screen's file, in that order.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.setCurrentFile("Audio39477_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			currentTask = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible; it runs while playback
	 * is paused.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (titleBlinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}				
	});

	/**
	 * Reposts itself every 1000 ms while the service is playing; the chain ends once playback
	 * stops or onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null && seekBar != null)
			{
				final int seekPos = audioService.getPosition();
				if (seekPos != -1)
				{
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
				else
				{
					// SeekBar clamps a progress of -1 to its minimum, 0.
					seekBar.setProgress(seekPos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Updates the controls from service broadcasts, ignoring them all while the displayed playlist
	 * is not the service's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intentReceived)
		{
			String action = intentReceived.getAction();

			// Don't change anything if this list is not displaying the service playlist
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intentReceived.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
				intentReceived.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws for anything
				// else, including null.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					// Preparing already shows the pause button and a zeroed seek position.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						setPlayPauseVisible(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						setPlayPauseVisible(true);
						stopBlinking();
						break;
					case Paused:
						setPlayPauseVisible(false);
						if (blinkHelper != null)
							blinkHelper.start();
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						setPlayPauseVisible(false);
						stopBlinking();
						// A stop blanks the title unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.no_track)))
							setTrackTitle("");
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intentReceived.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track; new text that arrives while the service is stopped
				// is blanked unless the title already shows no_track.
				String text = intentReceived.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
				if ((text == null || text.length() == 0))
				{
					text = getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if ((statusText != null) && !statusText.equals(getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.no_track)))
							text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to update here.
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action))
			{
				final String message = intentReceived.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intentReceived)
		{
			// Ringtone results need no UI update.
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intentReceived)
		{
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the displayed one,
	 * and a failed load triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intentReceived)
		{
			String action = intentReceived.getAction();
			if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before playlist is replaced: true when the service has no playlist or
				// holds the one displayed until now.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The stored modes are applied over whatever modes the prepared playlist came
				// with.
				final Playlist.RepeatMode repeatMode = getRepeatMode(); 
				final Playlist.ShuffleMode shuffleMode = getShuffleMode(); 
				final Playlist preparedPlaylist = Audio39477_PlaylistManager.getPlaylist();
				if (preparedPlaylist != null)
				{
					playlist = preparedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded list is written back to PLAYLIST right away.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkHelper != null)
							blinkHelper.start();
					}
				}
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				requestPlaylistExpansion();
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode(); 
				final Playlist.ShuffleMode shuffleMode = getShuffleMode(); 
				final Playlist preparedPlaylist = Audio39477_PlaylistManager.getPlaylist();
				if (preparedPlaylist != null)
				{
					playlist = preparedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh animation stops whether or not a playlist was delivered.
				stopRefreshAnimation();
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do once the playlist is saved.
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39477.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String extraValue = intentReceived.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
				if (extraValue != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// needs action, stopping the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(extraValue);
					switch (status)
					{
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
